// Stand-in for the JEI API, written from the mod's calls.
package mezz.jei.api.helpers;

import com.mojang.serialization.Codec;

import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.category.IRecipeCategory;

public interface ICodecHelper {
    /** Writes a recipe as its category identifier and reads it back by looking it up. */
    <T> Codec<T> getSlowRecipeCategoryCodec(IRecipeCategory<T> category, IRecipeManager recipeManager);
}
