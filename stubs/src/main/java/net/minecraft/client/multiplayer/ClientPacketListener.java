// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.client.multiplayer;

/** The client's side of its connection to the integrated server. */
public class ClientPacketListener {
    /** The connection object; a new one per session. */
    public static final class Connection {}

    private final Connection connection = new Connection();
    private boolean clientLoaded;

    public Connection getConnection() { return connection; }
    public boolean hasClientLoaded() { return clientLoaded; }
    public void setClientLoaded(boolean loaded) { clientLoaded = loaded; }
}
