/*
 * Tells nearby players to show a teleporter particle burst at a point in a dimension, with a
 * particle count and a random seed. sendBurst clamps the count to 0..128, skips zero, and sends
 * the packet to players within 64 blocks. The codec writes the fields in a fixed order and reads
 * them back in the same order. The compact constructor clamps the count again, which also covers
 * decoded packets.
 */
package dev.valdavik;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public record TeleporterEffectPayload(Identifier dimension, double x, double y, double z, int count, long seed)
implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<TeleporterEffectPayload> TYPE =
    new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("valdavik", "teleporter_effect"));
    /**
     * The writer and reader must keep the same field order; the count travels as a VarInt.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TeleporterEffectPayload> CODEC = StreamCodec.of((buffer, payload) -> {
        buffer.writeIdentifier(payload.dimension); buffer.writeDouble(payload.x); buffer.writeDouble(payload.y); buffer.writeDouble(payload.z);
        buffer.writeVarInt(payload.count); buffer.writeLong(payload.seed);
    }, buffer -> new TeleporterEffectPayload(buffer.readIdentifier(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
    buffer.readVarInt(), buffer.readLong()));
    /**
     * Decoded packets are clamped too, so a received packet never requests more than 128
     * particles.
     */
    public TeleporterEffectPayload { count = Math.clamp(count, 0, 128); }
    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    /**
     * The payload is registered under version "1" and only in the server-to-client play direction.
     */
    public static void register(RegisterPayloadHandlersEvent event) { event.registrar("1").playToClient(TYPE, CODEC); }
    /**
     * An arrival is the same burst with no extra handling.
     */
    public static void sendArrival(ServerLevel level, Vec3 top, int count) { sendBurst(level, top, count); }
    public static void sendBurst(ServerLevel level, Vec3 top, int requested) {
        int count = Math.clamp(requested, 0, 128);
        if (count == 0) return;
        TeleporterEffectPayload payload = new TeleporterEffectPayload(level.dimension().identifier(), top.x, top.y, top.z, count,
        level.getRandom().nextLong());
        // With a null excluded player no one in range is skipped; the radius is 64 blocks around
        // top.
        PacketDistributor.sendToPlayersNear(level, null, top.x, top.y, top.z, 64.0, payload);
    }
}
