// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.network.protocol;

/** A message to the side whose listener is T. */
public interface Packet<T> {}
