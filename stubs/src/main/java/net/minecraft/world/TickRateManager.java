// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.world;

/** Whether the game ticks normally or is frozen. */
public class TickRateManager {
    private boolean frozen;

    public boolean runsNormally() { return !frozen; }
}
