// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.world.item.crafting.display;

/** How a recipe viewer shows a recipe. */
public interface RecipeDisplay {
    SlotDisplay result();
    SlotDisplay craftingStation();
}
