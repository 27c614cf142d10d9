/*
 * Defines a storage block whose outline is a cylinder with a recessed front port, turned to face
 * the player who places it and carrying a 0–32 fill level in its state. The outline is built once
 * per horizontal facing at class load, by scanning a 16×16×16 voxel grid and rotating each run of
 * filled voxels. On the server the block ticks its entity through tickGauge, and gauge turns a
 * stored amount into a value that fits the FILL range.
 */
package dev.valdavik;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Tank storage block with a horizontal facing and a fill gauge state. */
public final class TankBlock extends StorageBlock {
    public static final com.mojang.serialization.MapCodec<TankBlock> CODEC = simpleCodec(TankBlock::new);

    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * The range 0–32 matches the values gauge can return.
     */
    public static final IntegerProperty FILL = IntegerProperty.create("fill", 0, 32);

    /** Cylindrical shell with a front port, precomputed for each horizontal facing. */
    private static final Map<Direction, VoxelShape> SHAPES = createShapes();

    private static Map<Direction, VoxelShape> createShapes() {
        Map<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            ArrayList<VoxelShape> slices = new ArrayList<>();
            for (int y = 0; y < 16; y++) {
                // The radius narrows to 3 and 4 at the bottom and top layers and drops by one at
                // layers 5 and 10, which leaves grooves in the shell.
                int radius = y == 0 || y == 15 ? 3 : y == 1 || y == 14 ? 4 : 5;
                if (y == 5 || y == 10) radius--;
                for (int z = 0; z < 16; z++) {
                    int start = -1;
                    for (int x = 0; x <= 16; x++) {
                        // The offsets are twice the distance from the voxel center to the block
                        // center at 8, so comparing against 4·r² tests the center against radius r
                        // without fractions; x reaches 16 only so that a run touching the east
                        // edge still gets closed.
                        int offsetX = 2 * x + 1 - 16;
                        int offsetZ = 2 * z + 1 - 16;
                        boolean inside = x < 16 && offsetX * offsetX + offsetZ * offsetZ <= 4 * radius * radius;
                        // Cuts the port recess into the north face: x 6–9, layers 4–11, rows z
                        // 0–4.
                        if (inside && y >= 4 && y < 12 && x >= 6 && x < 10 && z < 5) inside = false;
                        if (inside && start < 0) start = x;
                        if (!inside && start >= 0) {
                            slices.add(rotatedBox(start, y, z, x, y + 1, z + 1, facing));
                            start = -1;
                        }
                    }
                }
            }
            // Adds a box across the port opening at z 5–6, behind the recess.
            slices.add(rotatedBox(6, 4, 5, 10, 12, 6, facing));
            shapes.put(facing, Shapes.or(Shapes.empty(), slices.toArray(VoxelShape[]::new)).optimize());
        }
        return shapes;
    }

    /**
     * Boxes are written for a north-facing tank and rotated about the block center; e.g. the north
     * box (6,4,0)–(10,12,5) facing EAST becomes (11,4,6)–(16,12,10).
     */
    private static VoxelShape rotatedBox(int west, int low, int north, int east, int high, int south, Direction facing) {
        return switch (facing) {
            case EAST -> Block.box(16 - south, low, west, 16 - north, high, east);
            case SOUTH -> Block.box(16 - east, low, 16 - south, 16 - west, high, 16 - north);
            case WEST -> Block.box(north, low, 16 - east, south, high, 16 - west);
            default -> Block.box(west, low, north, east, high, south);
        };
    }

    public TankBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(FILL, 0));
    }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(new Property[]{FACING, FILL});
    }

    @Override public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front faces back toward the placing player.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.getValue(FACING));
    }

    @Override public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Clients get no ticker; createTickerHelper supplies one only when the type matches
        // STORAGE_ENTITY.
        if (level.isClientSide()) return null;
        return createTickerHelper(type, ValdaVik.STORAGE_ENTITY.get(), (world, pos, changedState, entity) -> entity.tickGauge());
    }

    /** Maps a stored amount, clamped to the tank capacity, to a fill level from 0 to 32. */
    public static int gauge(long amount) {
        int capacity = ModConfig.storageTankCapacity();
        // The result rounds down, so with capacity 16000, an amount of 8000 gives 16 and 15999
        // gives 31; only a full tank reaches 32, and negative amounts give 0.
        return (int) (32L * Math.clamp(amount, 0L, capacity) / capacity);
    }
}
