// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/** A chest; two halves typed LEFT/RIGHT facing the same way form one 54-slot container. */
public class ChestBlock extends BaseEntityBlock {
    public static final MapCodec<ChestBlock> CODEC = simpleCodec(ChestBlock::new);
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<ChestType> TYPE = BlockStateProperties.CHEST_TYPE;

    public ChestBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(TYPE, ChestType.SINGLE));
    }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING, TYPE); }
    /**
     * Placement always gives a single chest here, but the game joins a new chest to a neighbouring
     * chest facing the same way unless the player sneaks, and its chest also has a waterlogged
     * property that this stub does not define.
     */
    @Override public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new ChestBlockEntity(pos, state); }

    public static Direction getConnectedDirection(BlockState state) {
        Direction facing = state.getValue(FACING);
        return state.getValue(TYPE) == ChestType.LEFT ? facing.getClockWise() : facing.getCounterClockWise();
    }

    /** The chest's container: the whole double chest (right half's slots first) when both halves match. */
    public static Container getContainer(ChestBlock block, BlockState state, Level level, BlockPos pos, boolean ignoreBlocked) {
        // ignoreBlocked is not read in this stub, but in the game, when it is false, a chest that
        // is blocked from opening by a solid block or a sitting cat on top gives null.
        if (!(level.getBlockEntity(pos) instanceof ChestBlockEntity self)) return null;
        ChestType type = state.getValue(TYPE);
        if (type == ChestType.SINGLE) return self;
        BlockPos otherPos = pos.relative(getConnectedDirection(state));
        BlockState other = level.getBlockState(otherPos);
        if (!other.is(block) || other.getValue(TYPE) != type.getOpposite() || other.getValue(FACING) != state.getValue(FACING)
                || !(level.getBlockEntity(otherPos) instanceof ChestBlockEntity partner)) return self;
        return type == ChestType.RIGHT ? new Double(self, partner) : new Double(partner, self);
    }

    private record Double(Container first, Container second) implements Container {
        private Container at(int slot) { return slot < first.getContainerSize() ? first : second; }
        private int local(int slot) { return slot < first.getContainerSize() ? slot : slot - first.getContainerSize(); }
        @Override public int getContainerSize() { return first.getContainerSize() + second.getContainerSize(); }
        @Override public boolean isEmpty() { return first.isEmpty() && second.isEmpty(); }
        @Override public ItemStack getItem(int slot) { return at(slot).getItem(local(slot)); }
        @Override public ItemStack removeItem(int slot, int amount) { return at(slot).removeItem(local(slot), amount); }
        @Override public ItemStack removeItemNoUpdate(int slot) { return at(slot).removeItemNoUpdate(local(slot)); }
        @Override public void setItem(int slot, ItemStack stack) { at(slot).setItem(local(slot), stack); }
        @Override public int getMaxStackSize() { return first.getMaxStackSize(); }
        @Override public void setChanged() { first.setChanged(); second.setChanged(); }
        @Override public boolean stillValid(Player player) { return first.stillValid(player) && second.stillValid(player); }
        @Override public boolean canPlaceItem(int slot, ItemStack stack) { return at(slot).canPlaceItem(local(slot), stack); }
        @Override public void clearContent() { first.clearContent(); second.clearContent(); }
    }
}
