// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Slots, carried stack and data slots of an open container screen. clicked() does what a player's
 * click does; broadcastChanges() pushes changed slots, carried stack and data (as 16-bit values)
 * to the client-side copy when one is attached.
 */
public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;
    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private final MenuType<?> menuType;
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private final List<ItemStack> lastSlots = new ArrayList<>();
    private final List<Integer> lastData = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY, lastCarried = ItemStack.EMPTY;
    private AbstractContainerMenu remote;
    private int dragStatus, dragType = -1;
    private final Set<Slot> dragSlots = new LinkedHashSet<>();

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);
    public abstract boolean stillValid(Player player);
    public boolean clickMenuButton(Player player, int id) { return false; }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        lastSlots.add(ItemStack.EMPTY);
        return slot;
    }

    protected DataSlot addDataSlot(DataSlot slot) {
        dataSlots.add(slot);
        lastData.add(null);
        return slot;
    }

    protected void addDataSlots(ContainerData data) {
        for (int i = 0; i < data.getCount(); i++) addDataSlot(DataSlot.forContainer(data, i));
    }

    public Slot getSlot(int index) { return slots.get(index); }
    public ItemStack getCarried() { return carried; }
    public void setCarried(ItemStack stack) { carried = stack; }
    public void setData(int index, int value) { dataSlots.get(index).set(value); }
    public boolean isValidSlotIndex(int index) { return index == -1 || index == SLOT_CLICKED_OUTSIDE || index < slots.size(); }

    /** Stand-in link to the client-side menu built from the extra data; null on a dedicated run. */
    public void attachClientMenu(AbstractContainerMenu clientMenu) {
        remote = clientMenu;
        for (int i = 0; i < lastData.size(); i++) lastData.set(i, null);
        for (int i = 0; i < lastSlots.size(); i++) lastSlots.set(i, ItemStack.EMPTY);
        lastCarried = ItemStack.EMPTY;
    }
    public AbstractContainerMenu clientMenu() { return remote; }

    public void broadcastChanges() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            if (ItemStack.matches(lastSlots.get(i), now)) continue;
            lastSlots.set(i, now.copy());
            // The game sends each changed slot in a packet; here the copy is written straight into
            // the attached menu, and a slot backed by the same container object on both sides is
            // skipped because the change is already there.
            if (remote != null && i < remote.slots.size() && remote.slots.get(i).container != slots.get(i).container)
                remote.slots.get(i).set(now.copy());
        }
        if (!ItemStack.matches(lastCarried, carried)) {
            lastCarried = carried.copy();
            if (remote != null) remote.setCarried(carried.copy());
        }
        for (int i = 0; i < dataSlots.size(); i++) {
            int value = dataSlots.get(i).get();
            Integer last = lastData.get(i);
            if (last != null && last == value) continue;
            lastData.set(i, value);
            // The game's packet carries a short: the client sees the low 16 bits, sign-extended.
            if (remote != null && i < remote.dataSlots.size()) remote.setData(i, (short) value);
        }
    }

    /** Puts the carried stack back into the player's inventory when the menu closes. */
    public void removed(Player player) {
        // Unlike the game, which acts only on the server and drops the carried stack when the
        // player is dead or disconnected, this always tries to put it back in the inventory.
        if (!carried.isEmpty()) player.getInventory().placeItemBackInInventory(carried);
        carried = ItemStack.EMPTY;
    }

    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        if (input == ContainerInput.QUICK_CRAFT) { drag(slotId, button, player); return; }
        if (dragStatus != 0) { resetDrag(); return; }
        switch (input) {
            case PICKUP -> pickup(slotId, button, player);
            case QUICK_MOVE -> {
                if (slotId < 0) return;
                Slot slot = slots.get(slotId);
                if (!slot.mayPickup(player)) return;
                for (ItemStack moved = quickMoveStack(player, slotId); !moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved);
                     moved = quickMoveStack(player, slotId)) {}
            }
            case SWAP -> swap(slotId, button, player);
            case CLONE -> {
                if (!player.hasInfiniteMaterials() || !carried.isEmpty() || slotId < 0) return;
                ItemStack here = slots.get(slotId).getItem();
                if (!here.isEmpty()) carried = here.copyWithCount(here.getMaxStackSize());
            }
            case THROW -> {
                if (!carried.isEmpty() || slotId < 0) return;
                Slot slot = slots.get(slotId);
                ItemStack taken = slot.safeTake(button == 0 ? 1 : slot.getItem().getCount(), Integer.MAX_VALUE, player);
                player.drop(taken, true);
            }
            case PICKUP_ALL -> pickupAll(slotId, button, player);
            default -> {}
        }
    }

    private void pickup(int slotId, int button, Player player) {
        if (button != 0 && button != 1) return;
        if (slotId == SLOT_CLICKED_OUTSIDE) {
            if (carried.isEmpty()) return;
            if (button == 0) { player.drop(carried, true); carried = ItemStack.EMPTY; }
            else player.drop(carried.split(1), true);
            return;
        }
        if (slotId < 0) return;
        Slot slot = slots.get(slotId);
        ItemStack here = slot.getItem();
        // The game first lets the carried and clicked items handle the click themselves, as
        // bundles do, before this slot logic; the stub goes straight to plain pick-up and place.
        if (here.isEmpty()) {
            if (!carried.isEmpty()) carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
        } else if (slot.mayPickup(player)) {
            if (carried.isEmpty()) {
                int amount = button == 0 ? here.getCount() : (here.getCount() + 1) / 2;
                slot.tryRemove(amount, Integer.MAX_VALUE, player).ifPresent(taken -> { carried = taken; slot.onTake(player, taken); });
            } else if (slot.mayPlace(carried)) {
                if (ItemStack.isSameItemSameComponents(here, carried)) carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
                else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                    ItemStack old = here;
                    slot.setByPlayer(carried);
                    carried = old;
                }
            } else if (ItemStack.isSameItemSameComponents(here, carried)) {
                slot.tryRemove(here.getCount(), carried.getMaxStackSize() - carried.getCount(), player)
                    .ifPresent(taken -> { carried.grow(taken.getCount()); slot.onTake(player, taken); });
            }
        }
        slot.setChanged();
    }

    private void swap(int slotId, int button, Player player) {
        if (slotId < 0 || !((button >= 0 && button < Inventory.SELECTION_SIZE) || button == Inventory.SLOT_OFFHAND)) return;
        Inventory inventory = player.getInventory();
        Slot slot = slots.get(slotId);
        ItemStack held = inventory.getItem(button), here = slot.getItem();
        if (held.isEmpty() && here.isEmpty()) return;
        if (held.isEmpty()) {
            if (!slot.mayPickup(player)) return;
            inventory.setItem(button, here);
            slot.setByPlayer(ItemStack.EMPTY);
            slot.onTake(player, here);
        } else if (here.isEmpty()) {
            if (!slot.mayPlace(held)) return;
            int max = slot.getMaxStackSize(held);
            if (held.getCount() > max) slot.setByPlayer(held.split(max));
            else { inventory.setItem(button, ItemStack.EMPTY); slot.setByPlayer(held); }
        } else if (slot.mayPickup(player) && slot.mayPlace(held)) {
            int max = slot.getMaxStackSize(held);
            if (held.getCount() > max) {
                slot.setByPlayer(held.split(max));
                slot.onTake(player, here);
                if (!inventory.add(here)) player.drop(here, true);
            } else {
                inventory.setItem(button, here);
                slot.setByPlayer(held);
                slot.onTake(player, here);
            }
        }
    }

    private void pickupAll(int slotId, int button, Player player) {
        if (slotId < 0 || carried.isEmpty()) return;
        Slot clicked = slots.get(slotId);
        if (clicked.hasItem() && clicked.mayPickup(player)) return;
        int step = button == 0 ? 1 : -1;
        for (int pass = 0; pass < 2; pass++) {
            for (int k = button == 0 ? 0 : slots.size() - 1; k >= 0 && k < slots.size() && carried.getCount() < carried.getMaxStackSize(); k += step) {
                Slot slot = slots.get(k);
                ItemStack here = slot.getItem();
                if (!here.isEmpty() && canItemQuickReplace(slot, carried, true) && slot.mayPickup(player) && canTakeItemForPickAll(carried, slot)
                        && (pass != 0 || here.getCount() != here.getMaxStackSize()))
                    carried.grow(slot.safeTake(here.getCount(), carried.getMaxStackSize() - carried.getCount(), player).getCount());
            }
        }
    }

    /** Dragging a carried stack across slots: button holds the phase (low 2 bits) and the kind. */
    private void drag(int slotId, int button, Player player) {
        int previous = dragStatus;
        dragStatus = button & 3;
        if ((previous != 1 || dragStatus != 2) && previous != dragStatus || carried.isEmpty()) { resetDrag(); return; }
        if (dragStatus == 0) {
            dragType = button >> 2 & 3;
            if (dragType == 0 || dragType == 1 || dragType == 2 && player.hasInfiniteMaterials()) { dragStatus = 1; dragSlots.clear(); }
            else resetDrag();
        } else if (dragStatus == 1) {
            if (slotId < 0) return;
            Slot slot = slots.get(slotId);
            if (canItemQuickReplace(slot, carried, true) && slot.mayPlace(carried) && (dragType == 2 || carried.getCount() > dragSlots.size()))
                dragSlots.add(slot);
        } else {
            if (dragSlots.size() == 1) {
                int index = dragSlots.iterator().next().index;
                resetDrag();
                pickup(index, dragType, player);
                return;
            }
            if (!dragSlots.isEmpty()) {
                ItemStack source = carried.copy();
                int remaining = carried.getCount();
                for (Slot slot : dragSlots) {
                    if (!canItemQuickReplace(slot, carried, true) || !slot.mayPlace(carried) || dragType != 2 && carried.getCount() < dragSlots.size()) continue;
                    int already = slot.hasItem() ? slot.getItem().getCount() : 0;
                    int each = dragType == 0 ? source.getCount() / dragSlots.size() : dragType == 1 ? 1 : source.getMaxStackSize();
                    int total = Math.min(each + already, Math.min(source.getMaxStackSize(), slot.getMaxStackSize(source)));
                    remaining -= total - already;
                    slot.setByPlayer(source.copyWithCount(total));
                }
                source.setCount(remaining);
                carried = source;
            }
            resetDrag();
        }
    }

    private void resetDrag() { dragStatus = 0; dragSlots.clear(); }

    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) { return true; }

    public static boolean canItemQuickReplace(Slot slot, ItemStack stack, boolean sizeMatters) {
        if (slot == null || !slot.hasItem()) return true;
        return ItemStack.isSameItemSameComponents(stack, slot.getItem()) && slot.getItem().getCount() + (sizeMatters ? 0 : stack.getCount()) <= stack.getMaxStackSize();
    }

    /**
     * Moves stack into slots [start, end): first onto matching stacks, then into the first empty
     * slot that accepts it. True when anything moved.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int i = reverse ? end - 1 : start; !stack.isEmpty() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
                Slot slot = slots.get(i);
                ItemStack here = slot.getItem();
                if (here.isEmpty() || !ItemStack.isSameItemSameComponents(stack, here)) continue;
                int max = slot.getMaxStackSize(here), total = here.getCount() + stack.getCount();
                if (total <= max) { stack.setCount(0); here.setCount(total); slot.setChanged(); moved = true; }
                else if (here.getCount() < max) { stack.shrink(max - here.getCount()); here.setCount(max); slot.setChanged(); moved = true; }
            }
        }
        if (!stack.isEmpty()) {
            for (int i = reverse ? end - 1 : start; reverse ? i >= start : i < end; i += reverse ? -1 : 1) {
                Slot slot = slots.get(i);
                if (!slot.getItem().isEmpty() || !slot.mayPlace(stack)) continue;
                int max = slot.getMaxStackSize(stack);
                slot.setByPlayer(stack.split(Math.min(stack.getCount(), max)));
                slot.setChanged();
                moved = true;
                break;
            }
        }
        return moved;
    }
}
