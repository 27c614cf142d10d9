/*
 * Starts a server and runs 3 by 3 crafting grids through its recipe manager. This checks that the
 * mod's recipe data crafts the speed upgrade, and that the silk touch upgrade needs a centre book
 * that actually carries Silk Touch.
 */
package dev.valdavik;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.enchantment.Enchantments;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod's data files at work: crafting recipes. */
class ResourcesTest {
    @TempDir static Path dir;

    private static ItemStack craft(ServerLevel level, ItemStack... grid) {
        // The grid is filled row by row from the nine stacks; when no crafting recipe matches, the
        // helper returns an empty stack rather than failing.
        CraftingInput input = CraftingInput.of(3, 3, List.of(grid));
        return level.getServer().getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, level)
            .map(recipe -> recipe.value().assemble(input)).orElse(ItemStack.EMPTY);
    }

    @Test
    void recipeFilesCraftTheirItemsAndTheBookCentreMustCarryItsEnchantment() {
        ServerLevel level = StartedGame.server(dir).overworld();
        ItemStack sugar = new ItemStack(Items.SUGAR), plate = new ItemStack(ValdaVik.COMPRESSED_IRON_PLATE.get());
        ItemStack circuit = new ItemStack(ValdaVik.BASIC_CIRCUIT.get());
        assertTrue(craft(level, sugar, plate, sugar, circuit, sugar, circuit, sugar, plate, sugar).is(ValdaVik.SPEED.get()));

        ItemStack iron = new ItemStack(Items.IRON_INGOT), advanced = new ItemStack(ValdaVik.ADVANCED_CIRCUIT.get());
        ItemStack book = new ItemStack(Items.ENCHANTED_BOOK);
        // An enchanted book item with no enchantment on it must match no recipe.
        assertTrue(craft(level, iron, plate, iron, advanced, book, advanced, iron, plate, iron).isEmpty(), "a plain book crafts nothing");
        // Silk Touch at level 1 is looked up in the level's enchantment registry and added to the
        // same stack, so the identical grid now crafts the upgrade.
        book.enchant(level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.SILK_TOUCH), 1);
        assertTrue(craft(level, iron, plate, iron, advanced, book, advanced, iron, plate, iron).is(ValdaVik.SILK_TOUCH.get()));
    }
}
