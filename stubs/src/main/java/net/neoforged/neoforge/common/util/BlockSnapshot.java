// Stand-in for NeoForge 21.11 (the loader), written from the mod's calls.
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;

/** A block's state (and block entity data) at one moment, which can be put back. */
public class BlockSnapshot {
    private final ResourceKey<Level> dimension;
    private final Level level;
    private final BlockPos pos;
    private final BlockState state;
    private final CompoundTag tag;
    private final int flags;

    private BlockSnapshot(ResourceKey<Level> dimension, Level level, BlockPos pos, BlockState state, CompoundTag tag, int flags) {
        this.dimension = dimension; this.level = level; this.pos = pos.immutable(); this.state = state; this.tag = tag; this.flags = flags;
    }

    public static BlockSnapshot create(ResourceKey<Level> dimension, Level level, BlockPos pos) { return create(dimension, level, pos, Block.UPDATE_ALL); }
    public static BlockSnapshot create(ResourceKey<Level> dimension, Level level, BlockPos pos, int flags) {
        BlockEntity entity = level.getBlockEntity(pos);
        CompoundTag tag = entity == null ? null : entity.saveWithFullMetadata(level.registryAccess());
        return new BlockSnapshot(dimension, level, pos, level.getBlockState(pos), tag, flags);
    }

    public Level getLevel() { return level; }
    public BlockPos getPos() { return pos; }
    public BlockState getState() { return state; }
    public CompoundTag getTag() { return tag; }

    public boolean restore() { return restore(flags); }
    public boolean restore(int flags) {
        level.setBlock(pos, state, flags);
        BlockEntity entity = level.getBlockEntity(pos);
        if (entity != null && tag != null) {
            entity.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), tag));
            entity.setChanged();
        }
        return true;
    }
    @Override public String toString() { return "BlockSnapshot[" + dimension.identifier() + " " + pos + " " + state + "]"; }
}
