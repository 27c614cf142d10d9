/*
 * Registers the fluid processor block. It creates a ProcessorBlockEntity for each placed block,
 * ticks it on the server only, and passes the placed item's custom data on to it. Using a water or
 * lava bucket on the block fills the tank instead of opening the menu. Any other item passes
 * through to MachineBlock's empty-hand use, which opens the menu.
 */
package dev.valdavik;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** Fluid processor block with a horizontal facing; a water or lava bucket used on it fills its tank. */
public final class ProcessorBlock extends MachineBlock {
    public static final MapCodec<ProcessorBlock> CODEC = simpleCodec(ProcessorBlock::new);

    public ProcessorBlock(BlockBehaviour.Properties properties) {
        // Passing false stores the opposite of the look direction, so the processor faces the
        // player who placed it.
        super(properties, false);
    }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new ProcessorBlockEntity(pos, state); }

    @Override public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker, so processing runs on the server only.
        if (level.isClientSide()) return null;
        // createTickerHelper returns null when type is not the registered processor entity type.
        return createTickerHelper(type, ValdaVik.PROCESSOR_ENTITY.get(), (world, pos, changedState, entity) -> entity.tick());
    }

    @Override protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // A fluid bucket goes into the tanks instead of opening the menu; any other item opens it.
        if (!ProcessorBlockEntity.isFluidBucket(stack)) return InteractionResult.TRY_WITH_EMPTY_HAND;
        // Only the server changes the tank and the held bucket.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof ProcessorBlockEntity processor) processor.fillBucket(player, hand);
        // SUCCESS is returned on both sides, even when the block entity is missing or of another
        // type, so the bucket use is consumed rather than passed on.
        return InteractionResult.SUCCESS;
    }

    @Override protected void restorePortable(BlockEntity entity, CompoundTag data) {
        if (entity instanceof ProcessorBlockEntity processor) processor.restorePortable(data);
    }
}
