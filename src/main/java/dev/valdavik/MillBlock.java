/*
 * Registers the mill machine block. It creates a MillBlockEntity for each placed block, ticks it
 * on the server only, and passes the placed item's custom data on to it. MachineBlock supplies the
 * facing, opens the menu on use, and calls restorePortable after placement.
 */
package dev.valdavik;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** Processing mill block with a horizontal facing. */
public final class MillBlock extends MachineBlock {
    public static final MapCodec<MillBlock> CODEC = simpleCodec(MillBlock::new);

    public MillBlock(BlockBehaviour.Properties properties) {
        // Passing false stores the opposite of the look direction, so a player looking west places
        // a mill facing east, toward them.
        super(properties, false);
    }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new MillBlockEntity(pos, state); }

    @Override public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker, so the mill works on the server only.
        if (level.isClientSide()) return null;
        // createTickerHelper returns null when type is not the registered mill entity type.
        return createTickerHelper(type, ValdaVik.MILL_ENTITY.get(), (world, pos, changedState, entity) -> entity.tick());
    }

    @Override protected void restorePortable(BlockEntity entity, CompoundTag data) {
        if (entity instanceof MillBlockEntity mill) mill.restorePortable(data);
    }
}
