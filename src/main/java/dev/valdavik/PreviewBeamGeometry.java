/*
 * Builds the box used to draw a preview beam along one block axis. The beam keeps its exact length
 * along its own axis and is padded by half the thickness on the other two axes. For example, a
 * beam from (0,1,0) to (4,1,0) with thickness 0.2 gives x 0..4, y 0.9..1.1 and z -0.1..0.1. A
 * zero-length beam yields null, and a diagonal beam is rejected.
 */
package dev.valdavik;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class PreviewBeamGeometry {
    /**
     * Corner names encode x, y and z in that order, with 0 for the minimum and 1 for the maximum
     * of each axis; p101 is (x1, y0, z1).
     */
    public record Prism(AABB bounds, Vec3 p000, Vec3 p001, Vec3 p010, Vec3 p011,
            Vec3 p100, Vec3 p101, Vec3 p110, Vec3 p111) {}

    public static Prism create(Vec3 from, Vec3 to, double thickness) {
        if (!Double.isFinite(thickness) || thickness <= 0.0) throw new IllegalArgumentException("Positive finite beam thickness required");
        if (!finite(from) || !finite(to)) throw new IllegalArgumentException("Finite beam endpoints required");
        boolean x = from.x != to.x;
        boolean y = from.y != to.y;
        boolean z = from.z != to.z;
        // Counts how many coordinates differ between the endpoints. Zero means both ends coincide;
        // two or three means the segment is diagonal.
        int axes = (x ? 1 : 0) + (y ? 1 : 0) + (z ? 1 : 0);
        if (axes == 0) return null;
        if (axes != 1) throw new IllegalArgumentException("Survey beams must follow a block axis");
        double half = thickness / 2.0;
        double x0 = Math.min(from.x, to.x) - (x ? 0.0 : half), x1 = Math.max(from.x, to.x) + (x ? 0.0 : half);
        double y0 = Math.min(from.y, to.y) - (y ? 0.0 : half), y1 = Math.max(from.y, to.y) + (y ? 0.0 : half);
        double z0 = Math.min(from.z, to.z) - (z ? 0.0 : half), z1 = Math.max(from.z, to.z) + (z ? 0.0 : half);
        return new Prism(new AABB(x0, y0, z0, x1, y1, z1),
                new Vec3(x0, y0, z0), new Vec3(x0, y0, z1), new Vec3(x0, y1, z0), new Vec3(x0, y1, z1),
                new Vec3(x1, y0, z0), new Vec3(x1, y0, z1), new Vec3(x1, y1, z0), new Vec3(x1, y1, z1));
    }

    private static boolean finite(Vec3 point) {
        return Double.isFinite(point.x) && Double.isFinite(point.y) && Double.isFinite(point.z);
    }
    private PreviewBeamGeometry() {}
}
