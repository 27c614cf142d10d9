// Stand-in for NeoForge 21.11 (the loader), written from the mod's calls.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** Server to client sends; delivery reaches the attached client when it is one of the targets. */
public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        NetworkRegistry.sendToClient(player, payload);
        for (CustomPacketPayload p : more) NetworkRegistry.sendToClient(player, p);
    }

    public static void sendToPlayersNear(ServerLevel level, ServerPlayer excluded, double x, double y, double z, double radius,
                                         CustomPacketPayload payload, CustomPacketPayload... more) {
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers())
            if (player != excluded && player.level() == level && player.distanceToSqr(x, y, z) < radius * radius) sendToPlayer(player, payload, more);
    }
}
