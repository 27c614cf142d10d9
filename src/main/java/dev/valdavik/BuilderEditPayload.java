/*
 * A client-to-server packet with a builder shape edit: target menu id, shape index, hollow flag,
 * three sizes and three offsets. The codec writes them in field order, as var-ints with one
 * boolean, and reads them back in the same order. The handler runs on the server thread and passes
 * the payload to the player's open BuilderMenu only when its container id matches.
 */
package dev.valdavik;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BuilderEditPayload(int menuId, int shape, boolean hollow, int width, int height, int length,
                                 int offsetX, int offsetY, int offsetZ) implements CustomPacketPayload {
  public static final Type<BuilderEditPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("valdavik", "builder_edit"));
  /**
   * Write order must match read order; swapping two fields on one side would silently mix up
   * values. A negative offset still encodes, but as a 5-byte var-int.
   */
  public static final StreamCodec<RegistryFriendlyByteBuf, BuilderEditPayload> CODEC = StreamCodec.of((buffer, p) -> {
    buffer.writeVarInt(p.menuId); buffer.writeVarInt(p.shape); buffer.writeBoolean(p.hollow);
    buffer.writeVarInt(p.width); buffer.writeVarInt(p.height); buffer.writeVarInt(p.length);
    buffer.writeVarInt(p.offsetX); buffer.writeVarInt(p.offsetY); buffer.writeVarInt(p.offsetZ);
  }, buffer -> new BuilderEditPayload(buffer.readVarInt(), buffer.readVarInt(), buffer.readBoolean(),
      buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt()));

  @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

  public static void register(RegisterPayloadHandlersEvent event) {
    // "1" is the registrar's network version string. enqueueWork runs the edit on the main server
    // thread, not the network thread.
    event.registrar("1").playToServer(TYPE, CODEC, (payload, context) -> context.enqueueWork(() -> {
      Player player = context.player();
      // The id check drops edits aimed at a menu the player has already closed or replaced.
      if (player.containerMenu instanceof BuilderMenu menu
          && menu.containerId == payload.menuId) menu.edit(player, payload);
    }));
  }
}
