/*
 * A game test for the miner's empty-section shortcut, run in two stages. First it walks cursor
 * indices over nine chunk-aligned areas, asks MiningCursor how far it may jump from each index,
 * and asserts that every jump stays within the index total and inside one chunk column and one
 * 16-block vertical section. Then it places a real miner, puts stone in its first cell and diamond
 * ore forty blocks lower, and ticks the block entity by hand to check layer, timing and energy.
 * Any failed check throws and ends the test.
 */
package dev.valdavik;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class AirSkipGameChecks {
  /**
   * Throws AssertionError with the message, so run stops at the first broken expectation.
   */
  private static void check(boolean condition, String failure) { if (!condition) throw new AssertionError(failure); }

  public static void run(GameTestHelper helper) {
    // Walk nine area shapes spanning negative and positive coordinates in empty-section jumps.
    for (int widthChunks = 1; widthChunks <= 3; widthChunks++) {
      for (int depthChunks = 1; depthChunks <= 3; depthChunks++) {
        // The bounds are whole chunks that start in negative space. For example, widthChunks 2
        // gives x from -48 to -17, which is exactly chunks -3 and -2.
        ChunkArea area = new ChunkArea(-48, -32, -48 + widthChunks * 16 - 1, -32 + depthChunks * 16 - 1);
        // The same two heights, -17 and 33, go to every cursor call, so an index names the same
        // cell in total, cell and emptySectionSpan.
        int total = MiningCursor.total(area, -17, 33), index = 0;
        while (index < total) {
          MiningCursor.Cell first = MiningCursor.cell(area, 33, index);
          int span = MiningCursor.emptySectionSpan(area, 33, index, -17);
          // A span of zero would stop index from advancing, so the test requires a positive span.
          check(span > 0 && index + span <= total, "Empty-section jump remains within excavation bounds");
          for (int offset = 0; offset < span; offset++) {
            MiningCursor.Cell cell = MiningCursor.cell(area, 33, index + offset);
            // floorDiv is used because plain division truncates toward zero. With plain division,
            // x = -1 and x = 5 would both give 0 and look like one chunk, but floorDiv gives -1
            // and 0.
            check(Math.floorDiv(cell.x(), 16) == Math.floorDiv(first.x(), 16)
                && Math.floorDiv(cell.z(), 16) == Math.floorDiv(first.z(), 16)
                && Math.floorDiv(cell.y(), 16) == Math.floorDiv(first.y(), 16),
                "Shortcut never crosses into another chunk or section");
          }
          // Jumping by the checked span visits each index at most once and ends exactly at total.
          index += span;
        }
      }
    }

    ServerLevel level = helper.getLevel();
    int topY = level.getMaxY() - 5;
    BlockPos controller = helper.absolutePos(new BlockPos(7168, 0, 7168)).atY(topY);
    // Flag 3 notifies neighbours and clients; the miner's block entity is read straight
    // afterwards.
    level.setBlock(controller, ValdaVik.MINER.get().defaultBlockState().setValue(MinerBlock.FACING, Direction.NORTH), 3);
    MinerBlockEntity miner = (MinerBlockEntity) level.getBlockEntity(controller);
    ChunkArea area = miner.area();
    BlockPos firstBlock = new BlockPos(area.minX(), topY, area.minZ());
    // The ore sits eight blocks in from the area corner and forty layers below the first block,
    // with nothing placed in between.
    BlockPos target = new BlockPos(area.minX() + 8, topY - 40, area.minZ() + 8);
    level.setBlock(firstBlock, Blocks.STONE.defaultBlockState(), 2);
    level.setBlock(target, Blocks.DIAMOND_ORE.defaultBlockState(), 2);

    // Each mined block is expected to cost 500: 90,000 becomes 89,500 after the first block and
    // 89,000 after the second.
    miner.energy.set(90_000);
    miner.setRunning(true);
    for (int clock = 0; clock < 60; clock++) miner.tick();
    check(level.getBlockState(firstBlock).isAir() && miner.energy.getAmountAsLong() == 89_500,
        "First block retains the 60-tick baseline");

    // Tick 61 must move the layer straight down to the ore's Y without mining it or spending
    // energy.
    miner.tick();
    check(miner.currentLayer() == target.getY() && level.getBlockState(target).is(Blocks.DIAMOND_ORE)
        && miner.energy.getAmountAsLong() == 89_500,
        "One waiting tick skips forty air layers without mining or power use");
    check(miner.lastTargetChunkVisits() <= 1, "Fast scanning retains the target chunk limit");

    // Ticks 62 to 119 must leave the ore in place, so the 60-tick wait counts from the last mined
    // block, not from the skip; tick 120 mines it.
    for (int clock = 0; clock < 58; clock++) miner.tick();
    check(level.getBlockState(target).is(Blocks.DIAMOND_ORE),
        "Fast air skipping does not speed up the mining timer");
    miner.tick();
    check(level.getBlockState(target).isAir() && miner.energy.getAmountAsLong() == 89_000,
        "Second block mines on tick 120 with the usual cost");
    miner.setRunning(false);

    System.out.println("AIR SKIP CHECK PASSED: safe section spans across nine area shapes and negative coordinates, "
        + "forty-layer skip in one tick, unchanged 60-tick mining cadence and FE cost, bounded chunk visits.");
  }
}
