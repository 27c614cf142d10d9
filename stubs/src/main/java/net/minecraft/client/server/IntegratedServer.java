// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.client.server;

import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;

/** The server the client runs in-process (single player). */
public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path gameDir, String worldName) { super(gameDir, worldName); }
}
