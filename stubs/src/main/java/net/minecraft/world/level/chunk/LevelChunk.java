// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/** A loaded 16-wide column of sections; the level keeps every chunk it has loaded. */
public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;
    private final LevelChunkSection[] sections;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
        sections = new LevelChunkSection[level.getHeight() >> 4];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection();
    }

    public Level getLevel() { return level; }
    public ChunkPos getPos() { return pos; }
    public LevelChunkSection[] getSections() { return sections; }
    public LevelChunkSection getSection(int index) { return sections[index]; }
    public int getSectionIndex(int y) { return (y - level.getMinY()) >> 4; }
    public FullChunkStatus getFullStatus() { return FullChunkStatus.ENTITY_TICKING; }

    public BlockState getBlockState(BlockPos pos) { return getBlockState(pos.getX(), pos.getY(), pos.getZ()); }
    public BlockState getBlockState(int x, int y, int z) {
        int index = getSectionIndex(y);
        if (index < 0 || index >= sections.length) return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        return sections[index].getBlockState(x, y, z);
    }
    /** Returns the previous state, or null when pos is outside the build height. */
    public BlockState setBlockState(BlockPos pos, BlockState state) {
        int index = getSectionIndex(pos.getY());
        if (index < 0 || index >= sections.length) return null;
        return sections[index].setBlockState(pos.getX(), pos.getY(), pos.getZ(), state);
    }
    public BlockEntity getBlockEntity(BlockPos pos) { return level.getBlockEntity(pos); }

    /** The y of the highest block matching the heightmap type in the column, or minY - 1 when none. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int i = sections.length - 1; i >= 0; i--) {
            if (sections[i].hasOnlyAir()) continue;
            for (int y = 15; y >= 0; y--)
                if (type.isOpaque().test(sections[i].getBlockState(x, y, z))) return level.getMinY() + (i << 4) + y;
        }
        return level.getMinY() - 1;
    }
}
