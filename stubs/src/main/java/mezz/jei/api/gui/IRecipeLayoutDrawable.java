// Stand-in for the JEI API, written from the mod's calls.
package mezz.jei.api.gui;

import java.util.List;

import mezz.jei.api.gui.ingredient.IRecipeSlotView;

/** A laid-out recipe page: the slots its category set up. */
public interface IRecipeLayoutDrawable<R> {
    R getRecipe();

    List<IRecipeSlotView> getSlotViews();
}
