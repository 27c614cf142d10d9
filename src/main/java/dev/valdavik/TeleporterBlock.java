/*
 * Declares the teleporter pad block: it creates a TeleporterBlockEntity, ticks it only on the
 * server, gives every state the same half-height box, lets a placing player claim the pad, and on
 * restorePortable passes carried data to the pad.
 */
package dev.valdavik;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Teleporter pad: a half-height block; the placer becomes its owner. */
public final class TeleporterBlock extends MachineBlock {
    /**
     * Built from block properties alone; codec() returns this instance.
     */
    public static final MapCodec<TeleporterBlock> CODEC = simpleCodec(TeleporterBlock::new);
    /** The pad's top is at half height; travel looks for feet at block y + 0.5. */
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 8, 16);

    public TeleporterBlock(BlockBehaviour.Properties properties) {
        super(properties, false);
    }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new TeleporterBlockEntity(pos, state); }

    @Override public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker on the client, so pad logic runs only server-side.
        if (level.isClientSide()) return null;
        // createTickerHelper returns null unless the type is TELEPORTER_ENTITY.
        return createTickerHelper(type, ValdaVik.TELEPORTER_ENTITY.get(), (world, pos, changedState, entity) -> entity.tick());
    }

    /**
     * State, position and context are ignored: the pad has one fixed box, a full block footprint 8
     * of 16 units tall.
     */
    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only a Player placer standing on a TeleporterBlockEntity reaches claimOwner; any other
        // LivingEntity placer skips it.
        if (placer instanceof Player player && level.getBlockEntity(pos) instanceof TeleporterBlockEntity pad) pad.claimOwner(player);
    }

    /**
     * Any entity other than a TeleporterBlockEntity ignores the data.
     */
    @Override protected void restorePortable(BlockEntity entity, CompoundTag data) {
        // Only the carried FE is restored; the pad keeps its own fresh identity.
        if (entity instanceof TeleporterBlockEntity pad) pad.restorePortable(data);
    }
}
