// Stand-in for NeoForge 21.11 (the loader), written from the mod's calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.world.item.crafting.RecipeMap;
import net.neoforged.bus.api.Event;

/** Posted on the game bus when the client receives the server's recipes (at login). */
public class RecipesReceivedEvent extends Event {
    private final RecipeMap recipeMap;

    public RecipesReceivedEvent(RecipeMap recipeMap) { this.recipeMap = recipeMap; }

    public RecipeMap getRecipeMap() { return recipeMap; }
}
