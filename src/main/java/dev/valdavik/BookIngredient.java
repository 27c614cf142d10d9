/*
 * A custom recipe ingredient that matches an enchanted book whose stored enchantments hold one
 * given enchantment at exactly one level. It is decoded from the "enchantment" and "level" fields,
 * with the level limited to 1 to 3, and recipe displays show a single book carrying that
 * enchantment.
 */
package dev.valdavik;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.neoforged.neoforge.common.crafting.ICustomIngredient;
import net.neoforged.neoforge.common.crafting.IngredientType;

public record BookIngredient(Holder<Enchantment> enchantment, int level) implements ICustomIngredient {
  public static final MapCodec<BookIngredient> CODEC = RecordCodecBuilder.mapCodec(i ->
      i.group(Enchantment.CODEC.fieldOf("enchantment").forGetter(BookIngredient::enchantment),
          Codec.intRange(1, 3).fieldOf("level").forGetter(BookIngredient::level)).apply(i, BookIngredient::new));

  @Override public boolean test(ItemStack stack) {
    // The level must match exactly, so a level-2 ingredient rejects a level-3 book. A book with no
    // stored enchantments reports level 0, which never matches.
    return stack.is(Items.ENCHANTED_BOOK) && stack.getOrDefault(DataComponents.STORED_ENCHANTMENTS,
        ItemEnchantments.EMPTY).getLevel(this.enchantment) == this.level;
  }

  /**
   * Only the enchanted book item is listed as a candidate; test still decides each stack.
   */
  @Override public Stream<Holder<Item>> items() { return Stream.of(Items.ENCHANTED_BOOK.getDefaultInstance().typeHolder()); }
  /**
   * Not simple, because a match depends on the stack's components, not only its item.
   */
  @Override public boolean isSimple() { return false; }
  @Override public IngredientType<?> getType() { return ValdaVik.BOOK_INGREDIENT.get(); }

  @Override public SlotDisplay display() {
    ItemStack book = Items.ENCHANTED_BOOK.getDefaultInstance();
    book.enchant(this.enchantment, this.level);
    // The template copies the book's component patch with a count of 1, so the displayed stack
    // carries what the enchant call added.
    return new SlotDisplay.ItemStackSlotDisplay(new ItemStackTemplate(book.typeHolder(), 1, book.getComponentsPatch()));
  }
}
