// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapelessCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.level.Level;

/** A crafting recipe whose ingredients may lie anywhere in the grid, each item used once. */
public class ShapelessRecipe implements CraftingRecipe {
    /**
     * This stub keeps category as any string, while the game parses it into its crafting book
     * category. It also accepts an ingredients list of any length, while the game's codec requires
     * 1 to 9 entries.
     */
    public static final MapCodec<ShapelessRecipe> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.BOOL.optionalFieldOf("show_notification", true).forGetter(ShapelessRecipe::showNotification),
            Codec.STRING.optionalFieldOf("group", "").forGetter(ShapelessRecipe::group),
            Codec.STRING.optionalFieldOf("category", "misc").forGetter(r -> r.category),
            Ingredient.CODEC.listOf().fieldOf("ingredients").forGetter(r -> r.ingredients),
            ItemStackTemplate.CODEC.fieldOf("result").forGetter(r -> r.result))
            .apply(i, ShapelessRecipe::new));

    private final boolean showNotification;
    private final String group, category;
    private final List<Ingredient> ingredients;
    private final ItemStackTemplate result;

    public ShapelessRecipe(boolean showNotification, String group, String category, List<Ingredient> ingredients, ItemStackTemplate result) {
        this.showNotification = showNotification; this.group = group; this.category = category;
        this.ingredients = List.copyOf(ingredients); this.result = result;
    }

    public ItemStackTemplate result() { return result; }
    @Override public String group() { return group; }
    @Override public boolean showNotification() { return showNotification; }

    @Override public boolean matches(CraftingInput input, Level level) {
        if (input.ingredientCount() != ingredients.size()) return false;
        List<ItemStack> stacks = new ArrayList<>();
        for (ItemStack s : input.items()) if (!s.isEmpty()) stacks.add(s);
        return assign(stacks, 0, new boolean[ingredients.size()]);
    }

    /** Gives each stack its own ingredient (backtracking). */
    private boolean assign(List<ItemStack> stacks, int index, boolean[] used) {
        if (index == stacks.size()) return true;
        for (int i = 0; i < ingredients.size(); i++) {
            if (used[i] || !ingredients.get(i).test(stacks.get(index))) continue;
            used[i] = true;
            if (assign(stacks, index + 1, used)) return true;
            used[i] = false;
        }
        return false;
    }

    @Override public ItemStack assemble(CraftingInput input) { return result.create(); }
    @Override public RecipeSerializer<ShapelessRecipe> getSerializer() { return RecipeSerializer.SHAPELESS_RECIPE; }

    @Override public List<RecipeDisplay> display() {
        return List.of(new ShapelessCraftingRecipeDisplay(ingredients.stream().map(Ingredient::display).toList(),
                new SlotDisplay.ItemStackSlotDisplay(result), new SlotDisplay.ItemSlotDisplay(Items.CRAFTING_TABLE)));
    }
}
