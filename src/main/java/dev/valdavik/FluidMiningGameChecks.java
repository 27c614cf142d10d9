/*
 * Runs a scripted game test on one miner block entity in recovery mode and throws AssertionError
 * at the first failed expectation. It places the miner near the top of the level and builds water
 * sources, stone and a waterlogged slab in its area. It fills the tank to within one bucket of
 * full, then ticks the machine and checks blocks, tank amount, status code, cursor and energy
 * after each phase. The same machine is then saved and loaded, drained, stopped, starved of power
 * and resized. UpgradeTuning arithmetic is checked for every tier. Each phase relies on the state
 * left by the one before, so reordering steps changes the expected numbers.
 */
package dev.valdavik;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.TagValueInput;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

public final class FluidMiningGameChecks {
    /**
     * Failing by throwing AssertionError makes the game test framework report the message and stop
     * the whole chain at that point.
     */
    private static void check(boolean value, String message) {
        if (!value) {
            throw new AssertionError(message);
        }
    }

    /**
     * Sums the stack sizes of one item over slots 6 to 41, the 36 output slots that follow the six
     * upgrade slots, so drops split across several stacks still count once in total.
     */
    private static int outputCount(MinerBlockEntity miner, Item item) {
        int count = 0;
        for (int slot = 6; slot < 42; ++slot) {
            if (miner.getItem(slot).is(item)) {
                count += miner.getItem(slot).getCount();
            }
        }
        return count;
    }

    public static void run(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Ten below the level's top, so the blocks placed at y to y+3 can be the tallest in the
        // area; the start-height check below expects nothing higher there.
        int y = level.getMaxY() - 10;
        // The helper turns the relative (128, 0, 128) into world coordinates; atY then discards
        // the test structure's height.
        BlockPos pos = helper.absolutePos(new BlockPos(128, 0, 128)).atY(y);
        
        // Flag 3 is the usual neighbour update plus client sync.
        level.setBlock(pos, ValdaVik.MINER.get().defaultBlockState().setValue(MinerBlock.FACING, Direction.NORTH), 3);
        // The cast assumes the miner block creates a MinerBlockEntity at that position.
        MinerBlockEntity miner = (MinerBlockEntity)level.getBlockEntity(pos);

        ChunkArea area = miner.area();
        // Layout at the area's minimum corner: water at first and eight blocks east, stone at y+3,
        // the waterlogged slab at y+2 four blocks east, and unmined stone twelve blocks east on
        // the source row.
        BlockPos first = new BlockPos(area.minX(), y, area.minZ());
        BlockPos second = first.offset(8, 0, 0);
        BlockPos stone = first.above(3); // Solid block higher than both sources
        BlockPos logged = first.offset(4, 2, 0); // Waterlogged solid higher than the source blocks
        BlockPos laterSolid = first.offset(12, 0, 0); // Reached only after source mining
        level.setBlock(stone, Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(laterSolid, Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(logged, Blocks.OAK_SLAB.defaultBlockState()
            .setValue(BlockStateProperties.WATERLOGGED, true), 3);
        level.setBlock(first, Blocks.WATER.defaultBlockState(), 3);
        level.setBlock(second, Blocks.WATER.defaultBlockState(), 3);

        // Slot 0 is an upgrade slot; the recovery upgrade is the one that turns on fluid mode.
        miner.setItem(0, new ItemStack(ValdaVik.RECOVERY.get()));
        miner.energy.set(90_000);
        try (Transaction tx = Transaction.openRoot()) {
            // 31,000 mB leaves room for one 1,000 mB bucket; the pause once the tank reaches
            // 32,000 shows that this is its capacity.
            miner.tanks.insert(0, FluidResource.of(Fluids.WATER), 31_000, tx);
            tx.commit();
        }

        // The highest non-air block above both source blocks is stone; fluid targets remain ordinary.
        miner.setRunning(true);
        // Start height is the stone at y+3, above both the slab at y+2 and the water at y.
        check(miner.startY() == stone.getY(), "Recovery starts at the highest solid or fluid target");

        // Productive ticks mine the stone and the waterlogged slab normally without
        // adding a source bucket yet.
        for (int i = 0; i < 120; ++i) {
            // 120 ticks cover two sixty-tick productive intervals: the stone first, then the slab.
            miner.tick();
        }
        check(level.getBlockState(stone).isAir() && level.getBlockState(logged).isAir(),
            "Recovery mines solids and waterlogged blocks normally");
        // Still 31,000: removing the waterlogged slab must not be counted as collecting a source
        // bucket.
        check(miner.tanks.getAmountAsLong(0) == 31_000L,
            "Waterlogged block does not duplicate a source bucket");
        for (int i = 0; i < 60; ++i) {
            miner.tick();
        }
        // The third interval recovers the first source: 31,000 + 1,000 = 32,000, which fills the
        // tank.
        check(miner.tanks.getAmountAsLong(0) == 32_000L, "Collects source into tank after mining taller solids");

        // The full tank pauses before mining the held-still second source.
        miner.tick();
        // Status 7 is the full-tank pause; the machine stays in the running state so it can resume
        // by itself.
        check(miner.running() && miner.status() == 7,
            "Pauses when fluid will not fit");
        // Saved to prove that the save/load and the drain below both leave the waiting cursor
        // where it is.
        int cursor = miner.cursor();
        check(level.getBlockState(second).is(Blocks.WATER), "Full tank does not destroy the blocked source");
        check(level.getBlockState(laterSolid).is(Blocks.STONE),
            "Full tanks pause the mixed miner before later solid blocks");
        // Three productive ticks (stone, slab, first source) at 500 FE each: 90,000 - 1,500 =
        // 88,500. The pause tick must charge nothing.
        check(miner.energy.getAmountAsLong() == 88_500L,
            "Each productive block/fluid tick charges FE exactly once");

        // Pause state and cursor survive world persistence.
        CompoundTag saved = miner.saveWithoutMetadata(level.registryAccess());
        // A fresh entity gets the machine's own block state and a level before loading, so the
        // cursor, status and running flag come only from the saved tag.
        MinerBlockEntity restored = new MinerBlockEntity(pos, miner.getBlockState());
        restored.setLevel(level);
        restored.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), saved));
        check(restored.cursor() == cursor && restored.status() == 7 && restored.running(),
            "Pause cursor persists across save/load");

        // Draining resumes from the waiting source rather than restarting the area.
        try (Transaction tx = Transaction.openRoot()) {
            // Removing one bucket leaves 31,000 mB, exactly enough room for the waiting second
            // source.
            miner.tanks.extract(0, FluidResource.of(Fluids.WATER), 1_000, tx);
            tx.commit();
        }
        check(miner.cursor() == cursor, "Draining does not reset the waiting cursor");
        for (int i = 0; i < 60; ++i) {
            miner.tick();
        }
        // Back to 32,000 with the second source removed shows the resumed cursor picked up the
        // waiting source and lost no fluid.
        check(miner.tanks.getAmountAsLong(0) == 32_000L && !level.getBlockState(second).is(Blocks.WATER),
            "Resumed source is recovered without loss");

        // With the tank full again, the pause consumes no energy and does not move the cursor.
        int pausedCursor = miner.cursor();
        // Reference values for the full-tank pause that follows.
        long pausedEnergy = miner.energy.getAmountAsLong();
        for (int i = 0; i < 120; ++i) {
            miner.tick();
        }
        check(miner.cursor() == pausedCursor && miner.energy.getAmountAsLong() == pausedEnergy && miner.running(),
            "Full buffer waits without cursor movement or power draw");

        // A manual stop comes before the drain, so the free space must not restart the machine the
        // way it did after the earlier drain.
        miner.setRunning(false);
        try (Transaction tx = Transaction.openRoot()) {
            miner.tanks.extract(0, FluidResource.of(Fluids.WATER), 1_000, tx);
            tx.commit();
        }
        for (int i = 0; i < 120; ++i) {
            miner.tick();
        }
        check(!miner.running() && miner.cursor() == pausedCursor && miner.energy.getAmountAsLong() == pausedEnergy,
            "Manual Stop prevents automatic resume after drainage");
        // One cobblestone from the stone and one oak slab from the waterlogged slab; the later
        // stone has not been mined yet.
        check(outputCount(miner, Items.COBBLESTONE) == 1 && outputCount(miner, Items.OAK_SLAB) == 1,
            "Mixed recovery retains the ordinary solid and waterlogged-block drops");

        for (int tier = 0; tier < 5; ++tier) {
            int[] speeds = {2, 16, 128, 1024, 8192};
            int[] efficiencies = {100, 75, 50, 35, 20};
            // With eight upgrades per tier the per-tick block budget is 2, 16, 128, 1024, 8192 and
            // the energy per tick is 100, 75, 50, 35, 20.
            check(UpgradeTuning.budget(8, 0, tier).blocks() == speeds[tier], "Tier speed maximum");
            check(UpgradeTuning.energyPerTick(8, tier) == efficiencies[tier], "Tier efficiency maximum");
            for (int count = 1; count <= 8; ++count) {
                // Compares each count with the one below it, from 0 to 8, so every extra
                // efficiency upgrade must lower the cost strictly.
                check(UpgradeTuning.energyPerTick(count, tier) < UpgradeTuning.energyPerTick(count - 1, tier),
                    "Efficiency increments improve");
            }
            for (int count = 1; count <= 8; ++count) {
                check(UpgradeTuning.powerDraw(count, tier, 0, 0) > UpgradeTuning.powerDraw(count - 1, tier, 0, 0),
                    "Every speed upgrade increases power draw");
                // Passing 8 and 4 as the last two arguments must give a lower draw than passing
                // zeros for the same speed count.
                check(UpgradeTuning.powerDraw(count, tier, 8, 4) < UpgradeTuning.powerDraw(count, tier, 0, 0),
                    "Efficiency discounts speed-scaled draw");
            }
            for (int count = 1; count <= 8; ++count) {
                // Every starting remainder from 0 to 59 is tried, because the fractional carry can
                // be at any phase when upgrades change.
                for (int initial = 0; initial < 60; ++initial) {
                    int remainder = initial;
                    int total = 0;
                    for (int tick = 0; tick < 60; ++tick) {
                        UpgradeTuning.Budget budget = UpgradeTuning.budget(count, remainder, tier);
                        total += budget.blocks();
                        remainder = budget.remainder();
                    }
                    // Sixty calls with the remainder fed back must yield exactly 1 +
                    // speedUnits(tier) * count blocks and end on the starting remainder, so the
                    // carry neither gains nor loses work over a window.
                    check(total == 1 + UpgradeTuning.speedUnits(tier) * count && remainder == initial,
                        "Exact fractional throughput at every tier and stack size");
                }
            }
            if (tier > 0) {
                // For example at tier 1, one speed upgrade must give budget 2, the tier-0 value
                // for a stack of eight.
                check(UpgradeTuning.budget(1, 0, tier).blocks() == UpgradeTuning.budget(8, 0, tier - 1).blocks(),
                    "Crafted higher speed tier retains previous stack performance");
                check(UpgradeTuning.energyPerTick(1, tier) <= UpgradeTuning.energyPerTick(8, tier - 1),
                    "Crafted higher efficiency tier retains previous stack performance");
                check(UpgradeTuning.areaLimit(1, tier) >= UpgradeTuning.areaLimit(8, tier - 1),
                    "Crafted higher area tier retains previous stack footprint");
            }
        }

        // With maximum speed upgrades, energy one short of the draw must not mine or advance.
        miner.setRunning(false);
        // Eight netherite speed upgrades are tier 4, matching the powerDraw(8, 4, 0, 0) used
        // below.
        miner.setItem(4, new ItemStack(ValdaVik.SPEED_NETHERITE.get(), 8));
        try (Transaction tx = Transaction.openRoot()) {
            // Emptying the 32,000 mB tank means a full tank cannot be the reason mining does not
            // happen.
            miner.tanks.extract(0, FluidResource.of(Fluids.WATER), 32_000, tx);
            tx.commit();
        }
        level.setBlock(first, Blocks.WATER.defaultBlockState(), 3);
        miner.setItem(3, new ItemStack(ValdaVik.AREA.get(), 2));
        miner.configureArea(2, 1);
        miner.configureArea(1, 1);
        // One FE below the draw for a full tick.
        miner.energy.set(UpgradeTuning.powerDraw(8, 4, 0, 0) - 1);
        miner.setRunning(true);
        int powerCursor = miner.cursor();
        miner.tick();
        // Status 2 is the state this step expects for low power; the water must still be there and
        // the cursor unmoved.
        check(miner.status() == 2 && miner.cursor() == powerCursor
                && level.getBlockState(first).is(Blocks.WATER),
            "Insufficient power does not remove fluid or advance cursor");
        check(miner.energy.getAmountAsLong() == UpgradeTuning.powerDraw(8, 4, 0, 0) - 1,
            "Insufficient power is not charged");
        miner.setRunning(false);
        // Removing the speed upgrades keeps them out of the scan test that follows.
        miner.setItem(4, ItemStack.EMPTY);

        // Expanding to a 2x2 chunk area enters the multi-tick scanning state.
        miner.energy.set(90_000);
        miner.setItem(3, new ItemStack(ValdaVik.AREA.get(), 2));
        check(miner.configureArea(2, 2), "Configure incremental scan test");
        ChunkArea expanded = miner.area();
        // Water at the far corner of the expanded area, at y+1. The stone and slab are gone by
        // now, so this is the tallest target and lies in the last chunk the scan reaches.
        BlockPos highest = new BlockPos(expanded.maxX(), y + 1, expanded.maxZ());
        level.setBlock(highest, Blocks.WATER.defaultBlockState(), 3);
        miner.setRunning(true);
        // Status 8 is scanning; starting a four-chunk area enters it at once rather than scanning
        // the whole area in one call.
        check(miner.status() == 8, "Multi-chunk start enters scanning state");
        miner.tick();
        check(miner.status() == 8, "Scan remains bounded after second chunk");
        miner.tick();
        miner.tick();
        // After the start call and three ticks the scan has reached the final chunk and set the
        // start height to the water's y+1.
        check(miner.startY() == y + 1, "Incremental scan finds tallest block or fluid target in the final chunk");
        miner.setRunning(false);
        // Runs the next check set with the same helper and level after this miner has been
        // stopped.
        RecoveryMiningGameChecks.run(helper);
        System.out.println("FLUID MINING CHECK PASSED: "
            + "additive source recovery, ordinary solid/waterlogged drops, full-tank pause, save/load, cursor resume and unchanged upgrade tiers.");
    }
}
