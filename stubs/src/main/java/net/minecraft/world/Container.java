// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

/** A fixed number of item slots. */
public interface Container extends Clearable {
    int getContainerSize();
    boolean isEmpty();
    ItemStack getItem(int slot);
    ItemStack removeItem(int slot, int amount);
    ItemStack removeItemNoUpdate(int slot);
    void setItem(int slot, ItemStack stack);
    void setChanged();
    boolean stillValid(Player player);

    default int getMaxStackSize() { return 99; }
    default int getMaxStackSize(ItemStack stack) { return Math.min(getMaxStackSize(), stack.getMaxStackSize()); }
    default boolean canPlaceItem(int slot, ItemStack stack) { return true; }

    default int countItem(Item item) {
        int n = 0;
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack s = getItem(i);
            if (s.is(item)) n += s.getCount();
        }
        return n;
    }

    static boolean stillValidBlockEntity(BlockEntity be, Player player) { return stillValidBlockEntity(be, player, 4.0F); }

    static boolean stillValidBlockEntity(BlockEntity be, Player player, float range) {
        var level = be.getLevel();
        var pos = be.getBlockPos();
        if (level == null || level.getBlockEntity(pos) != be) return false;
        var p = player.position();
        double dx = p.x - (pos.getX() + 0.5), dy = p.y - (pos.getY() + 0.5), dz = p.z - (pos.getZ() + 0.5);
        // This stub measures from the player's feet to the block's centre, with a fixed 4.5 added
        // to the range; the game measures from the eyes to the block's box and uses the player's
        // block interaction range.
        double reach = range + 4.5;
        return dx * dx + dy * dy + dz * dz <= reach * reach;
    }
}
