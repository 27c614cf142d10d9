// Stand-in for the JEI API, written from the mod's calls.
package mezz.jei.api.recipe;

import mezz.jei.api.ingredients.IIngredientType;

public interface IFocus<V> {
    RecipeIngredientRole getRole();

    IIngredientType<V> getType();

    V getIngredient();
}
