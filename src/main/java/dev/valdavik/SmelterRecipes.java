/*
 * Answers smelter recipe questions from the level's furnace and blast-furnace recipes.
 * isInputCandidate only tests the two input property sets and serves slot placement and
 * shift-click routing, while resolve finds the actual result on the server, trying the preferred
 * recipe type and then the other.
 */
package dev.valdavik;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipePropertySet;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;

public final class SmelterRecipes {
    public static boolean isInputCandidate(ItemStack input, Level level) {
        return !input.isEmpty() && level != null
                && (level.recipeAccess().propertySet(RecipePropertySet.FURNACE_INPUT).test(input)
                || level.recipeAccess().propertySet(RecipePropertySet.BLAST_FURNACE_INPUT).test(input));
    }

    /**
     * Client levels and empty stacks give EMPTY. Matching uses a one-item copy; with
     * smelter.preferBlasting on, an input that has only a smelting recipe misses the blasting
     * lookup and gets the smelting result.
     */
    public static ItemStack resolve(ItemStack input, Level level) {
        if (input.isEmpty() || !(level instanceof ServerLevel server)) return ItemStack.EMPTY;
        SingleRecipeInput recipeInput = new SingleRecipeInput(input.copyWithCount(1));
        boolean blastFirst = ModConfig.flag("smelter.preferBlasting");
        ItemStack output = cook(server, recipeInput, blastFirst);
        return output.isEmpty() ? cook(server, recipeInput, !blastFirst) : output;
    }

    /**
     * Gives EMPTY when no recipe of the chosen type matches the input.
     */
    private static ItemStack cook(ServerLevel level, SingleRecipeInput input, boolean blasting) {
        RecipeManager recipes = level.getServer().getRecipeManager();
        return blasting ? recipes.getRecipeFor(RecipeType.BLASTING, input, level)
                .map(recipe -> recipe.value().assemble(input).copy()).orElse(ItemStack.EMPTY)
                : recipes.getRecipeFor(RecipeType.SMELTING, input, level)
                .map(recipe -> recipe.value().assemble(input).copy()).orElse(ItemStack.EMPTY);
    }

    private SmelterRecipes() {}
}
