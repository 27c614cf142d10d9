// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.gizmos;

import net.minecraft.world.phys.Vec3;

public record TextGizmo(Vec3 position, String text, Style style) implements Gizmo {
    public record Style(int color, float scale, boolean centered) {
        public static Style forColorAndCentered(int color) { return new Style(color, 0.32F, true); }
        public Style withScale(float scale) { return new Style(color, scale, centered); }
    }

    @Override public void emit(GizmoPrimitives out, float alpha) { out.addText(position, text, style); }
}
