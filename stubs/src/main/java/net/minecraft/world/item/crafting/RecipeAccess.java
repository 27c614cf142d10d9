// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceKey;

/** What a level knows about recipes (the server's RecipeManager; on a client, the property sets the server sent). */
public interface RecipeAccess {
    RecipeAccess EMPTY = key -> RecipePropertySet.EMPTY;

    RecipePropertySet propertySet(ResourceKey<RecipePropertySet> key);
}
