// Stand-in for the JEI API, written from the mod's calls.
package mezz.jei.api.registration;

import java.util.List;

import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.types.IRecipeType;
import mezz.jei.api.runtime.IIngredientManager;
import net.minecraft.network.chat.Component;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.item.ItemStack;

public interface IRecipeRegistration {
    IJeiHelpers getJeiHelpers();

    IIngredientManager getIngredientManager();

    ContextMap getContextMap();

    <T> void addRecipes(IRecipeType<T> recipeType, List<T> recipes);

    void addItemStackInfo(ItemStack stack, Component... description);
}
