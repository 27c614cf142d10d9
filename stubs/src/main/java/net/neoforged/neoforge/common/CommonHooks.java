// Stand-in for NeoForge 21.11 (the loader), written from the mod's calls.
package net.neoforged.neoforge.common;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

public final class CommonHooks {
    private CommonHooks() {}

    /**
     * Uses the held item on a block as a player would; a block placed by it fires EntityPlaceEvent,
     * and a cancelled placement is undone (block and stack count restored) with FAIL.
     */
    public static InteractionResult onPlaceItemIntoWorld(UseOnContext context) {
        ItemStack stack = context.getItemInHand();
        Level level = context.getLevel();
        Player player = context.getPlayer();
        BlockSnapshot snapshot = null;
        if (player != null && stack.getItem() instanceof BlockItem) {
            BlockPos target = new BlockPlaceContext(context).getClickedPos();
            snapshot = BlockSnapshot.create(level.dimension(), level, target);
        }
        int count = stack.getCount();
        InteractionResult result = stack.getItem().useOn(context);
        if (snapshot != null && result.consumesAction()
                && !level.getBlockState(snapshot.getPos()).equals(snapshot.getState())) {
            BlockState against = level.getBlockState(context.getClickedPos());
            if (NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(snapshot, against, player)).isCanceled()) {
                snapshot.restore();
                stack.setCount(count);
                return InteractionResult.FAIL;
            }
        }
        return result;
    }

    /** Asks the listeners whether the player may break the block; the returned event says if it was cancelled. */
    public static BreakBlockEvent fireBlockBreak(Level level, GameType gameType, ServerPlayer player, BlockPos pos, BlockState state) {
        return NeoForge.EVENT_BUS.post(new BreakBlockEvent(level, pos, state, player));
    }
}
