// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.common.FarmlandWaterManager;

/** Tilled soil: moist next to water (or under a water ticket), drying out and reverting to dirt otherwise. */
public class FarmlandBlock extends Block {
    public static final IntegerProperty MOISTURE = BlockStateProperties.MOISTURE;
    public static final int MAX_MOISTURE = 7;

    public FarmlandBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(MOISTURE, 0));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(MOISTURE); }
    @Override protected boolean isRandomlyTicking(BlockState state) { return true; }

    @Override protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        int moisture = state.getValue(MOISTURE);
        // Rain does not count as water here, but the game also keeps farmland moist while it rains
        // on the block above.
        if (isNearWater(level, pos)) {
            if (moisture < MAX_MOISTURE) level.setBlock(pos, state.setValue(MOISTURE, MAX_MOISTURE), UPDATE_CLIENTS);
        } else if (moisture > 0) {
            level.setBlock(pos, state.setValue(MOISTURE, moisture - 1), UPDATE_CLIENTS);
        } else if (!(level.getBlockState(pos.above()).getBlock() instanceof CropBlock)) {
            level.setBlock(pos, Blocks.DIRT.defaultBlockState(), UPDATE_ALL);
        }
    }

    private static boolean isNearWater(LevelReader level, BlockPos pos) {
        for (int x = -4; x <= 4; x++) for (int y = 0; y <= 1; y++) for (int z = -4; z <= 4; z++)
            if (level.getFluidState(pos.offset(x, y, z)).getType().isSame(Fluids.WATER)) return true;
        return FarmlandWaterManager.hasBlockWaterTicket(level, pos);
    }
}
