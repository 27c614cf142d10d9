// Stand-in for the JEI API, written from the mod's calls.
package mezz.jei.api.recipe;

import java.util.List;
import java.util.Optional;

import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.types.IRecipeType;

public interface IRecipeManager {
    <R> IRecipeLookup<R> createRecipeLookup(IRecipeType<R> recipeType);

    IRecipeCatalystLookup createCraftingStationLookup(IRecipeType<?> recipeType);

    <T> IRecipeCategory<T> getRecipeCategory(IRecipeType<T> recipeType);

    <T> void addRecipes(IRecipeType<T> recipeType, List<T> recipes);

    <T> void hideRecipes(IRecipeType<T> recipeType, java.util.Collection<T> recipes);

    <T> void unhideRecipes(IRecipeType<T> recipeType, java.util.Collection<T> recipes);

    <T> Optional<IRecipeLayoutDrawable<T>> createRecipeLayoutDrawable(IRecipeCategory<T> category, T recipe, IFocusGroup focusGroup);
}
