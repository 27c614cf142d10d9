/*
 * Checks that the held-item placement prediction agrees with real block-item placement. A fake
 * player is used for every combination of machine kind, hand and horizontal facing, at coordinates
 * that sit on signed chunk edges. For each case the player is posed behind a stone support. The
 * test resolves the survey and compares it with an independently computed placement state, then
 * places the item for real and compares the resulting block entity's area. It finally confirms
 * that clicking the placed machine suppresses the preview. The world blocks and the player's
 * hands, position, rotation and shift state are restored in finally blocks, even when a check
 * fails.
 */
package dev.valdavik;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

/** Real NeoForge item placement checks for every facing while a machine item is held. */
public final class PlacementSurveyGameChecks {
    private PlacementSurveyGameChecks() {}

    /**
     * Throws AssertionError directly, so failures are reported whether or not the JVM has
     * assertions enabled.
     */
    private static void check(boolean ok, String message) {
        if (!ok) throw new AssertionError(message);
    }

    /**
     * Any failed check propagates out as an AssertionError; the pass message is printed only after
     * all sixteen cases (two kinds × two hands × four facings) succeed.
     */
    public static void run(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        FakePlayer player = FakePlayerFactory.getMinecraft(level);
        // The fake player's current state is captured here and put back in the outer finally, so
        // the checks leave it as they found it.
        ItemStack main = player.getMainHandItem().copy();
        ItemStack off = player.getOffhandItem().copy();
        Vec3 previous = player.position();
        float yaw = player.getYRot();
        float pitch = player.getXRot();
        boolean shifted = player.isShiftKeyDown();

        // Index i pairs each facing with the yaw that faces it in Minecraft's convention: 180 is
        // north, -90 east, 0 south and 90 west.
        Direction[] facing = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};
        float[] angles = {180F, -90F, 0F, 90F};
        // The x coordinate uses coordinates[i] and z uses coordinates[3 - i], giving the pairs
        // (-131073, 31), (-16, 0), (0, -16) and (31, -131073). Each value is either the first or
        // the last block of its 16-block chunk, on both sides of zero.
        int[] coordinates = {-131_073, -16, 0, 31};
        try {
            // Shift must be off: a sneaking click on an existing machine still produces a preview,
            // which would break the final check in each case.
            player.setShiftKeyDown(false);
            for (String kind : new String[] {"miner", "harvester"}) for (InteractionHand hand : InteractionHand.values()) {
                for (int i = 0; i < 4; i++) {
                    // The height sits 100 blocks below the build limit, inside the range that
                    // resolve accepts.
                    BlockPos pos = new BlockPos(coordinates[i], level.getMaxY() - 100, coordinates[3 - i]);
                    BlockPos support = pos.below();
                    level.setBlock(support, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
                    try {
                        // Both hands are emptied before the machine goes into the tested hand.
                        // This leaves the other hand empty for the check that expects no survey
                        // from it.
                        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                        player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
                        ItemStack stack = (kind.equals("miner") ? ValdaVik.MINER_ITEM.get() : ValdaVik.HARVESTER_ITEM.get()).getDefaultInstance();
                        player.setItemInHand(hand, stack);
                        player.setYRot(angles[i]);
                        player.setXRot(0F);
                        // Stand three blocks behind the target, looking along the tested facing.
                        player.setPos(pos.getX() + 0.5 - facing[i].getStepX() * 3, pos.getY(), pos.getZ() + 0.5 - facing[i].getStepZ() * 3);
                        // The hit lands on the top face of the stone support. Stone is not
                        // replaceable, so the placement context moves one block up and targets pos
                        // itself.
                        BlockHitResult hit = new BlockHitResult(Vec3.atBottomCenterOf(pos), Direction.UP, support, false);
                        PlacementSurvey survey = PlacementSurvey.resolve(kind, player, hand, hit);
                        check(survey != null && survey.machine().equals(pos), "Held survey predicts the exact placement position for " + kind + "/" + hand + "/" + facing[i]);

                        // The expected state is computed separately from resolve, through the
                        // block's own getStateForPlacement, so the facing comparison checks
                        // resolve against the game rather than against itself.
                        BlockPlaceContext context = new BlockPlaceContext(player, hand, stack, hit);
                        BlockState expected = ((net.minecraft.world.item.BlockItem) stack.getItem()).getBlock().getStateForPlacement(context);
                        check(expected != null && survey.facing() == expected.getValue(kind.equals("miner") ? MinerBlock.FACING : HarvesterBlock.FACING),
                                "Held facing follows the real block placement state");
                        check(PlacementSurvey.resolve(kind, player, hand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND, hit) == null,
                                "An empty hand never creates a survey");
                        check(PlacementSurvey.resolve(kind, player, hand, null) == null, "A missing placement surface never invents an area");
                        // Placement must come after the resolve calls. Once the machine occupies
                        // pos, the same hit would no longer be placeable and resolve would return
                        // null.
                        InteractionResult result = ((net.minecraft.world.item.BlockItem) stack.getItem()).place(context);
                        check(result.consumesAction(), "Real machine item placement succeeds");

                        // The cast depends on the kind: a miner item must have produced a
                        // MinerBlockEntity, and a harvester item a HarvesterBlockEntity.
                        ChunkArea actual = kind.equals("miner") ? ((MinerBlockEntity) level.getBlockEntity(pos)).area() : ((HarvesterBlockEntity) level.getBlockEntity(pos)).area();
                        if (kind.equals("miner")) {
                            check(actual.equals(survey.area()), "Held miner area matches the newly placed machine");
                        } else {
                            // Masking with ~15 rounds down to a multiple of 16 even for negative
                            // values. For example, -131073 becomes -131088, giving the chunk
                            // -131088..-131073, and -16 stays -16, giving -16..-1.
                            int x = pos.getX() & ~15, z = pos.getZ() & ~15;
                            check(survey.area().equals(new ChunkArea(x, z, x + 15, z + 15)), "Held harvester marks the full containing chunk at signed boundaries");
                            // The harvester preview covers the whole chunk, but the placed block
                            // entity must still start from initialArea(pos). Showing the survey
                            // does not widen what the machine farms.
                            check(actual.equals(HarvesterBlockEntity.initialArea(pos)), "A full-chunk placement survey does not expand the real farming area");
                        }

                        // While hovering the just-placed machine, a normal click opens it and
                        // hides the now-redundant placement preview.
                        player.setItemInHand(hand, (kind.equals("miner") ? ValdaVik.MINER_ITEM.get() : ValdaVik.HARVESTER_ITEM.get()).getDefaultInstance());
                        // The click now targets the machine block itself, on the face toward the
                        // player. With shift off, resolve must return null so the use click
                        // reaches the machine's menu.
                        BlockHitResult placedHit = new BlockHitResult(Vec3.atCenterOf(pos), facing[i].getOpposite(), pos, false);
                        check(PlacementSurvey.resolve(kind, player, hand, placedHit) == null,
                                "A normal click on the placed machine hides the temporary survey and opens its menu");
                    } finally {
                        // Remove the placed machine and its support again.
                        if (level.getBlockEntity(pos) instanceof Container container) container.clearContent();
                        // Any container contents are cleared before the block is removed, and the
                        // support goes last, so each case starts from empty air.
                        level.removeBlock(pos, false);
                        level.removeBlock(support, false);
                    }
                }
            }
        } finally {
            // The saved hand items, position, rotation and shift state are restored here whether
            // the loops finish or a check throws.
            player.setItemInHand(InteractionHand.MAIN_HAND, main);
            player.setItemInHand(InteractionHand.OFF_HAND, off);
            player.setPos(previous);
            player.setYRot(yaw);
            player.setXRot(pitch);
            player.setShiftKeyDown(shifted);
        }
        // This message is reached only when no check threw during any of the loops.
        System.out.println("HELD PLACEMENT CHECK PASSED: miner working area and full-chunk harvester placement, unchanged farming area, both hands, all four facings, signed chunk boundaries, missing targets and temporary-preview removal.");
    }
}
