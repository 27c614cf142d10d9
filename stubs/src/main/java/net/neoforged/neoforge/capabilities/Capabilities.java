// Stand-in for NeoForge 21.11 (the loader), written from the mod's calls.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.item.ItemResource;

public final class Capabilities {
    private Capabilities() {}

    @SuppressWarnings("unchecked")
    private static <T> BlockCapability<T, Direction> sided(String path) {
        // Each capability here is created with Object.class as its type, where NeoForge's give the
        // handler's own interface type.
        return (BlockCapability<T, Direction>) BlockCapability.createSided(
                Identifier.fromNamespaceAndPath("neoforge", path), Object.class);
    }

    public static final class Item {
        public static final BlockCapability<ResourceHandler<ItemResource>, Direction> BLOCK = sided("item_handler");
        private Item() {}
    }

    public static final class Fluid {
        public static final BlockCapability<ResourceHandler<FluidResource>, Direction> BLOCK = sided("fluid_handler");
        private Fluid() {}
    }

    public static final class Energy {
        public static final BlockCapability<EnergyHandler, Direction> BLOCK = sided("energy_handler");
        private Energy() {}
    }
}
