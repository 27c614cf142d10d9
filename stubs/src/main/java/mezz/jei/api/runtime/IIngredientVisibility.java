// Stand-in for the JEI API, written from the mod's calls.
package mezz.jei.api.runtime;

import java.util.Collection;

import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.subtypes.UidContext;

public interface IIngredientVisibility {
    <V> void hideIngredients(IIngredientType<V> type, Collection<V> ingredients, Collection<UidContext> contexts);

    <V> void unhideIngredients(IIngredientType<V> type, Collection<V> ingredients, Collection<UidContext> contexts);

    <V> boolean isIngredientVisible(IIngredientType<V> type, V ingredient);
}
