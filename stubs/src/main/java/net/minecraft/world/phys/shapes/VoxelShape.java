// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.world.phys.AABB;

/** Stand-in: a shape is a plain list of boxes in block-local coordinates. */
public final class VoxelShape {
    final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public boolean isEmpty() { return boxes.isEmpty(); }
    /**
     * The boxes come back as stored, overlapping and unmerged ones included; the game builds this
     * list from its voxel grid, with neighbours merged.
     */
    public List<AABB> toAabbs() { return boxes; }

    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape");
        AABB b = boxes.get(0);
        for (AABB a : boxes) b = b.minmax(a);
        return b;
    }

    public double min(Direction.Axis axis) { return boxes.isEmpty() ? Double.POSITIVE_INFINITY : bounds().min(axis); }
    public double max(Direction.Axis axis) { return boxes.isEmpty() ? Double.NEGATIVE_INFINITY : bounds().max(axis); }
    public VoxelShape move(double dx, double dy, double dz) { return new VoxelShape(boxes.stream().map(b -> b.move(dx, dy, dz)).toList()); }
    public VoxelShape move(Vec3i v) { return move(v.getX(), v.getY(), v.getZ()); }

    /** Drops empty and duplicate boxes and merges neighbours that share two of their three extents. */
    public VoxelShape optimize() {
        List<AABB> out = new ArrayList<>();
        for (AABB b : boxes) if (b.getXsize() > 0 && b.getYsize() > 0 && b.getZsize() > 0 && !out.contains(b)) out.add(b);
        boolean merged = true;
        while (merged) {
            merged = false;
            for (int i = 0; i < out.size(); i++)
                for (int j = i + 1; j < out.size(); j++) {
                    AABB m = merge(out.get(i), out.get(j));
                    if (m != null) { out.set(i, m); out.remove(j); merged = true; j = i; }
                }
        }
        return new VoxelShape(out);
    }

    private static AABB merge(AABB a, AABB b) {
        boolean x = a.minX == b.minX && a.maxX == b.maxX, y = a.minY == b.minY && a.maxY == b.maxY, z = a.minZ == b.minZ && a.maxZ == b.maxZ;
        boolean touchX = a.maxX == b.minX || b.maxX == a.minX, touchY = a.maxY == b.minY || b.maxY == a.minY, touchZ = a.maxZ == b.minZ || b.maxZ == a.minZ;
        return (y && z && touchX) || (x && z && touchY) || (x && y && touchZ) ? a.minmax(b) : null;
    }

    @Override public String toString() { return "VoxelShape" + boxes; }
}
