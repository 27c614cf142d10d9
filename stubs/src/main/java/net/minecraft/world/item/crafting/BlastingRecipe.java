// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;

public class BlastingRecipe extends AbstractCookingRecipe {
    public BlastingRecipe(Recipe.CommonInfo common, AbstractCookingRecipe.CookingBookInfo book, Ingredient input,
            ItemStackTemplate result, float experience, int ticks) {
        super(common, book, input, result, experience, ticks);
    }

    @Override public RecipeSerializer<BlastingRecipe> getSerializer() { return RecipeSerializer.BLASTING_RECIPE; }
    @Override public RecipeType<BlastingRecipe> getType() { return RecipeType.BLASTING; }
    @Override protected Item furnaceIcon() { return Items.BLAST_FURNACE; }
}
