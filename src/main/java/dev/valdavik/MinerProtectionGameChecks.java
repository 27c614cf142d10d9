/*
 * Game-test check that a running miner stops when its next target is protected, leaving target,
 * cursor, energy, first tank and output slots unchanged. run calls denied four times, covering a
 * stone or water target denied either by a world border shrunk around the miner or by a listener
 * cancelling BreakBlockEvent. Each case ticks once under protection and removes the protection in
 * a finally block so later cases start clean. It then ticks again and checks that normal
 * extraction follows.
 */
package dev.valdavik;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

public final class MinerProtectionGameChecks {
    private static void check(boolean value, String message) { if (!value) throw new AssertionError(message); }

    /**
     * Places a north-facing miner ten blocks below the world's maximum Y, with the target at its
     * area's minimum corner. Slot 0 gets a speed upgrade, slot 1 gets a recovery or
     * dirt-replacement upgrade, and the miner gets 90000 FE.
     */
    private static void denied(GameTestHelper helper, int offset, boolean fluid, boolean borderDenied) {
        ServerLevel level = helper.getLevel();
        BlockPos origin = new BlockPos(offset, level.getMaxY() - 10, offset);
        BlockPos minerPos = helper.absolutePos(new BlockPos(offset, 0, offset)).atY(origin.getY());
        level.setBlock(minerPos, ValdaVik.MINER.get().defaultBlockState().setValue(MinerBlock.FACING, Direction.NORTH), Block.UPDATE_ALL);
        MinerBlockEntity miner = (MinerBlockEntity) level.getBlockEntity(minerPos);
        ChunkArea area = miner.area();
        BlockPos target = new BlockPos(area.minX(), origin.getY(), area.minZ());
        BlockState original = fluid ? Blocks.WATER.defaultBlockState() : Blocks.STONE.defaultBlockState();
        // UPDATE_CLIENTS sends the change to clients without the neighbour updates that UPDATE_ALL
        // adds.
        level.setBlock(target, original, Block.UPDATE_CLIENTS);
        miner.setItem(0, new ItemStack(ValdaVik.SPEED_IRON.get()));
        miner.setItem(1,
                new ItemStack(fluid ? ValdaVik.RECOVERY.get() : ValdaVik.DIRT_REPLACEMENT.get()));
        miner.energy.set(90_000);

        // Border centre and size are saved here so the finally block can restore them.
        var border = level.getWorldBorder();
        double centerX = border.getCenterX();
        double centerZ = border.getCenterZ();
        double size = border.getSize();
        java.util.function.Consumer<BreakBlockEvent> listener = event -> {
            if (event.getLevel() == level && event.getPos().equals(target)) event.setCanceled(true);
        };
        try {
            if (borderDenied) {
                // Denial comes from Minecraft's own per-player border test rather than the
                // NeoForge block-break event.
                border.setCenter(minerPos.getX() + 0.5, minerPos.getZ() + 0.5);
                border.setSize(1.0);
                check(!level.mayInteract(FakePlayerFactory.getMinecraft(level), target),
                        "Fixture exercises the native world-border interaction denial");
            } else NeoForge.EVENT_BUS.addListener(listener);
            miner.setRunning(true);
            int cursor = miner.cursor();
            miner.tick();
            check(!miner.running() && miner.status() == 6,
                    "Denied solid/fluid extraction stops with protected status");
            check(miner.cursor() == cursor && level.getBlockState(target).equals(original),
                    "Protection preserves the target and cursor before removal or dirt replacement");
            check(miner.energy.getAmountAsLong() == 90_000
                            && miner.tanks.getAmountAsLong(0) == 0,
                    "Protection consumes neither FE nor tank capacity");
            // Every slot from 6 to 41 must stay empty; slot 6 is where the resumed run later puts
            // its cobblestone.
            for (int i = 6; i < 42; i++) {
                check(miner.getItem(i).isEmpty(), "Protection creates no item drops");
            }
        } finally {
            miner.setRunning(false);
            if (borderDenied) {
                border.setCenter(centerX, centerZ);
                border.setSize(size);
            } else NeoForge.EVENT_BUS.unregister(listener);
        }

        // With protection gone, one tick must do the real extraction. Water leaves air and puts
        // 1000 units in tank 0, stone becomes dirt with cobblestone in slot 6, and energy drops by
        // exactly powerDraw(1, 1, 0, 0).
        miner.setRunning(true);
        miner.tick();
        miner.setRunning(false);
        check(fluid ? level.getBlockState(target).isAir() : level.getBlockState(target).is(Blocks.DIRT),
                "Cleared protection permits the original extraction");
        check(fluid ? miner.tanks.getAmountAsLong(0) == 1000 : miner.getItem(6).is(Items.COBBLESTONE),
                "Cleared protection produces the expected fluid or solid output");
        check(miner.energy.getAmountAsLong() == 90_000 - UpgradeTuning.powerDraw(1, 1, 0, 0),
                "Resumed extraction charges one normal productive tick");
    }

    /**
     * Each case uses its own offset, so each miner and its area sit at a different spot.
     */
    public static void run(GameTestHelper helper) {
        denied(helper, 45056, false, true);
        denied(helper, 45312, true, true);
        denied(helper, 45568, false, false);
        denied(helper, 45824, true, false);
        System.out.println("MINER PROTECTION CHECK PASSED: native world-border and claim-event denial preserve solid/fluid targets, cursor, items, tanks and FE, with successful resume after protection is removed.");
    }
}
