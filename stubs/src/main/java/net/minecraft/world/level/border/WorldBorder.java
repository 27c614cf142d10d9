// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;

/** A square border around a center; positions outside it cannot be interacted with. */
public class WorldBorder {
    public static final double MAX_SIZE = 5.9999968E7;
    private double centerX, centerZ, size = MAX_SIZE;

    public double getCenterX() { return centerX; }
    public double getCenterZ() { return centerZ; }
    public double getSize() { return size; }
    public void setCenter(double x, double z) { centerX = x; centerZ = z; }
    public void setSize(double size) { this.size = Math.min(size, MAX_SIZE); }
    public double getMinX() { return Math.max(centerX - size / 2, -MAX_SIZE / 2); }
    public double getMaxX() { return Math.min(centerX + size / 2, MAX_SIZE / 2); }
    public double getMinZ() { return Math.max(centerZ - size / 2, -MAX_SIZE / 2); }
    public double getMaxZ() { return Math.min(centerZ + size / 2, MAX_SIZE / 2); }

    public boolean isWithinBounds(double x, double z) { return x >= getMinX() && x < getMaxX() && z >= getMinZ() && z < getMaxZ(); }
    public boolean isWithinBounds(BlockPos pos) { return isWithinBounds(pos.getX(), pos.getZ()); }
    public boolean isWithinBounds(ChunkPos pos) { return isWithinBounds(pos.getMinBlockX(), pos.getMinBlockZ()) && isWithinBounds(pos.getMaxBlockX(), pos.getMaxBlockZ()); }
    /**
     * A box counts only when it lies wholly inside here; the game's border accepts any box that
     * overlaps it.
     */
    public boolean isWithinBounds(AABB box) { return box.minX >= getMinX() && box.maxX <= getMaxX() && box.minZ >= getMinZ() && box.maxZ <= getMaxZ(); }
}
