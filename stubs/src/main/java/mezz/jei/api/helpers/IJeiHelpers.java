// Stand-in for the JEI API, written from the mod's calls.
package mezz.jei.api.helpers;

import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.runtime.IIngredientVisibility;

public interface IJeiHelpers {
    IGuiHelper getGuiHelper();

    IStackHelper getStackHelper();

    ICodecHelper getCodecHelper();

    IFocusFactory getFocusFactory();

    IIngredientVisibility getIngredientVisibility();
}
