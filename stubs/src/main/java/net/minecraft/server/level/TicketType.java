// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.server.level;

/** A kind of chunk ticket: how long it lasts (0 = until removed) and what it keeps loaded. */
public record TicketType(long timeout, int flags) {
    public static final int FLAG_PERSIST = 1, FLAG_LOADING = 2, FLAG_SIMULATION = 4, FLAG_KEEP_DIMENSION_ACTIVE = 8, FLAG_CAN_EXPIRE_IF_UNLOADED = 16;

    public boolean doesLoad() { return (flags & FLAG_LOADING) != 0; }
}
