// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;

/** Sends the local player's container actions to the server player. */
public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) { this.minecraft = minecraft; }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        ServerPlayer player = minecraft.serverPlayer();
        if (player != null) player.handleContainerButtonClick(containerId, buttonId);
    }

    public void handleContainerInput(int containerId, int slotId, int button, ContainerInput input, Player player) {
        ServerPlayer serverPlayer = minecraft.serverPlayer();
        if (serverPlayer != null) serverPlayer.handleContainerClick(containerId, slotId, button, input);
    }
}
