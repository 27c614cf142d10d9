/*
 * Lets an ordinary furnace smelt any item for which MillRecipes.originalRaw finds a source stack,
 * producing MillRecipes.rawCookingOutput for that stack with its flag set to false. matches()
 * computes the output and caches it under the input item, and assemble() returns that cached
 * value. A cache miss therefore yields an empty result. display() shows only fuel, station,
 * duration and experience, because inputs and results vary per item.
 */
package dev.valdavik;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.item.crafting.display.FurnaceRecipeDisplay;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.transfer.item.ItemResource;

public final class MaterialDustSmelting extends SmeltingRecipe {
  /**
   * When the data omits a cooking time, the map codec uses 200 ticks.
   */
  public static final RecipeSerializer<SmeltingRecipe> SERIALIZER = new RecipeSerializer<>(
      cookingMapCodec(MaterialDustSmelting::new, 200),
      cookingStreamCodec(MaterialDustSmelting::new));

  // Results computed in matches(), bounded to the most recent 256 inputs.
  private final Map<ItemResource, ItemStack> outputs = new LinkedHashMap<>() {
    // Eviction follows insertion order, so adding a 257th distinct key drops the earliest one
    // inserted.
    @Override
    protected boolean removeEldestEntry(Map.Entry<ItemResource, ItemStack> entry) {
      return size() > 256;
    }
  };

  public MaterialDustSmelting(Recipe.CommonInfo common, AbstractCookingRecipe.CookingBookInfo book,
      Ingredient input, ItemStackTemplate result, float xp, int ticks) {
    super(common, book, input, result, xp, ticks);
  }

  @Override
  public RecipeSerializer<SmeltingRecipe> getSerializer() {
    return SERIALIZER;
  }

  @Override
  public boolean isSpecial() {
    // Marked special so the recipe book skips it, since no single result can be shown.
    return true;
  }

  @Override
  public boolean matches(SingleRecipeInput input, Level level) {
    ItemStack raw = MillRecipes.originalRaw(input.item(), level);
    // Items without a source stack never match, and their cache entries are left untouched.
    if (raw.isEmpty()) {
      return false;
    }

    ItemStack result = MillRecipes.rawCookingOutput(raw, level, false);
    ItemResource id = ItemResource.of(input.item());
    // A source stack with no cooking output clears any earlier entry so that assemble() cannot
    // reuse it.
    if (result.isEmpty()) {
      outputs.remove(id);
      return false;
    }

    outputs.put(id, result.copy());
    return true;
  }

  @Override
  public ItemStack assemble(SingleRecipeInput input) {
    // A copy is returned so that the cached stack stays unchanged when the furnace consumes or
    // edits the result.
    return outputs.getOrDefault(ItemResource.of(input.item()), ItemStack.EMPTY).copy();
  }

  @Override
  public List<RecipeDisplay> display() {
    FurnaceRecipeDisplay original =
        (FurnaceRecipeDisplay) super.display().getFirst();
    SlotDisplay.Empty empty = SlotDisplay.Empty.INSTANCE;
    // Empty slot displays replace the ingredient and result, while the remaining values are taken
    // from the superclass display.
    return List.of(new FurnaceRecipeDisplay(empty, original.fuel(), empty,
        original.craftingStation(), original.duration(), original.experience()));
  }
}
