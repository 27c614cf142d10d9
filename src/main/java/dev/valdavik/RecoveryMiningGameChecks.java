/*
 * Game test for the miner that places three machines, drives each through scripted ticks, and then
 * asserts on the world blocks, tanks, inventory and energy. machine places and powers each miner,
 * and run calls tick() directly a fixed number of times instead of waiting on the world clock. The
 * first machine combines recovery, filter and void modules over stone, dirt and lava. The second
 * mines stone, a water source and flowing water with no modules. The third reloads a save tag
 * edited to carry fluid-only fields and checks what survives and what one tick then does.
 */
package dev.valdavik;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.TagValueInput;
import net.neoforged.neoforge.transfer.fluid.FluidResource;

public final class RecoveryMiningGameChecks {
    /**
     * Throws AssertionError carrying the message when value is false, so each message states the
     * behaviour its assertion expects.
     */
    private static void check(boolean value, String message) { if (!value) throw new AssertionError(message); }

    /**
     * Places a north-facing miner at the test-relative column (offset, 0, offset) but at absolute
     * height y, and seeds it with 90,000 FE so energy use can be read as a difference afterwards.
     */
    private static MinerBlockEntity machine(GameTestHelper helper, int offset, int y) {
        var level = helper.getLevel();
        var pos = helper.absolutePos(new BlockPos(offset, 0, offset)).atY(y);
        level.setBlock(pos, ValdaVik.MINER.get().defaultBlockState().setValue(MinerBlock.FACING, Direction.NORTH), Block.UPDATE_ALL);
        // The cast relies on setting the miner block having created a MinerBlockEntity at pos.
        var miner = (MinerBlockEntity) level.getBlockEntity(pos);
        miner.energy.set(90_000);
        return miner;
    }

    public static void run(GameTestHelper helper) {
        var level = helper.getLevel();
        int y = level.getMaxY() - 10;
        var mixed = machine(helper, 18432, y);
        ChunkArea area = mixed.area();
        // Test blocks sit at the minimum corner of the machine's own area: stone at y, dirt one
        // block east, lava one block below the stone.
        var solid = new BlockPos(area.minX(), y, area.minZ());
        var excluded = solid.east();
        var fluid = solid.below();
        level.setBlock(solid, Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        level.setBlock(excluded, Blocks.DIRT.defaultBlockState(), Block.UPDATE_CLIENTS);
        level.setBlock(fluid, Blocks.LAVA.defaultBlockState(), Block.UPDATE_CLIENTS);
        var filter = new ItemStack(ValdaVik.FILTER.get());
        // The filter and void modules each get one saved rule. The checks below expect the stone
        // to be mined and its drop voided, while the dirt stays.
        new FilterRules(List.of(new FilterRules.Rule(FilterRules.Kind.ITEM, "minecraft:stone", "", false))).save(filter);
        var voider = new ItemStack(ValdaVik.VOID.get());
        new FilterRules(List.of(new FilterRules.Rule(FilterRules.Kind.MOD, "minecraft", "", false))).save(voider);
        mixed.setItem(0, new ItemStack(ValdaVik.RECOVERY.get()));
        mixed.setItem(2, filter);
        mixed.setItem(5, voider);
        // Slots 6 through 41 (36 slots) are filled with full amethyst stacks, so no output room
        // remains for any drop.
        for (int i = 6; i < 42; i++) mixed.setItem(i, new ItemStack(Items.AMETHYST_SHARD, 64));
        mixed.setRunning(true);
        for (int i = 0; i < 120; i++) mixed.tick();
        mixed.setRunning(false);
        check(level.getBlockState(solid).isAir() && level.getBlockState(excluded).is(Blocks.DIRT),
                "Solid filter and void rules remain independent during additive recovery");
        check(level.getBlockState(fluid).isAir() && mixed.tanks.getAmountAsLong(0) == 1000L,
                "Solid-only filters and void rules do not prevent liquid recovery");
        // 90,000 − 89,000 = 1,000 FE over 120 ticks, which the message reads as two productive
        // operations: one voided block and one recovered liquid.
        check(mixed.energy.getAmountAsLong() == 89_000L,
                "Mixed voided block and recovered liquid use two normal productive ticks");
        for (int i = 6; i < 42; i++) {
            check(mixed.getItem(i).is(Items.AMETHYST_SHARD) && mixed.getItem(i).getCount() == 64,
                    "Voided drops need no output capacity and leave existing inventory unchanged");
        }

        var ordinary = machine(helper, 18688, y);
        ChunkArea normalArea = ordinary.area();
        var top = new BlockPos(normalArea.minX(), y, normalArea.minZ());
        var source = top.below();
        var flow = source.east();
        level.setBlock(top, Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        level.setBlock(source, Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS);
        // LEVEL 1 makes this a flowing water block rather than a source, covering removal of both
        // kinds.
        level.setBlock(flow, Blocks.WATER.defaultBlockState().setValue(LiquidBlock.LEVEL, 1), Block.UPDATE_CLIENTS);
        ordinary.setRunning(true);
        for (int i = 0; i < 180; i++) ordinary.tick();
        ordinary.setRunning(false);
        check(level.getBlockState(top).isAir() && level.getBlockState(source).isAir() && level.getBlockState(flow).isAir(),
                "Without recovery the miner still removes solids, fluid sources and flowing fluid without waiting");
        // Stone is expected to drop cobblestone into the first output slot, 6, while the tanks
        // stay locked and empty.
        check(ordinary.unlockedTanks() == 0 && ordinary.tanks.getAmountAsLong(0) == 0L && ordinary.getItem(6).is(Items.COBBLESTONE),
                "Ordinary mining retains solid loot and never stores fluid");
        // 90,000 − 88,500 = 1,500 FE across 180 ticks, which is three charges of 500, one for each
        // sixty-tick operation.
        check(ordinary.energy.getAmountAsLong() == 88_500L,
                "Fluid deletion retains the existing sixty-tick operation cadence and FE charge");

        var legacy = machine(helper, 18944, y);
        ChunkArea legacyArea = legacy.area();
        // The stone is placed three blocks above y, the height the edited save will report as its
        // start.
        var high = new BlockPos(legacyArea.minX(), y + 3, legacyArea.minZ());
        level.setBlock(high, Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        legacy.setItem(0, new ItemStack(ValdaVik.RECOVERY.get()));
        legacy.setItem(6, new ItemStack(Items.DIAMOND, 3));
        legacy.tanks.set(0, FluidResource.of(Fluids.WATER), 1_000);
        // The real state is saved first so the items, tank contents and energy survive. The fields
        // of a fluid-only save are then overwritten on top of it.
        var saved = legacy.saveWithoutMetadata(level.registryAccess());
        saved.putInt("mining_revision", 1);
        saved.putInt("cursor", 2560);
        saved.putInt("start_y", y);
        saved.putBoolean("running", true);
        saved.putInt("status", 1);
        saved.putBoolean("scan_fluid_mode", true);
        // ProblemReporter.DISCARDING drops any problems reported while loading instead of
        // surfacing them.
        legacy.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), saved));
        // The saved cursor of 2560 must come back as 0, while the running flag set in the tag
        // stays true.
        check(legacy.cursor() == 0 && legacy.running(), "Old fluid-only cursors reset while preserving the enabled state");
        check(legacy.getItem(6).getCount() == 3 && legacy.tanks.getAmountAsLong(0) == 1_000L && legacy.energy.getAmountAsLong() == 90_000L,
                "Fluid-only migration preserves items, tanks and FE");
        // After a single tick the start height must have moved from the saved y up to y + 3, and
        // the stone there must still be unmined.
        legacy.tick();
        check(legacy.startY() == high.getY() && level.getBlockState(high).is(Blocks.STONE),
                "Migrated machine rescans solids above its former fluid-only cursor");
        legacy.setRunning(false);
        System.out.println("RECOVERY MINING CHECK PASSED: independent block filtering/voiding with fluid recovery, full item output safety, ordinary fluid deletion and lossless fluid-only save rescan.");
    }
}
