/*
 * Runs three scan checks against a miner block entity, each placed at its own diagonal offset from
 * the test origin: sparse lava with mixed recovery, a stone slab that a filter excludes, and gold
 * speed-upgrade throughput. Each check builds its fixture and drives the entity by calling tick()
 * directly. It then compares tank, energy, cursor and scan counters with exact values through
 * check, which throws AssertionError on the first mismatch. run computes the shared top layer and
 * passes it, with the benchmark flag, to the checks in order; when the flag is set, report prints
 * the timings.
 */
package dev.valdavik;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.TagValueInput;

public final class ScanPerformanceChecks {
    /**
     * Throws instead of returning, so the first failed expectation ends the whole run with its
     * message.
     */
    private static void check(boolean ok, String message) {
        if (!ok) {
            throw new AssertionError(message);
        }
    }

    /**
     * Keeps only the horizontal part of the helper's absolute position for (offset, 0, offset) and
     * replaces the height, so the miner can sit at any y above its fixture.
     */
    private static BlockPos location(GameTestHelper helper, int offset, int y) {
        BlockPos origin = helper.absolutePos(new BlockPos(offset, 0, offset));
        return new BlockPos(origin.getX(), y, origin.getZ());
    }

    /**
     * Places a north-facing miner, puts an area item stack of radius count in slot 1 and
     * configures the area from it; the cast relies on the placed block carrying a
     * MinerBlockEntity. Energy starts at 20,000,000 so each check can compute exact FE charges
     * from that value.
     */
    private static MinerBlockEntity miner(GameTestHelper helper, BlockPos pos, int radius) {
        ServerLevel level = helper.getLevel();
        level.setBlock(pos, ValdaVik.MINER.get().defaultBlockState().setValue(MinerBlock.FACING, Direction.NORTH), Block.UPDATE_ALL);
        MinerBlockEntity miner = (MinerBlockEntity) level.getBlockEntity(pos);
        miner.setItem(1, new ItemStack(ValdaVik.AREA.get(), radius));
        check(miner.configureArea(radius, 1), "Scan fixture area configures successfully");
        miner.energy.set(20_000_000);
        return miner;
    }

    /**
     * Fills every column of the area with stone from top - 15 to top, sixteen layers, which is one
     * whole section when top comes from run. The flags send client updates without neighbour or
     * shape updates while the fixture is built.
     */
    private static void slab(GameTestHelper helper, ChunkArea area, int top) {
        ServerLevel level = helper.getLevel();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int z = area.minZ(); z <= area.maxZ(); z++) {
            for (int x = area.minX(); x <= area.maxX(); x++) {
                for (int y = top - 15; y <= top; y++) {
                    level.setBlock(cursor.set(x, y, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                }
            }
        }
    }

    /**
     * Sorts a copy so the caller's array keeps its order. The median is element length / 2, the
     * upper middle for even counts: with five samples that is index 2, and with one sample median
     * and worst are the same value. Dividing by 1,000,000 turns nanoseconds into milliseconds.
     */
    private static void report(String fixture, long[] nanos) {
        long[] sorted = nanos.clone();
        Arrays.sort(sorted);
        System.out.printf(Locale.ROOT, "SCAN BENCHMARK: fixture=%s samples=%d median_ms=%.3f worst_ms=%.3f%n", fixture, nanos.length, sorted[sorted.length / 2] / 1_000_000.0D, sorted[sorted.length - 1] / 1_000_000.0D);
    }

    public static void run(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Rounds down to a multiple of 16 and adds 15, so top is always the last row of a 16-high
        // section: if getMaxY were 319, (319 - 16) floorDiv 16 is 18, times 16 is 288, plus 15
        // gives 303, so fixtures fill 288 to 303 and the miners sit at 304.
        int top = Math.floorDiv(level.getMaxY() - 16, 16) * 16 + 15;
        // Timing is printed only when -Dvaldavik.scanBenchmark=true. The functional checks run
        // either way.
        boolean benchmark = Boolean.getBoolean("valdavik.scanBenchmark");
        sparseFluid(helper, top, benchmark);
        excludedSolids(helper, top, benchmark);
        goldThroughput(helper, top);
        System.out.println("SCAN PERFORMANCE CHECK PASSED: bounded mixed-recovery and excluded-solid seeking, section/filter reuse, next-tick fluid discovery, normal mining cadence and FE accounting.");
    }

    private static void sparseFluid(GameTestHelper helper, int top, boolean benchmark) {
        ServerLevel level = helper.getLevel();
        // Radius 2 area at a diagonal offset of 12,288 blocks; the recovery upgrade in slot 0 is
        // what lets this run collect both lava and stone.
        MinerBlockEntity miner = miner(helper, location(helper, 12_288, top + 1), 2);
        miner.setItem(0, ValdaVik.RECOVERY.get().getDefaultInstance());
        ChunkArea area = miner.area();
        // Lava at the top of the first column, stone seven rows below it with air between, and a
        // second source in a far cell of the bottom row; createdFluidPos is filled only after two
        // mining intervals, to show that section results are checked again.
        BlockPos firstFluidPos = new BlockPos(area.minX(), top, area.minZ());
        BlockPos solidPos = new BlockPos(area.minX(), top - 7, area.minZ());
        level.setBlock(solidPos, Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        BlockPos secondFluidPos = new BlockPos(area.minX() + 17, top - 15, area.minZ() + 14);
        BlockPos createdFluidPos = new BlockPos(area.minX(), top - 15, area.minZ() + 15);
        level.setBlock(firstFluidPos, Blocks.LAVA.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        level.setBlock(secondFluidPos, Blocks.LAVA.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        miner.setRunning(true);

        // 59 ticks leave the miner one tick short of its sixty-tick interval, so the tank must
        // still be empty and the next tick is the first productive one; only that tick is timed.
        for (int tick = 0; tick < 59; tick++) {
            miner.tick();
        }
        check(miner.tanks.getAmountAsLong(0) == 0L, "Sparse seek retains the initial sixty-tick mining interval");
        long started = System.nanoTime();
        miner.tick();
        long elapsed = System.nanoTime() - started;
        check(miner.tanks.getAmountAsLong(0) == 1_000L, "Sparse seek collects exactly one source on the sixtieth tick");
        // The lava extraction costs 20,000,000 - 19,999,500 = 500 FE, and the 59 earlier ticks
        // cost nothing.
        check(miner.energy.getAmountAsLong() == 19_999_500L, "Sparse seek charges only the productive tick");
        // The same tick that took the lava must already have moved the cursor across the air to
        // the stone at top - 7.
        MiningCursor.Cell cell = MiningCursor.cell(area, miner.startY(), miner.cursor());
        check(cell.x() == solidPos.getX() && cell.y() == solidPos.getY() && cell.z() == solidPos.getZ(), "First extraction seeks across air to the next solid target in the same tick");
        // These counters describe the last tick only: at most four section checks, more than 1,000
        // but at most 32,768 scanned cells, and at most one new chunk visited.
        check(miner.lastSectionChecks() <= 4, "Section results are reused across repeated mixed-recovery visits, allowing extraction invalidation");
        check(miner.lastScanSteps() > 1_000 && miner.lastScanSteps() <= 32_768, "Sparse-fluid seek exercises many cells within the scan limit");
        check(miner.lastTargetChunkVisits() <= 1, "Sparse-fluid seeking respects the new-chunk request budget");

        // One full interval later the stone is mined into cobblestone in output slot 6 and the
        // cursor has moved on to the second lava source.
        for (int tick = 0; tick < 60; tick++) {
            miner.tick();
        }
        cell = MiningCursor.cell(area, miner.startY(), miner.cursor());
        check(level.getBlockState(solidPos).isAir()
                && miner.getItem(6).is(Items.COBBLESTONE)
                && cell.x() == secondFluidPos.getX() && cell.y() == secondFluidPos.getY() && cell.z() == secondFluidPos.getZ(),
                "Mixed recovery mines the intervening stone and seeks to the next source without changing cadence");

        // Lava appears in a cell the cursor has not reached; after the next interval the second
        // source is taken (tank 2,000) and the cursor must already stand on this new source.
        level.setBlock(createdFluidPos, Blocks.LAVA.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        for (int tick = 0; tick < 60; tick++) {
            miner.tick();
        }
        cell = MiningCursor.cell(area, miner.startY(), miner.cursor());
        check(miner.tanks.getAmountAsLong(0) == 2_000L
                && cell.x() == createdFluidPos.getX() && cell.y() == createdFluidPos.getY() && cell.z() == createdFluidPos.getZ(),
                "Next-tick section revalidation discovers a newly added fluid ahead of the cursor");
        // One more interval takes the new source, for a tank total of 3,000, and leaves its cell
        // as air.
        for (int tick = 0; tick < 60; tick++) {
            miner.tick();
        }
        check(miner.tanks.getAmountAsLong(0) == 3_000L && level.getBlockState(createdFluidPos).isAir(), "Newly discovered source mines at the normal sixty-tick cadence");
        // Four productive extractions, three lava and one stone, cost 2,000 FE in total, which
        // matches 500 FE each as on the first.
        check(miner.energy.getAmountAsLong() == 20_000_000L - 2_000L, "Three fluid extractions and one solid extraction retain exact FE accounting");
        miner.setRunning(false);
        // Only the single timed sixtieth tick is reported.
        if (benchmark) {
            report("mixed_recovery_air_seek", new long[] { elapsed });
        }
    }

    private static void excludedSolids(GameTestHelper helper, int top, boolean benchmark) {
        ServerLevel level = helper.getLevel();
        // Radius 8 with no recovery upgrade; the area gets one section of stone, and the filter in
        // slot 2 names only diamond ore, so the checks expect every stone cell to be skipped.
        MinerBlockEntity miner = miner(helper, location(helper, 14_336, top + 1), 8);
        ChunkArea area = miner.area();
        slab(helper, area, top);
        ItemStack filter = ValdaVik.FILTER.get().getDefaultInstance();
        new FilterRules(List.of(new FilterRules.Rule(FilterRules.Kind.ITEM, "minecraft:diamond_ore", "", false))).save(filter);
        miner.setItem(2, filter);
        // The miner's state is saved once and set to a running start at cursor 0 on the top row.
        // Each sample reloads this tag, so every timed tick starts from the same cursor, energy
        // and empty output.
        CompoundTag saved = miner.saveWithoutMetadata(level.registryAccess());
        saved.putInt("cursor", 0);
        saved.putInt("start_y", top);
        saved.putInt("status", 1);
        saved.putBoolean("running", true);
        saved.putBoolean("scan_fluid_mode", false);
        saved.putInt("speed_remainder", 0);
        saved.putInt("speed_remainder_scale", 60);

        // Five samples only when benchmarking; one is enough for the functional checks.
        int samples = benchmark ? 5 : 1;
        long[] timings = new long[samples];
        for (int sample = 0; sample < samples; sample++) {
            miner.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), saved));
            long started = System.nanoTime();
            miner.tick();
            timings[sample] = System.nanoTime() - started;
            // With nothing minable, one tick scans exactly 32,768 cells and the cursor advances by
            // the same count, so the scan stops at its cap rather than early.
            check(miner.lastScanSteps() == 32_768 && miner.cursor() == 32_768,
                    "Excluded dense blocks advance exactly the bounded cell budget without stalling");
            // Results are reused within a tick: at most eight section checks for the repeated
            // stone sections, and a single filter evaluation because every cell has the same block
            // state.
            check(miner.lastSectionChecks() <= 8, "Eight repeated stone sections are each checked at most once per tick");
            check(miner.lastFilterChecks() == 1, "One repeated block state evaluates its filter only once per tick");
            check(miner.running() && miner.status() == 1, "Bounded seeking remains enabled for the next tick");
            // Energy stays at 20,000,000 and slot 6 stays empty because excluded cells are
            // skipped, not mined.
            check(miner.energy.getAmountAsLong() == 20_000_000L && miner.getItem(6).isEmpty(), "Excluded solids consume no power and produce no drops");
            // Opposite corners of the slab, the first on the top row and the last 15 rows down,
            // must still be stone.
            BlockPos first = new BlockPos(area.minX(), top, area.minZ());
            BlockPos last = new BlockPos(area.maxX(), top - 15, area.maxZ());
            check(level.getBlockState(first).is(Blocks.STONE) && level.getBlockState(last).is(Blocks.STONE), "Filtered-out blocks remain intact");
        }
        miner.setRunning(false);
        if (benchmark) {
            report("filter_excluded_dense", timings);
        }
    }

    private static void goldThroughput(GameTestHelper helper, int top) {
        ServerLevel level = helper.getLevel();
        // Placed directly rather than through miner, so the area is the entity's default and
        // energy is set only after the glass is in place.
        BlockPos pos = location(helper, 16_384, top + 1);
        level.setBlock(pos, ValdaVik.MINER.get().defaultBlockState().setValue(MinerBlock.FACING, Direction.NORTH), Block.UPDATE_ALL);
        MinerBlockEntity miner = (MinerBlockEntity) level.getBlockEntity(pos);
        ChunkArea area = miner.area();
        miner.setItem(0, new ItemStack(ValdaVik.SPEED_GOLD.get(), 8));
        // expected is the per-tick block count UpgradeTuning.budget gives for eight gold upgrades;
        // the loop fills cells 0 through expected, one more than that budget, so the extra glass
        // marks where the tick must stop.
        int expected = UpgradeTuning.budget(8, 0, 2).blocks();
        for (int i = 0; i <= expected; i++) {
            MiningCursor.Cell cell = MiningCursor.cell(area, top, i);
            level.setBlock(new BlockPos(cell.x(), cell.y(), cell.z()), Blocks.GLASS.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
        miner.energy.set(20_000_000);
        miner.setRunning(true);
        miner.tick();
        // One tick must mine exactly expected cells, leaving the cursor on the index of the extra
        // glass.
        check(miner.cursor() == expected, "Eight gold speed upgrades retain their actual dense-block extraction rate");
        for (int i = 0; i < expected; i++) {
            MiningCursor.Cell cell = MiningCursor.cell(area, top, i);
            check(level.getBlockState(new BlockPos(cell.x(), cell.y(), cell.z())).isAir(), "Each budgeted block is extracted");
        }
        MiningCursor.Cell next = MiningCursor.cell(area, top, expected);
        check(level.getBlockState(new BlockPos(next.x(), next.y(), next.z())).is(Blocks.GLASS), "Next block waits for the next tick");
        // The charge for that tick must equal UpgradeTuning.powerDraw for the same eight gold
        // upgrades.
        check(miner.energy.getAmountAsLong() == 20_000_000 - UpgradeTuning.powerDraw(8, 2, 0, 0), "Gold throughput retains the original productive-tick FE charge");
        miner.setRunning(false);
    }
}
