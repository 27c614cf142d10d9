package dev.valdavik;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** A filter editor action (add, remove, clear...) with its text, sent from FilterScreen. */
public record FilterEditPayload(int containerId, int action, String data) implements CustomPacketPayload {
  public static final Type<FilterEditPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("valdavik", "filter_edit"));
  /**
   * An encoded rule list can run to a few thousand characters, so the full string limit is used.
   */
  public static final StreamCodec<RegistryFriendlyByteBuf, FilterEditPayload> CODEC = StreamCodec.of((buffer, p) -> {
    buffer.writeVarInt(p.containerId); buffer.writeVarInt(p.action); buffer.writeUtf(p.data, 32767);
  }, buffer -> new FilterEditPayload(buffer.readVarInt(), buffer.readVarInt(), buffer.readUtf(32767)));

  @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

  public static void register(RegisterPayloadHandlersEvent event) {
    // Edits are dropped unless the player still has the filter menu with the same container id open.
    event.registrar("1").playToServer(TYPE, CODEC, (payload, context) -> context.enqueueWork(() -> {
      Player player = context.player();
      if (player.containerMenu instanceof FilterMenu menu
          && menu.containerId == payload.containerId) menu.edit(player, payload.action, payload.data);
    }));
  }
}
