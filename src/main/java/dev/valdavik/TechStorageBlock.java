/*
 * Chest variant of StorageBlock that adds a horizontal FACING state, defaults it to north, and on
 * placement turns the front toward the placing player.
 */
package dev.valdavik;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;

/** Chest storage block with a horizontal facing only. */
public final class TechStorageBlock extends StorageBlock {
    public static final MapCodec<TechStorageBlock> CODEC = simpleCodec(TechStorageBlock::new);

    /**
     * Reuses the vanilla horizontal-facing property, so only north, south, east and west are
     * possible.
     */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    public TechStorageBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The base Block constructor has already built stateDefinition with FACING, so the default
        // state can set it here.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING is the only property, so the block has exactly four states.
        builder.add(new Property[]{FACING});
    }

    /**
     * Example: a player looking east places a block whose FACING is west.
     */
    @Override public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front faces back toward the placing player.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }
}
