/*
 * Registers the chunk miner block. It creates a MinerBlockEntity for each placed block, ticks it
 * on the server only, and gives a placed miner back the stored FE that its item carried.
 * MachineBlock supplies the facing, opens the menu on use, and calls restorePortable after
 * placement.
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

/** Chunk miner block; it faces the way the placing player looks, toward the area it mines. */
public final class MinerBlock extends MachineBlock {
    public static final MapCodec<MinerBlock> CODEC = simpleCodec(MinerBlock::new);

    public MinerBlock(BlockBehaviour.Properties properties) {
        // Passing true makes FACING the placer's look direction, so a player looking south places
        // a miner facing south.
        super(properties, true);
    }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new MinerBlockEntity(pos, state); }

    @Override public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker, so mining runs on the server only.
        if (level.isClientSide()) return null;
        // createTickerHelper returns null when type is not the registered miner entity type.
        return createTickerHelper(type, ValdaVik.MINER_ENTITY.get(), (world, pos, changedState, entity) -> entity.tick());
    }

    /**
     * A missing stored_fe key reads as 0, and a negative value such as -5 is clamped to 0 before
     * it is set.
     */
    @Override protected void restorePortable(BlockEntity entity, CompoundTag data) {
        // The miner keeps only its FE across break and place.
        if (entity instanceof MinerBlockEntity miner) miner.energy.set(Math.max(0, data.getIntOr("stored_fe", 0)));
    }
}
