/*
 * Lets a blast furnace cook any item for which MillRecipes.originalRaw finds a source stack,
 * producing whatever MillRecipes.rawCookingOutput returns for that stack with its flag set to
 * true. matches() computes the output and stores it keyed by the input item, and assemble() reads
 * it back, so assemble() depends on an earlier matches() call for the same item. display() blanks
 * the ingredient and result slots because the output is worked out per item rather than fixed in
 * the recipe data.
 */
package dev.valdavik;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.BlastingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.display.FurnaceRecipeDisplay;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.transfer.item.ItemResource;

public final class MaterialDustBlasting extends BlastingRecipe {
  /**
   * The map codec uses a 100-tick cooking time when the data leaves it out, and both codecs build
   * instances through the constructor below.
   */
  public static final RecipeSerializer<BlastingRecipe> SERIALIZER = new RecipeSerializer<>(
      cookingMapCodec(MaterialDustBlasting::new, 100),
      cookingStreamCodec(MaterialDustBlasting::new));

  // Results computed in matches(), bounded to the most recent 256 inputs.
  private final Map<ItemResource, ItemStack> outputs = new LinkedHashMap<>() {
    // The map is insertion-ordered, so the 257th distinct input evicts the earliest-inserted key,
    // and putting an existing key again does not move it.
    @Override
    protected boolean removeEldestEntry(Map.Entry<ItemResource, ItemStack> entry) {
      return size() > 256;
    }
  };

  public MaterialDustBlasting(Recipe.CommonInfo common, AbstractCookingRecipe.CookingBookInfo book,
      Ingredient input, ItemStackTemplate result, float xp, int ticks) {
    super(common, book, input, result, xp, ticks);
  }

  @Override
  public RecipeSerializer<BlastingRecipe> getSerializer() {
    return SERIALIZER;
  }

  @Override
  public boolean isSpecial() {
    // Returning true marks the recipe as special, which the recipe book uses to skip it, fitting a
    // result that varies per input.
    return true;
  }

  @Override
  public boolean matches(SingleRecipeInput input, Level level) {
    // An empty stack means the input has no source item, so it is rejected before any output is
    // computed.
    ItemStack raw = MillRecipes.originalRaw(input.item(), level);
    if (raw.isEmpty()) {
      return false;
    }

    ItemStack result = MillRecipes.rawCookingOutput(raw, level, true);
    ItemResource id = ItemResource.of(input.item());
    // Removing the entry keeps assemble() from handing back an output cached for this item
    // earlier.
    if (result.isEmpty()) {
      outputs.remove(id);
      return false;
    }

    // A copy is stored so that later changes to the stack returned by MillRecipes cannot alter the
    // cached output.
    outputs.put(id, result.copy());
    return true;
  }

  @Override
  public ItemStack assemble(SingleRecipeInput input) {
    // An input never seen by matches() gets an empty stack, and copying keeps callers from
    // mutating the cached entry.
    return outputs.getOrDefault(ItemResource.of(input.item()), ItemStack.EMPTY).copy();
  }

  @Override
  public List<RecipeDisplay> display() {
    // This cast expects the first entry of the superclass display list to be a
    // FurnaceRecipeDisplay; only its fuel, station, duration and experience are carried over.
    FurnaceRecipeDisplay original =
        (FurnaceRecipeDisplay) super.display().getFirst();
    SlotDisplay.Empty empty = SlotDisplay.Empty.INSTANCE;
    return List.of(new FurnaceRecipeDisplay(empty, original.fuel(), empty,
        original.craftingStation(), original.duration(), original.experience()));
  }
}
