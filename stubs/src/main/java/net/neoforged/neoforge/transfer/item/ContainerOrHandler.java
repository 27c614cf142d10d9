// Stand-in for NeoForge 21.11 (the loader), written from the mod's calls.
package net.neoforged.neoforge.transfer.item;

import net.minecraft.world.Container;
import net.neoforged.neoforge.transfer.ResourceHandler;

/** What a hopper found at a position: a Container, or else an item handler (either may be null). */
public record ContainerOrHandler(Container container, ResourceHandler<ItemResource> itemHandler) {
    public boolean isEmpty() { return container == null && itemHandler == null; }
}
