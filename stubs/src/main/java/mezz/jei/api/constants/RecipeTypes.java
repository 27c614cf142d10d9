// Stand-in for the JEI API, written from the mod's calls.
package mezz.jei.api.constants;

import mezz.jei.api.recipe.types.IRecipeType;
import net.minecraft.world.item.crafting.BlastingRecipe;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.SmeltingRecipe;

public final class RecipeTypes {
    public static final IRecipeType<RecipeHolder<CraftingRecipe>> CRAFTING = holder("crafting");
    public static final IRecipeType<RecipeHolder<SmeltingRecipe>> SMELTING = holder("smelting");
    public static final IRecipeType<RecipeHolder<BlastingRecipe>> BLASTING = holder("blasting");

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> IRecipeType<T> holder(String path) {
        return IRecipeType.create("minecraft", path, (Class) RecipeHolder.class);
    }

    private RecipeTypes() {}
}
