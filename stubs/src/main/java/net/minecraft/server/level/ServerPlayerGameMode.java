// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.CommonHooks;

/** The player's game mode and its block/item actions, in the game's order. */
public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameType = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    public GameType getGameModeForPlayer() { return gameType; }
    public boolean isCreative() { return gameType == GameType.CREATIVE; }
    public boolean isSurvival() { return gameType == GameType.SURVIVAL || gameType == GameType.ADVENTURE; }

    public boolean changeGameModeForPlayer(GameType type) {
        if (type == gameType) return false;
        gameType = type;
        Abilities a = player.getAbilities();
        a.instabuild = type == GameType.CREATIVE;
        a.invulnerable = a.mayfly = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        a.flying = type == GameType.SPECTATOR || type == GameType.CREATIVE && a.flying;
        a.mayBuild = type != GameType.ADVENTURE && type != GameType.SPECTATOR;
        player.onUpdateAbilities();
        return true;
    }

    /**
     * Right-click on a block: the block's useItemOn with the held stack, then (when it asks for it)
     * its useWithoutItem, unless sneaking with something in hand; then the item's useOn (a
     * BlockItem places its block).
     */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        BlockState state = level.getBlockState(pos);
        if (gameType == GameType.SPECTATOR) {
            var provider = state.getMenuProvider(level, pos);
            if (provider == null) return InteractionResult.PASS;
            player.openMenu(provider);
            return InteractionResult.CONSUME;
        }
        boolean holding = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        if (!(player.isSecondaryUseActive() && holding)) {
            InteractionResult result = state.useItemOn(stack, level, player, hand, hit);
            if (result.consumesAction()) return result;
            if (result == InteractionResult.TRY_WITH_EMPTY_HAND && hand == InteractionHand.MAIN_HAND) {
                result = state.useWithoutItem(level, player, hit);
                if (result.consumesAction()) return result;
            }
        }
        if (stack.isEmpty()) return InteractionResult.PASS;
        int count = stack.getCount();
        InteractionResult result = stack.useOn(new UseOnContext(player, hand, hit));
        if (player.hasInfiniteMaterials() && stack.getCount() < count) stack.setCount(count);
        return result;
    }

    /** Right-click in the air: the item's use. */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (gameType == GameType.SPECTATOR) return InteractionResult.PASS;
        int count = stack.getCount();
        InteractionResult result = stack.use(level, player, hand);
        if (player.hasInfiniteMaterials() && stack.getCount() < count) stack.setCount(count);
        if (stack.isEmpty() && player.getItemInHand(hand) == stack) player.setItemInHand(hand, ItemStack.EMPTY);
        return result;
    }

    /**
     * Breaking a block: BlockEvent.BreakEvent (cancel keeps the block), the block's
     * playerWillDestroy, removal (running removal hooks), then drops from the block's loot with the
     * held tool unless creative or the block needs a tool the player does not hold.
     */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || !player.getAbilities().mayBuild) return false;
        if (CommonHooks.fireBlockBreak(level, gameType, player, pos, state).isCanceled()) return false;
        BlockEntity blockEntity = level.getBlockEntity(pos);
        Block block = state.getBlock();
        BlockState removedState = block.playerWillDestroy(level, pos, state, player);
        if (!level.removeBlock(pos, false)) return false;
        ItemStack tool = player.getMainHandItem().copy();
        // Blocks that need the right tool drop nothing without it.
        if (isCreative() || state.requiresCorrectToolForDrops() && !tool.isCorrectToolForDrops(state)) return true;
        for (ItemStack drop : Block.getDrops(removedState, level, pos, blockEntity, player, tool)) Block.popResource(level, pos, drop);
        return true;
    }
}
