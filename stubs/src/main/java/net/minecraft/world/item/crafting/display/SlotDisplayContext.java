// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.world.item.crafting.display;

import net.minecraft.core.HolderLookup;
import net.minecraft.util.context.ContextKey;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.FuelValues;

public final class SlotDisplayContext {
    public static final ContextKey<FuelValues> FUEL_VALUES = ContextKey.vanilla("fuel_values");
    public static final ContextKey<HolderLookup.Provider> REGISTRIES = ContextKey.vanilla("registries");

    private SlotDisplayContext() {}

    public static ContextMap fromLevel(Level level) {
        return new ContextMap.Builder().withOptionalParameter(FUEL_VALUES, level.fuelValues())
                .withOptionalParameter(REGISTRIES, level.registryAccess()).create();
    }
}
