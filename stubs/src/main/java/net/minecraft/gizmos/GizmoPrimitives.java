// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.gizmos;

import net.minecraft.world.phys.Vec3;

public interface GizmoPrimitives {
    void addQuad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color);
    void addLine(Vec3 a, Vec3 b, int color, float width);
    void addPoint(Vec3 point, int color, float size);
    void addTriangleFan(Vec3[] vertices, int color);
    void addText(Vec3 position, String text, TextGizmo.Style style);
}
