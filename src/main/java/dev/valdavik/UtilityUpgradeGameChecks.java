/*
 * Runs an in-world game test of the miner's utility upgrades and stops with an AssertionError at
 * the first failed expectation. It first crafts each Silk Touch and Fortune upgrade from an
 * enchanted book and confirms near-miss inputs are refused, then places one miner and drives it
 * tick by tick through mining cadence, save and reload, slot rules, menu shift-clicking,
 * persistence, a Fortune batch and fluid recovery. Later steps reuse the same miner, position and
 * slot contents, so the order of steps matters.
 */
package dev.valdavik;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

public final class UtilityUpgradeGameChecks {
    private static void check(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }

    public static void run(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Registry<Enchantment> enchantments = level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        for (int variant = 0; variant < 4; variant++) {
            Holder.Reference<Enchantment> enchantment = enchantments.getOrThrow(variant == 0 ? Enchantments.SILK_TOUCH : Enchantments.FORTUNE);
            int rank = variant == 0 ? 1 : variant;
            Item metal = variant == 0 ? Items.IRON_INGOT : Items.GOLD_INGOT;
            ItemStack book = Items.ENCHANTED_BOOK.getDefaultInstance();
            book.enchant(enchantment, rank);
            book.enchant(enchantments.getOrThrow(Enchantments.UNBREAKING), 2);
            String expectedResult = variant == 0 ? "silk_touch_upgrade" : "fortune_" + rank + "_upgrade";
            ArrayList<ItemStack> cells = ProgressionRecipeGameChecks.cells(level, expectedResult);
            // Index 4 is the centre of the 3×3 grid, where the book goes.
            cells.set(4, book);
            CraftingInput book_input = CraftingInput.of(3, 3, cells);
            RecipeHolder<CraftingRecipe> book_recipe = level.getServer().getRecipeManager().getRecipeFor(RecipeType.CRAFTING, book_input, level).orElseThrow();
            check(book_recipe.value().assemble(book_input).is(BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("valdavik", expectedResult))), "Enchanted book recipe inherits correct level");
            CraftingInput rawMetalPattern = CraftingInput.of(3, 3, List.of(
                    new ItemStack(metal), new ItemStack(Items.DIAMOND), new ItemStack(metal), ItemStack.EMPTY,
                    book, ItemStack.EMPTY, new ItemStack(metal), new ItemStack(Items.REDSTONE), new ItemStack(metal)));
            // Passes when nothing matches or the match yields some other item; it fails only if
            // the older layout still produces this upgrade.
            check(level.getServer().getRecipeManager().getRecipeFor(RecipeType.CRAFTING, rawMetalPattern, level)
                    .map(match -> !match.value().assemble(rawMetalPattern).is(BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("valdavik", expectedResult))))
                    .orElse(true), "Old raw-metal book pattern cannot bypass advanced circuits and compressed plates");
            cells.set(4, Items.ENCHANTED_BOOK.getDefaultInstance());
            check(!book_recipe.value().matches(CraftingInput.of(3, 3, cells), level), "Plain enchanted book cannot craft enchantment upgrade");
            if (variant > 0) {
                ItemStack wrongLevel = Items.ENCHANTED_BOOK.getDefaultInstance();
                // Picks a neighbouring rank that exists: 1 becomes 2, 2 becomes 3, 3 becomes 2.
                wrongLevel.enchant(enchantment, rank == 3 ? 2 : rank + 1);
                cells.set(4, wrongLevel);
                check(!book_recipe.value().matches(CraftingInput.of(3, 3, cells), level), "Wrong Fortune level cannot craft this upgrade");
            }
        }
        CraftingInput input = CraftingInput.of(3, 3, ProgressionRecipeGameChecks.cells(level, "dirt_replacement_upgrade"));
        ItemStack result = level.getServer().getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, level).orElseThrow()
                .value().assemble(input);
        check(result.is(ValdaVik.DIRT_REPLACEMENT.get()), "Dirt replacement recipe");

        // Ore is placed at the same height as the miner, in the area's minimum corner and the
        // block one step east of it.
        int y = level.getMaxY() - 10;
        BlockPos pos = helper.absolutePos(new BlockPos(1024, 0, 1024)).atY(y);
        level.setBlock(pos, ValdaVik.MINER.get().defaultBlockState().setValue(MinerBlock.FACING, Direction.NORTH), 3);
        MinerBlockEntity miner = (MinerBlockEntity) level.getBlockEntity(pos);
        ChunkArea area = miner.area();
        BlockPos first = new BlockPos(area.minX(), y, area.minZ());
        level.setBlock(first, Blocks.DIAMOND_ORE.defaultBlockState(), 3);
        BlockPos second = first.offset(1, 0, 0);
        level.setBlock(second, Blocks.DIAMOND_ORE.defaultBlockState(), 3);
        miner.setItem(2, ValdaVik.SILK_TOUCH.get().getDefaultInstance());
        miner.setItem(5, ValdaVik.DIRT_REPLACEMENT.get().getDefaultInstance());
        // With no speed upgrade the miner is expected to wait 60 ticks per block, so the first 59
        // ticks must neither mine nor spend energy.
        miner.energy.set(90_000); miner.setRunning(true);
        for (int tick = 0; tick < 59; tick++) miner.tick();
        check(level.getBlockState(first).is(Blocks.DIAMOND_ORE) && miner.energy.getAmountAsLong() == 90_000L,
                "Unupgraded miner waits 59 ticks without mining or FE draw");
        miner.tick();
        // Silk Touch makes the ore block itself the drop, landing in output slot 6, while dirt
        // replacement fills the hole.
        check(level.getBlockState(first).is(Blocks.DIRT) && miner.getItem(6).is(Items.DIAMOND_ORE),
                "Tick 60 uses Silk Touch and automatically places dirt");
        // Exactly 500 FE leaves on the mining tick: 90,000 − 89,500.
        check(miner.energy.getAmountAsLong() == 89_500L, "One slow mining operation charges once");

        // Restarts the miner and runs half a cycle before saving, so the reloaded copy starts with
        // a part-finished timer.
        miner.setRunning(false); miner.setRunning(true);
        for (int tick = 0; tick < 30; tick++) miner.tick();
        CompoundTag phaseSave = miner.saveWithoutMetadata(level.registryAccess());
        MinerBlockEntity phaseReload = new MinerBlockEntity(pos, miner.getBlockState());
        phaseReload.setLevel(level);
        phaseReload.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), phaseSave));
        // Stops the original so only the reloaded entity can mine the second block; 30 ticks
        // before the save plus 30 after must land on the 60th.
        miner.setRunning(false);
        for (int tick = 0; tick < 29; tick++) phaseReload.tick();
        check(level.getBlockState(second).is(Blocks.DIAMOND_ORE), "Saved mining timer preserves remaining delay");
        phaseReload.tick();
        check(level.getBlockState(second).is(Blocks.DIRT), "Saved timer mines on the original tick 60");
        phaseReload.setRunning(false);
        // Slot 2 still holds Silk Touch, so another enchantment upgrade is refused in slot 1.
        check(!miner.canPlaceItem(1, ValdaVik.SILK_TOUCH.get().getDefaultInstance()),
                "Silk Touch cannot coexist with installed enchantment");
        for (int rank = 1; rank <= 3; rank++) {
            // Puts each Fortune rank in slot 2 and reads the enchantments from the virtual pickaxe
            // the miner mines with.
            Item fortune = new Item[]{ValdaVik.FORTUNE_1.get(), ValdaVik.FORTUNE_2.get(), ValdaVik.FORTUNE_3.get()}[rank - 1];
            miner.setItem(2, new ItemStack(fortune));
            check(EnchantmentHelper.getItemEnchantmentLevel(enchantments.getOrThrow(Enchantments.FORTUNE), miner.miningTool(level)) == rank,
                    "Fortune level applied to actual virtual pickaxe");
            check(EnchantmentHelper.getItemEnchantmentLevel(enchantments.getOrThrow(Enchantments.SILK_TOUCH), miner.miningTool(level)) == 0,
                    "Silk Touch and Fortune are exclusive");
        }

        FakePlayer player = FakePlayerFactory.getMinecraft(level);
        MinerMenu menu = new MinerMenu(0, player.getInventory(), miner);
        // The shift-click from menu slot 69 below must empty player hotbar slot 0 and set the
        // miner's Fortune level to 3.
        check(menu.slots.size() == 78 && menu.slots.get(69).y == 270,
                "All 78 slots preserve output, player inventory and dedicated hotbar");
        miner.setItem(2, ItemStack.EMPTY);
        player.getInventory().setItem(0, ValdaVik.FORTUNE_3.get().getDefaultInstance());
        menu.quickMoveStack(player, 69);
        check(miner.fortuneLevel() == 3 && player.getInventory().getItem(0).isEmpty(),
                "Hotbar shift-click routes Fortune into the enchantment slot");
        // Moves miner slot 0's stack into slot 2 and empties slot 0, which later takes the
        // recovery upgrade.
        miner.setItem(2, miner.removeItemNoUpdate(0));

        // A fresh entity loaded from the saved tag must report the same Fortune level and dirt
        // replacement.
        CompoundTag saved = miner.saveWithoutMetadata(level.registryAccess());
        MinerBlockEntity restored = new MinerBlockEntity(pos, miner.getBlockState());
        restored.setLevel(level);
        restored.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), saved));
        check(restored.fortuneLevel() == 3 && restored.dirtReplacement(), "Utility upgrades persist");

        // Clears output slots 6 to 41, including the ore from the earlier Silk Touch step, so the
        // count below sees only this batch.
        for (int slot = 6; slot < 42; slot++)
            miner.setItem(slot, ItemStack.EMPTY);
        miner.setItem(4, new ItemStack(ValdaVik.SPEED_NETHERITE.get()));
        miner.energy.set(20_000_000);
        // Fills the first 32 cells in mining order at the miner's height with diamond ore.
        for (int block = 0; block < 32; block++) {
            MiningCursor.Cell cell = MiningCursor.cell(area, y, block);
            level.setBlock(new BlockPos(cell.x(), cell.y(), cell.z()), Blocks.DIAMOND_ORE.defaultBlockState(), 3);
        }
        // Two area upgrades, netherite speed and 20,000,000 FE are expected to clear all 32 cells
        // in one tick; with Fortune III some cells drop more than one diamond, so the total must
        // exceed 32.
        miner.setItem(3, new ItemStack(ValdaVik.AREA.get(), 2));
        miner.configureArea(2, 1); miner.configureArea(1, 1);
        miner.setRunning(true); miner.tick(); miner.setRunning(false);
        int diamonds = 0;
        for (int slot = 6; slot < 42; slot++)
            if (miner.getItem(slot).is(Items.DIAMOND)) diamonds += miner.getItem(slot).getCount();
        check(diamonds > 32, "Fortune III actually increases ore drops over a batch");
        for (int block = 0; block < 32; block++) {
            MiningCursor.Cell cell = MiningCursor.cell(area, y, block);
            check(level.getBlockState(new BlockPos(cell.x(), cell.y(), cell.z())).is(Blocks.DIRT),
                    "Fortune works alongside automatic dirt");
        }

        // Removing the speed upgrade restores the 60-tick pace, so the 60 ticks cover one
        // operation; with water at the first block, recovery must put 1000 units in tank 0 while
        // that spot stays free of dirt.
        miner.setItem(0, ValdaVik.RECOVERY.get().getDefaultInstance());
        miner.setItem(4, ItemStack.EMPTY);
        miner.energy.set(90_000); level.setBlock(first, Blocks.WATER.defaultBlockState(), 3);
        miner.setRunning(true);
        for (int tick = 0; tick < 60; tick++) miner.tick();
        miner.setRunning(false);
        check(!level.getBlockState(first).is(Blocks.DIRT) && miner.tanks.getAmountAsLong(0) == 1000L,
                "Dirt replacement never fills a recovered fluid source");
        System.out.println("UTILITY UPGRADE CHECK PASSED: all 5 recipes, enchanted-book validation, 60-tick cadence, Silk Touch drops, free dirt replacement, Fortune I-III, exclusivity, 78 slots and persistence.");
    }
}
