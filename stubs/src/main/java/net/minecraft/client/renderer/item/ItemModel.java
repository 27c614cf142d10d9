// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.client.renderer.item;

import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;

/** An item's baked model: the model it names and the box its geometry fills (model units, 0..1). */
public record ItemModel(Identifier model, AABB bounds) {
}
