// Stand-in for NeoForge 21.11 (the loader), written from the mod's calls.
package net.neoforged.neoforge.client.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class ClientPacketDistributor {
    private ClientPacketDistributor() {}

    /** Sends payloads from the local player to the integrated server, through their stream codecs. */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
        ServerPlayer player = Minecraft.getInstance().serverPlayer();
        if (player == null) throw new IllegalStateException("Not connected to a server");
        NetworkRegistry.sendToServer(player, payload);
        for (CustomPacketPayload p : more) NetworkRegistry.sendToServer(player, p);
    }
}
