// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.stats;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.display.RecipeDisplay;

/** A player's unlocked recipes; special (context-dependent) recipes are never recorded. */
public class ServerRecipeBook {
    @FunctionalInterface
    public interface DisplayResolver { void displaysForRecipe(ResourceKey<Recipe<?>> key, Consumer<RecipeDisplay> output); }

    private final DisplayResolver displays;
    private final Set<ResourceKey<Recipe<?>>> known = new HashSet<>();

    public ServerRecipeBook(DisplayResolver displays) { this.displays = displays; }

    /** Unlocks the recipes; returns how many were new (each new one asks the resolver for its displays). */
    public int addRecipes(Collection<RecipeHolder<?>> recipes, ServerPlayer player) {
        int added = 0;
        for (RecipeHolder<?> h : recipes) {
            if (h.value().isSpecial() || !known.add(h.id())) continue;
            displays.displaysForRecipe(h.id(), d -> {});
            added++;
        }
        return added;
    }

    public boolean contains(ResourceKey<Recipe<?>> key) { return known.contains(key); }
}
