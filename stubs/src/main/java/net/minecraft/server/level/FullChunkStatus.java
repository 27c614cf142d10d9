// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.server.level;

public enum FullChunkStatus {
    INACCESSIBLE, FULL, BLOCK_TICKING, ENTITY_TICKING;

    public boolean isOrAfter(FullChunkStatus other) { return ordinal() >= other.ordinal(); }
}
