// Stand-in for the JEI API, written from the mod's calls.
package mezz.jei.api.gui.ingredient;

import java.util.List;

import mezz.jei.api.recipe.RecipeIngredientRole;

public interface IRecipeSlotView {
    RecipeIngredientRole getRole();

    List<Object> getAllIngredients();
}
