// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.gizmos;

/** A debug shape drawn for a frame; emit writes its primitives, alpha fades it. */
public interface Gizmo {
    void emit(GizmoPrimitives out, float alpha);
}
