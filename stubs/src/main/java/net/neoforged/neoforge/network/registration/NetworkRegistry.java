// Stand-in for NeoForge 21.11 (the loader), written from the mod's calls.
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Stand-in internal: the registered payloads, the client's payload handlers and the client hook.
 * Payloads go in-process: encoded through their stream codec, decoded again, handed to the
 * receiving side's handler with that side's player.
 */
public final class NetworkRegistry {
    public record Entry<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                      IPayloadHandler<T> serverHandler, boolean toServer, boolean toClient, String version) {}

    /** What the client offers the server side: its local player and its menu screens. */
    public interface ClientHook {
        Player player();
        void openMenu(AbstractContainerMenu clientMenu, Component title);
        void closeMenu();
    }

    /** Set by the client start; null on a server-only run. */
    public static ClientHook client;
    private static final Map<Identifier, Entry<?>> PAYLOADS = new LinkedHashMap<>();
    private static final Map<Identifier, IPayloadHandler<?>> CLIENT_HANDLERS = new HashMap<>();

    private NetworkRegistry() {}

    static void register(Entry<?> entry) {
        if (PAYLOADS.putIfAbsent(entry.type().id(), entry) != null) throw new IllegalStateException("Payload registered twice: " + entry.type().id());
    }

    public static <T extends CustomPacketPayload> void registerClientHandler(CustomPacketPayload.Type<T> type, IPayloadHandler<T> handler) {
        CLIENT_HANDLERS.put(type.id(), handler);
    }

    /** True when the attached client's local player is this server player. */
    public static boolean isClientFor(ServerPlayer player) {
        return client != null && client.player() != null && client.player().getUUID().equals(player.getUUID());
    }

    public static void sendToClient(ServerPlayer player, CustomPacketPayload payload) {
        Entry<?> entry = entry(payload);
        if (!entry.toClient()) throw new IllegalStateException("Payload is not clientbound: " + payload.type().id());
        if (!isClientFor(player)) return;
        CustomPacketPayload copy = roundTrip(entry, payload, player.level().registryAccess());
        IPayloadHandler<?> handler = CLIENT_HANDLERS.get(payload.type().id());
        if (handler != null) call(handler, copy, IPayloadContext.of(client.player()));
    }

    /** A payload the client sends, arriving for the given server player. */
    public static void sendToServer(ServerPlayer player, CustomPacketPayload payload) {
        Entry<?> entry = entry(payload);
        if (!entry.toServer()) throw new IllegalStateException("Payload is not serverbound: " + payload.type().id());
        call(entry.serverHandler(), roundTrip(entry, payload, player.level().registryAccess()), IPayloadContext.of(player));
    }

    private static Entry<?> entry(CustomPacketPayload payload) {
        Entry<?> entry = PAYLOADS.get(payload.type().id());
        if (entry == null) throw new IllegalStateException("Unregistered payload: " + payload.type().id());
        return entry;
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> T roundTrip(Entry<T> entry, CustomPacketPayload payload, RegistryAccess access) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(access);
        entry.codec().encode(buf, (T) payload);
        return entry.codec().decode(buf);
    }

    @SuppressWarnings("unchecked")
    private static <T> void call(IPayloadHandler<T> handler, Object payload, IPayloadContext context) {
        handler.handle((T) payload, context);
    }
}
