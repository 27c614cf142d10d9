// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {}
