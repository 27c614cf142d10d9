// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapedCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.level.Level;

/** A crafting recipe with a pattern of key symbols (space: empty); it matches anywhere in the grid, also mirrored. */
public class ShapedRecipe implements CraftingRecipe {
    /**
     * category accepts any string here; the game decodes it into its fixed crafting-book
     * categories.
     */
    public static final MapCodec<ShapedRecipe> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.BOOL.optionalFieldOf("show_notification", true).forGetter(ShapedRecipe::showNotification),
            Codec.STRING.optionalFieldOf("group", "").forGetter(ShapedRecipe::group),
            Codec.STRING.optionalFieldOf("category", "misc").forGetter(r -> r.category),
            Codec.unboundedMap(Codec.STRING, Ingredient.CODEC).fieldOf("key").forGetter(r -> r.key),
            Codec.STRING.listOf().fieldOf("pattern").forGetter(r -> r.pattern),
            ItemStackTemplate.CODEC.fieldOf("result").forGetter(r -> r.result))
            .apply(i, ShapedRecipe::new));

    private final boolean showNotification;
    private final String group, category;
    private final Map<String, Ingredient> key;
    private final List<String> pattern;
    private final ItemStackTemplate result;
    private final int width, height;
    private final List<Ingredient> cells; // row-major, null = empty

    public ShapedRecipe(boolean showNotification, String group, String category, Map<String, Ingredient> key,
            List<String> pattern, ItemStackTemplate result) {
        this.showNotification = showNotification; this.group = group; this.category = category;
        this.key = Map.copyOf(key); this.pattern = List.copyOf(pattern); this.result = result;
        // Rows of different lengths are allowed here (short ones read as spaces), as are patterns
        // beyond three by three, unused key entries and keys longer than one character, which are
        // never looked up; the game rejects all of these when decoding the pattern.
        int minX = Integer.MAX_VALUE, maxX = -1, minY = Integer.MAX_VALUE, maxY = -1;
        for (int y = 0; y < pattern.size(); y++) for (int x = 0; x < pattern.get(y).length(); x++) {
            if (pattern.get(y).charAt(x) != ' ') { minX = Math.min(minX, x); maxX = Math.max(maxX, x); minY = Math.min(minY, y); maxY = Math.max(maxY, y); }
        }
        if (maxX < 0) throw new IllegalArgumentException("Empty pattern");
        this.width = maxX - minX + 1;
        this.height = maxY - minY + 1;
        List<Ingredient> c = new ArrayList<>();
        for (int y = minY; y <= maxY; y++) for (int x = minX; x <= maxX; x++) {
            String row = pattern.get(y);
            char symbol = x < row.length() ? row.charAt(x) : ' ';
            if (symbol == ' ') { c.add(null); continue; }
            Ingredient ingredient = key.get(String.valueOf(symbol));
            if (ingredient == null) throw new IllegalArgumentException("Pattern symbol '" + symbol + "' has no key");
            c.add(ingredient);
        }
        this.cells = java.util.Collections.unmodifiableList(c);
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public ItemStackTemplate result() { return result; }
    @Override public String group() { return group; }
    @Override public boolean showNotification() { return showNotification; }

    @Override public boolean matches(CraftingInput input, Level level) {
        if (input.width() != width || input.height() != height) return false;
        return matches(input, false) || matches(input, true);
    }

    private boolean matches(CraftingInput input, boolean mirrored) {
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
            Ingredient ingredient = cells.get((mirrored ? width - 1 - x : x) + y * width);
            ItemStack stack = input.getItem(x, y);
            if (ingredient == null ? !stack.isEmpty() : !ingredient.test(stack)) return false;
        }
        return true;
    }

    @Override public ItemStack assemble(CraftingInput input) { return result.create(); }
    @Override public RecipeSerializer<ShapedRecipe> getSerializer() { return RecipeSerializer.SHAPED_RECIPE; }

    @Override public List<RecipeDisplay> display() {
        List<SlotDisplay> slots = new ArrayList<>();
        for (Ingredient c : cells) slots.add(c == null ? SlotDisplay.Empty.INSTANCE : c.display());
        return List.of(new ShapedCraftingRecipeDisplay(width, height, slots, new SlotDisplay.ItemStackSlotDisplay(result),
                new SlotDisplay.ItemSlotDisplay(Items.CRAFTING_TABLE)));
    }
}
