// Stand-in for the JEI API, written from the mod's calls.
package mezz.jei.api.recipe;

import mezz.jei.api.ingredients.IIngredientType;

public interface IFocusFactory {
    <V> IFocus<V> createFocus(RecipeIngredientRole role, IIngredientType<V> type, V ingredient);

    IFocusGroup getEmptyFocusGroup();
}
