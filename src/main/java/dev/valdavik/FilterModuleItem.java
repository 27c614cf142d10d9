/*
 * Filter module item that stacks to one and, on use, opens FilterMenu on the server for the
 * inventory slot holding it. It works out that slot from the hand used and sends it with the
 * menu-open request.
 */
package dev.valdavik;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

public final class FilterModuleItem extends Item {
    public FilterModuleItem(Item.Properties properties) {
        // Forces a stack size of one.
        super(properties.stacksTo(1));
    }

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (!level.isClientSide()) {
            // The off hand maps to Inventory.SLOT_OFFHAND; the main hand uses the selected hotbar
            // slot.
            int slot = hand == InteractionHand.OFF_HAND ? Inventory.SLOT_OFFHAND : player.getInventory().getSelectedSlot();
            player.openMenu(new SimpleMenuProvider((id, inv, menuPlayer) ->
                    new FilterMenu(id, inv, slot), Component.literal("Module Rules")),
                    buf -> buf.writeVarInt(slot));
        }
        // Returns SUCCESS on both client and server, although only the server opens the menu.
        return InteractionResult.SUCCESS;
    }
}
