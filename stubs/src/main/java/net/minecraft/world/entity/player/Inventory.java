// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** A player's 41 slots: 0-8 hotbar, 9-35 main, 36-39 armor, 40 off hand. */
public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36, SELECTION_SIZE = 9, SLOT_OFFHAND = 40;
    public final Player player;
    private final ItemStack[] items = new ItemStack[41];
    private int selected;

    public Inventory(Player player) {
        this.player = player;
        Arrays.fill(items, ItemStack.EMPTY);
    }

    public int getSelectedSlot() { return selected; }
    public ItemStack getSelectedItem() { return items[selected]; }

    @Override public int getContainerSize() { return items.length; }
    @Override public boolean isEmpty() {
        for (ItemStack s : items) if (!s.isEmpty()) return false;
        return true;
    }
    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < items.length ? items[slot] : ItemStack.EMPTY; }
    @Override public void setItem(int slot, ItemStack stack) { items[slot] = stack; setChanged(); }
    @Override public ItemStack removeItem(int slot, int amount) {
        ItemStack s = getItem(slot);
        if (s.isEmpty() || amount <= 0) return ItemStack.EMPTY;
        ItemStack taken = s.split(amount);
        if (s.isEmpty()) items[slot] = ItemStack.EMPTY;
        return taken;
    }
    @Override public ItemStack removeItemNoUpdate(int slot) {
        ItemStack s = getItem(slot);
        items[slot] = ItemStack.EMPTY;
        return s;
    }
    /**
     * Empty here; the game's version counts each change so that its watchers can notice it.
     */
    @Override public void setChanged() {}
    @Override public boolean stillValid(Player player) { return this.player.isAlive() && player.distanceToSqr(this.player) <= 64.0; }
    @Override public void clearContent() { Arrays.fill(items, ItemStack.EMPTY); }

    public boolean contains(ItemStack stack) {
        for (ItemStack s : items) if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack)) return true;
        return false;
    }

    public int getFreeSlot() {
        for (int i = 0; i < INVENTORY_SIZE; i++) if (items[i].isEmpty()) return i;
        return -1;
    }

    private boolean fits(int slot, ItemStack stack) {
        ItemStack s = items[slot];
        return !s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack) && s.isStackable() && s.getCount() < Math.min(s.getMaxStackSize(), getMaxStackSize(s));
    }

    public int getSlotWithRemainingSpace(ItemStack stack) {
        if (fits(selected, stack)) return selected;
        if (fits(SLOT_OFFHAND, stack)) return SLOT_OFFHAND;
        for (int i = 0; i < INVENTORY_SIZE; i++) if (fits(i, stack)) return i;
        return -1;
    }

    /** Merges into matching stacks, then free slots; true when all of it went in. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        // Unlike the game, which first stores what fits and deletes only the rest, this empties
        // the whole stack at once.
        if (player.hasInfiniteMaterials()) { stack.setCount(0); return true; }
        while (!stack.isEmpty()) {
            int slot = getSlotWithRemainingSpace(stack);
            if (slot < 0) slot = getFreeSlot();
            // Gives false when anything is left, while the game's add gives true whenever the
            // count went down.
            if (slot < 0) return false;
            ItemStack s = items[slot];
            if (s.isEmpty()) {
                int n = Math.min(stack.getCount(), Math.min(stack.getMaxStackSize(), getMaxStackSize(stack)));
                items[slot] = stack.split(n);
            } else {
                int n = Math.min(stack.getCount(), Math.min(s.getMaxStackSize(), getMaxStackSize(s)) - s.getCount());
                s.grow(n);
                stack.shrink(n);
            }
        }
        setChanged();
        return true;
    }

    public boolean add(int slot, ItemStack stack) {
        if (slot < 0) return add(stack);
        if (!items[slot].isEmpty()) return false;
        items[slot] = stack.copy();
        stack.setCount(0);
        return true;
    }

    public void placeItemBackInInventory(ItemStack stack) {
        if (!add(stack) && !stack.isEmpty()) player.drop(stack, false);
    }
}
