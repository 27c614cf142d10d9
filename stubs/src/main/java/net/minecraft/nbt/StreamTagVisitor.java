// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.nbt;

/** Stand-in: receives a stored root tag to pick values from. */
public interface StreamTagVisitor {
    void visitRoot(Tag root);
}
