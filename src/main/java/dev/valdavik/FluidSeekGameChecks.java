/*
 * Game test for recovery mode seeking through air, using one miner with a 2x1 chunk area. Lava
 * sources sit at the miner's height and 32 blocks lower, 16 blocks along X, with stone between
 * them. After each sixty-tick interval the checks expect the tank, the current layer, the output
 * slot and energy to show one productive action, with the air crossing happening in the same tick.
 * Lava added after a seek must still be found. The number of new chunks visited per target must
 * stay bounded.
 */
package dev.valdavik;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

public final class FluidSeekGameChecks {
    private static void check(boolean ok, String message) {
        if (!ok)
            throw new AssertionError(message);
    }

    public static void run(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Five below the level's top, so the first lava source is the highest target in the area.
        int y = level.getMaxY() - 5;
        BlockPos pos = helper.absolutePos(new BlockPos(8192, 0, 8192)).atY(y);
        level.setBlock(pos,
                ValdaVik.MINER.get().defaultBlockState().setValue(MinerBlock.FACING, Direction.NORTH), 3);
        MinerBlockEntity miner = (MinerBlockEntity) level.getBlockEntity(pos);
        miner.setItem(0, new ItemStack(ValdaVik.RECOVERY.get()));
        // Two area upgrades allow configureArea(2, 1).
        miner.setItem(1, new ItemStack(ValdaVik.AREA.get(), 2));
        miner.configureArea(2, 1);
        ChunkArea area = miner.area();
        BlockPos source = new BlockPos(area.minX(), y, area.minZ());
        // Sixteen blocks along X from the area's corner and 32 blocks down; the stone sits 16
        // blocks below the first source in the same column.
        BlockPos farSource = new BlockPos(area.minX() + 16, y - 32, area.minZ() + 2);
        BlockPos stone = new BlockPos(area.minX(), y - 16, area.minZ());
        // Flag 2 sends the change to clients without neighbour updates.
        level.setBlock(source, Blocks.LAVA.defaultBlockState(), 2);
        level.setBlock(farSource, Blocks.LAVA.defaultBlockState(), 2);
        level.setBlock(stone, Blocks.STONE.defaultBlockState(), 2);
        miner.energy.set(90_000);
        miner.setRunning(true);
        // The first source is recovered, then the same productive tick seeks
        // through the intervening air to solid stone.
        for (int i = 0; i < 60; ++i)
            miner.tick();
        // One bucket (1,000 mB) collected, and the layer already at the stone's height while the
        // stone is still standing: the seek through air happened in the same tick as the recovery.
        check(miner.tanks.getAmountAsLong(0) == 1_000L && miner.currentLayer() == stone.getY()
                && level.getBlockState(stone).is(Blocks.STONE),
                "After recovery, the same tick seeks through air to the next solid target");
        // Only the extraction is charged: 90,000 - 500 = 89,500.
        check(miner.energy.getAmountAsLong() == 89_500L, "Air seeking charges only productive extraction");

        // The solid target now advances at ordinary cadence; the next source is then
        // discovered inside the same productive interval.
        for (int i = 0; i < 60; ++i)
            miner.tick();
        // Slot 6 is the first output slot; after the stone is mined the layer jumps 16 more blocks
        // down to the far source's height.
        check(level.getBlockState(stone).isAir() && miner.getItem(6).is(Items.COBBLESTONE)
                && miner.currentLayer() == farSource.getY(),
                "Recovery mines the intervening solid at normal cadence and seeks to the next fluid");

        // A source added ahead after the seek proves negative facts are revalidated
        // even when the containing sections were loaded while tracking them.
        BlockPos added = new BlockPos(area.minX(), y - 32, area.minZ() + 3);
        // Added at the far source's height, after the seek already passed through these sections.
        level.setBlock(added, Blocks.LAVA.defaultBlockState(), 2);
        for (int i = 0; i < 60; ++i)
            miner.tick();
        // A second bucket by now, with the added lava still standing and the layer on its height,
        // shows the new source was seen instead of skipped.
        check(miner.tanks.getAmountAsLong(0) == 2_000L && miner.currentLayer() == added.getY()
                && level.getBlockState(added).is(Blocks.LAVA),
                "Loaded negative cache is revalidated and discovers newly added fluid ahead of the cursor");
        for (int i = 0; i < 60; ++i)
            miner.tick();
        // Four charged actions (first lava, stone, two more lava) at 500 FE: 90,000 - 2,000 =
        // 88,000, with 3,000 mB in total.
        check(miner.tanks.getAmountAsLong(0) == 3_000L && !level.getBlockState(added).is(Blocks.LAVA)
                && miner.energy.getAmountAsLong() == 88_000L,
                "Mixed solid/fluid targets retain their normal sixty-tick cadence and bucket accounting");
        check(miner.lastTargetChunkVisits() <= 1,
                "New chunk loads stay bounded");
        miner.setRunning(false);
        System.out.println("FLUID SEEK CHECK PASSED: "
            + "same-tick air seeking between solid/fluid targets, loaded-section cache invalidation, three exact lava buckets plus ordinary solid loot at normal cadence and bounded new chunk loads.");
    }

}
