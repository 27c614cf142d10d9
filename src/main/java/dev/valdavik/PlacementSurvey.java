package dev.valdavik;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/** Predicts a machine's exact placement state without creating a block entity. */
public record PlacementSurvey(String kind, BlockPos machine, Direction facing, ChunkArea area) {
    /**
     * Returns null whenever any check fails, so null means "no preview" rather than an error.
     */
    public static PlacementSurvey resolve(String kind, Player player, InteractionHand hand, BlockHitResult hit) {
        if (player == null || player.isSpectator() || hit == null || hit.getType() != HitResult.Type.BLOCK) return null;
        ItemStack stack = player.getItemInHand(hand);
        if (!(stack.getItem() instanceof BlockItem item)) return null;
        // Only "miner" and "harvester" are known; any other kind yields null.
        BaseEntityBlock selected = switch (kind) {
            case "miner" -> ValdaVik.MINER.get();
            case "harvester" -> ValdaVik.HARVESTER.get();
            default -> null;
        };
        if (selected == null || item.getBlock() != selected) return null;

        Level level = player.level();
        // A normal use click on the existing machine must reach its menu.
        // While sneaking, the held machine item instead previews its placement.
        if (level.getBlockState(hit.getBlockPos()).is(selected) && !player.isSecondaryUseActive()) return null;

        // Builds the same context real placement uses, so replaceable blocks and the clicked face
        // shift the position exactly as placing would.
        BlockPlaceContext context = new BlockPlaceContext(player, hand, stack, hit);
        BlockPos pos = context.getClickedPos();
        // Rejects positions outside the build height or in chunks that are not loaded.
        if (!context.canPlace() || pos.getY() < level.getMinY() || pos.getY() > level.getMaxY() || !level.hasChunkAt(pos)) return null;
        BlockState state = selected.getStateForPlacement(context);
        if (state == null) return null;
        // The facing property depends on the kind, so the state must come from that kind's block.
        Direction facing = state.getValue(kind.equals("miner") ? MinerBlock.FACING : HarvesterBlock.FACING);
        // Miners survey the chunk in front of them; harvesters mark their whole containing chunk.
        ChunkArea area = kind.equals("miner") ? ChunkArea.inFront(pos.getX(), pos.getZ(), facing.getStepX(), facing.getStepZ(), 1, 1) : ChunkArea.containingChunk(pos.getX(), pos.getZ());
        // immutable() ensures the record never holds a mutable position.
        return new PlacementSurvey(kind, pos.immutable(), facing, area);
    }
}
