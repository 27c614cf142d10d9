// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.client.player;

import java.util.UUID;
import net.minecraft.world.entity.player.Player;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

/** The client's player; position, rotation and game mode are kept in step with its server player by Minecraft#tick. */
public class LocalPlayer extends Player {
    GameType gameType = GameType.SURVIVAL;

    public LocalPlayer(ClientLevel level, UUID uuid, String name) { super(level, uuid, name); }

    @Override public ClientLevel level() { return (ClientLevel) super.level(); }
    @Override public boolean isCreative() { return gameType == GameType.CREATIVE; }
    @Override public boolean isSpectator() { return gameType == GameType.SPECTATOR; }
    @Override public double blockInteractionRange() { return isCreative() ? 5.0 : 4.5; }

    public void setGameType(GameType type) { gameType = type; }

    /** Closes the open container here and on the server. */
    @Override public void closeContainer() {
        ServerPlayer serverPlayer = Minecraft.getInstance().serverPlayer();
        int id = containerMenu.containerId;
        containerMenu = inventoryMenu;
        if (serverPlayer != null) serverPlayer.handleContainerClose(id);
    }
}
