/*
 * Measures how long a single miner tick takes, and checks that the number of blocks it removes
 * matches the speed-upgrade budgets. The benchmark runs on a game-test level at a column near the
 * top of the world. The first phase runs three samples for each of five speed tiers on glass,
 * checking the cursor, an untouched sentinel cell and the energy paid. The second phase fills the
 * area with stone, so the item buffer fills up and the miner must stop exactly at its capacity.
 * The third phase reruns the top tier with and without dirt replacement. Each run fills the cells
 * the tick will visit, times one tick, asserts on the result and prints a line.
 */
package dev.valdavik;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

public final class SpeedPerformanceChecks {
    public static void run(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The miner sits 20 blocks below the level's maximum Y.
        int top = level.getMaxY() - 20;
        // The X and Z offsets are relative to the test origin, and atY then replaces the Y with
        // top.
        BlockPos pos = helper.absolutePos(new BlockPos(512, 0, 512)).atY(top);
        level.setBlock(pos, ValdaVik.MINER.get().defaultBlockState()
                .setValue(MinerBlock.FACING, Direction.NORTH), 3);
        MinerBlockEntity machine = (MinerBlockEntity) level.getBlockEntity(pos);
        ChunkArea area = machine.area();
        Item[] upgrades = { ValdaVik.SPEED.get(), ValdaVik.SPEED_IRON.get(),
                ValdaVik.SPEED_GOLD.get(), ValdaVik.SPEED_DIAMOND.get(),
                ValdaVik.SPEED_NETHERITE.get() };
        for (int tier = 0; tier < upgrades.length; ++tier) {
            for (int sample = 0; sample < 3; ++sample) {
                // Stack size 8 matches the eight upgrades placed in slot 4 below.
                int expected = UpgradeTuning.budget(8, 0, tier).blocks();
                // Fills indices 0 through expected, one more cell than the budget, so the cell at
                // index expected serves as the sentinel that must not be mined.
                for (int i = 0; i <= expected; ++i) {
                    MiningCursor.Cell cell = MiningCursor.cell(area, top, i);
                    // Flag 18 combines 2 (send to clients) with 16 (skip neighbour shape updates).
                    level.setBlock(new BlockPos(cell.x(), cell.y(), cell.z()),
                            Blocks.GLASS.defaultBlockState(), 18);
                }
                MiningCursor.Cell sentinelCell = MiningCursor.cell(area, top, expected);
                BlockPos sentinel = new BlockPos(sentinelCell.x(), sentinelCell.y(), sentinelCell.z());
                machine.setItem(4, new ItemStack(upgrades[tier], 8));
                machine.energy.set(20_000_000);
                machine.setItem(3, new ItemStack(ValdaVik.AREA.get(), 2));
                machine.configureArea(2, 1);
                machine.configureArea(1, 1);
                machine.setRunning(true);
                long began = System.nanoTime();
                machine.tick();
                // Converts nanoseconds to milliseconds for a single tick.
                double elapsed = (System.nanoTime() - began) / 1_000_000.0D;
                int actual = machine.cursor();
                if (actual != expected) throw new AssertionError("Dense glass extraction mismatch: tier="
                        + tier + ", expected=" + expected + ", actual=" + actual);
                if (!level.getBlockState(sentinel).is(Blocks.GLASS)) {
                    throw new AssertionError("Dense glass benchmark must leave the next eligible target intact");
                }
                // Energy must fall by exactly one powerDraw for the whole tick, however many
                // blocks were removed.
                if (machine.energy.getAmountAsLong() != 20_000_000
                        - UpgradeTuning.powerDraw(8, tier, 0, 0)) {
                    throw new AssertionError("Benchmark must pay speed-scaled FE once per productive tick");
                }
                System.out.printf(Locale.ROOT,
                        "SPEED BENCHMARK: tier=%d stack=8 sample=%d blocks=%d elapsed_ms=%.3f%n",
                        tier, sample + 1, actual, elapsed);
                machine.setRunning(false);
                // Clears the leftover sentinel; the next sample fills its cells again.
                level.setBlock(sentinel, Blocks.AIR.defaultBlockState(), 18);
            }
        }
        // 2305 cells gives the 2304 the buffer can take plus one more. The upgrade slot still
        // holds eight netherite-tier items from the last loop pass.
        for (int i = 0; i < 2305; ++i) {
            MiningCursor.Cell cell = MiningCursor.cell(area, top, i);
            level.setBlock(new BlockPos(cell.x(), cell.y(), cell.z()),
                    Blocks.STONE.defaultBlockState(), 18);
        }
        machine.configureArea(2, 1);
        machine.configureArea(1, 1);
        machine.energy.set(20_000_000);
        machine.setRunning(true);
        long began = System.nanoTime();
        machine.tick();
        double elapsed = (System.nanoTime() - began) / 1_000_000.0D;
        // The cursor must stop at 2304 with status 3, and cell 2304 must still be stone.
        if (machine.cursor() != 2304 || machine.status() != 3) {
            throw new AssertionError("Real drops must stop at the 2304-item buffer boundary");
        }
        MiningCursor.Cell blocked = MiningCursor.cell(area, top, 2304);
        if (!level.getBlockState(new BlockPos(blocked.x(), blocked.y(), blocked.z()))
                .is(Blocks.STONE)) {
            throw new AssertionError("Output-full block must survive");
        }
        System.out.printf(Locale.ROOT,
                "STONE BENCHMARK: blocks=2304 elapsed_ms=%.3f output_full=true next_block_intact=true%n",
                elapsed);
        machine.setRunning(false);
        // Empties slots 6 to 41, which are 36 slots and hold 2304 items at 64 per stack, the
        // amount the stone run stopped at.
        for (int i = 6; i < 42; ++i) machine.setItem(i, ItemStack.EMPTY);
        // Tier 4 matches the netherite upgrades still in slot 4.
        int replacementBlocks = UpgradeTuning.budget(8, 0, 4).blocks();
        for (int sample = 0; sample < 3; ++sample) {
            for (int mode = 0; mode < 2; ++mode) {
                // Mode 0 leaves slot 5 empty and mode 1 puts dirt replacement there; both must
                // reach the same block count.
                machine.setItem(5, mode == 0 ? ItemStack.EMPTY
                        : ValdaVik.DIRT_REPLACEMENT.get().getDefaultInstance());
                for (int i = 0; i <= replacementBlocks; ++i) {
                    MiningCursor.Cell cell = MiningCursor.cell(area, top, i);
                    level.setBlock(new BlockPos(cell.x(), cell.y(), cell.z()),
                            Blocks.GLASS.defaultBlockState(), 18);
                }
                MiningCursor.Cell sentinelCell = MiningCursor.cell(area, top, replacementBlocks);
                BlockPos sentinel = new BlockPos(sentinelCell.x(), sentinelCell.y(), sentinelCell.z());
                machine.configureArea(2, 1);
                machine.configureArea(1, 1);
                machine.energy.set(20_000_000);
                machine.setRunning(true);
                began = System.nanoTime();
                machine.tick();
                elapsed = (System.nanoTime() - began) / 1_000_000.0D;
                if (machine.cursor() != replacementBlocks) {
                    throw new AssertionError("Dirt benchmark throughput mismatch");
                }
                if (!level.getBlockState(sentinel).is(Blocks.GLASS)) {
                    throw new AssertionError("Replacement benchmark must leave the next eligible target intact");
                }
                System.out.printf(Locale.ROOT,
                        "REPLACEMENT BENCHMARK: mode=%s sample=%d blocks=%d elapsed_ms=%.3f%n",
                        mode == 0 ? "AIR" : "DIRT", sample + 1, replacementBlocks, elapsed);
                machine.setRunning(false);
                level.setBlock(sentinel, Blocks.AIR.defaultBlockState(), 18);
            }
        }
        System.out.println("SPEED BENCHMARK PASSED: all five actual extraction rates match additive budgets.");
    }
}
