// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** 16x16x16 block states, allocated when the first non-air state is set. */
public class LevelChunkSection {
    private BlockState[] states;
    private int nonAir;

    public boolean hasOnlyAir() { return nonAir == 0; }
    public BlockState getBlockState(int x, int y, int z) {
        BlockState s = states == null ? null : states[index(x, y, z)];
        return s == null ? Blocks.AIR.defaultBlockState() : s;
    }
    /** Sets the state and returns the previous one. */
    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        BlockState old = getBlockState(x, y, z);
        if (states == null) {
            if (state.isAir()) return old;
            states = new BlockState[4096];
        }
        states[index(x, y, z)] = state.isAir() ? null : state;
        nonAir += (state.isAir() ? 0 : 1) - (old.isAir() ? 0 : 1);
        if (nonAir == 0) states = null;
        return old;
    }
    private static int index(int x, int y, int z) { return (y & 15) << 8 | (z & 15) << 4 | x & 15; }
}
