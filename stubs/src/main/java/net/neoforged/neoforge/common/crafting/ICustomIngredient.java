// Stand-in for NeoForge 21.11 (the loader), written from the mod's calls.
package net.neoforged.neoforge.common.crafting;

import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.display.SlotDisplay;

/** An ingredient with its own matching logic, written in recipe JSON under its type's id. */
public interface ICustomIngredient {
    boolean test(ItemStack stack);
    Stream<Holder<Item>> items();
    boolean isSimple();
    IngredientType<?> getType();
    SlotDisplay display();

}
