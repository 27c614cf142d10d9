/*
 * A game test that checks how the mod's blocks are harvested and how the miner starts. For each of
 * nine blocks it asserts that a wooden pickaxe is the right tool and that hardness matches a fixed
 * or configured value. It also checks that the fluid tank's shape stays within one block space for
 * every horizontal facing. Last, it places a miner with stone, a chest and bedrock stacked in its
 * first column, and checks the start height and what is gone after 60 ticks.
 */
package dev.valdavik;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockHarvestGameChecks {
  private static void check(boolean condition, String failure) { if (!condition) throw new AssertionError(failure); }

  public static void run(GameTestHelper helper) {
    ServerLevel level = helper.getLevel(); ItemStack pickaxe = Items.WOODEN_PICKAXE.getDefaultInstance();
    for (Block block : new Block[]{ValdaVik.MINER.get(), ValdaVik.CHEST.get(), ValdaVik.FLUID_TANK.get(), ValdaVik.INTERDIMENSIONAL_CHEST.get(),
        ValdaVik.INTERDIMENSIONAL_TANK.get(), ValdaVik.PROCESSOR.get(), ValdaVik.MILL.get(), ValdaVik.HARVESTER.get(), ValdaVik.BUILDER.get()}) {
      BlockState state = block.defaultBlockState();
      // Both checks must pass: a block in the pickaxe tag that needs a higher tool tier would
      // still fail here.
      check(state.is(BlockTags.MINEABLE_WITH_PICKAXE) && pickaxe.isCorrectToolForDrops(state), "Wooden pickaxe can harvest every mod block");
      // Hardness is compared exactly: 2 for the miner, configured values for the mill, harvester
      // and builder, and 1.5 for the other five blocks.
      check(state.getDestroySpeed(level, BlockPos.ZERO) == (block == ValdaVik.MINER.get() ? 2F
          : block == ValdaVik.MILL.get() ? ModConfig.startup("blocks.millHardness")
          : block == ValdaVik.HARVESTER.get() ? ModConfig.startup("blocks.harvesterHardness")
          : block == ValdaVik.BUILDER.get() ? ModConfig.startup("blocks.builderHardness") : 1.5F),
          "Block hardness follows the configured machine value");
      // Vanilla returns 1 for a tool that does not suit the block, so any value above 1 shows the
      // pickaxe's own speed applies.
      check(pickaxe.getDestroySpeed(state) > 1F, "Wooden pickaxe receives its normal mining speed");
    }
    for (Direction facing : Direction.Plane.HORIZONTAL) {
      BlockState tank = ValdaVik.FLUID_TANK.get().defaultBlockState().setValue(TankBlock.FACING, facing);
      VoxelShape shape = tank.getShape(level, BlockPos.ZERO);
      AABB bounds = shape.bounds();
      // Height must be exactly one block, while X and Z may be narrower but must stay within the
      // block space.
      check(bounds.minY == 0 && bounds.maxY == 1 && bounds.minX >= 0 && bounds.maxX <= 1
          && bounds.minZ >= 0 && bounds.maxZ <= 1,
          "Native16 tank collision/selection stays inside its one-block model for every facing");
      // Rejects a full-cube collision, so the tank must keep a shape smaller than a whole block.
      check(!tank.isCollisionShapeFullBlock(level, BlockPos.ZERO),
          "Slim tank retains its stepped non-cube collision shape");
    }

    int y = level.getMaxY() - 8;
    BlockPos controller = helper.absolutePos(new BlockPos(6144, 0, 6144)).atY(y);
    level.setBlock(controller, ValdaVik.MINER.get().defaultBlockState().setValue(MinerBlock.FACING, Direction.NORTH), 3);
    MinerBlockEntity miner = (MinerBlockEntity) level.getBlockEntity(controller);
    ChunkArea area = miner.area();
    // The stone target is the area's minimum corner at controller height.
    BlockPos target = new BlockPos(area.minX(), y, area.minZ());
    level.setBlock(target, Blocks.STONE.defaultBlockState(), 2);
    // The chest two blocks up and the bedrock four blocks up are both higher than the stone, yet
    // startY must equal the stone's height. This means startup passes over them rather than
    // choosing them.
    level.setBlock(target.above(2), Blocks.CHEST.defaultBlockState(), 2);
    level.setBlock(target.above(4), Blocks.BEDROCK.defaultBlockState(), 2);
    miner.energy.set(90_000);
    miner.setRunning(true);
    check(miner.startY() == y, "Startup ignores taller container and bedrock instead of treating them as mining targets");
    // Sixty ticks is the span in which one block is expected to be mined.
    for (int clock = 0; clock < 60; clock++) miner.tick();
    miner.setRunning(false);
    check(level.getBlockState(target).isAir() && level.getBlockState(target.above(2)).is(Blocks.CHEST)
        && level.getBlockState(target.above(4)).is(Blocks.BEDROCK),
        "Valid target mines while skipped blocks remain intact");
    System.out.println("BLOCK HARVEST CHECK PASSED: all nine blocks accept wooden pickaxes, hardness is correct, startup ignores unmineable structures and targets the first mineable solid.");
  }
}
