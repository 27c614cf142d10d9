/*
 * Server-side editor menu for a filter module held in one of a player's inventory slots. The
 * constructor records the module stack and lays out one sample slot above the player's 27 main
 * slots and 9 hotbar slots. Clicks and shift-clicks only copy a single item into the sample
 * container and never move real stacks. Every entry point first calls stillValid, which requires
 * the same stack instance to stay in the module slot. edit rebuilds the module's saved rule list
 * from a checked copy.
 */
package dev.valdavik;

import java.util.ArrayList;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class FilterMenu extends AbstractContainerMenu {
    public final int moduleSlot;
    private final Inventory inventory;
    /**
     * Kept by reference so stillValid can detect a replacement of the module stack, even by an
     * equal copy.
     */
    private final ItemStack original;
    private final SimpleContainer sample = new SimpleContainer(1);

    public FilterMenu(int id, Inventory inventory, int moduleSlot) {
        super(ValdaVik.FILTER_MENU.get(), id);
        this.inventory = inventory;
        this.moduleSlot = moduleSlot;
        // Rejects slots outside 0 through Inventory.SLOT_OFFHAND before any stack is read.
        if (moduleSlot < 0 || moduleSlot > Inventory.SLOT_OFFHAND) throw new IllegalArgumentException("Invalid module slot");
        original = inventory.getItem(moduleSlot);
        // Menu index 0 only displays the sample. Placing and picking up are both refused, so it
        // changes only through clicked and quickMoveStack.
        addSlot(new Slot(sample, 0, 12, 35) {
            public boolean mayPlace(ItemStack stack) { return false; }
            public boolean mayPickup(Player player) { return false; }
        });
        // Menu indices 1 to 27 map to inventory slots 9 to 35 in three rows of nine; for example i
        // = 10 gives slot 19 at x 30, y 248. Indices 28 to 36 below map to hotbar slots 0 to 8.
        for (int i = 0; i < 27; i++) addSlot(new Slot(inventory, i + 9, 12 + 18 * (i % 9), 230 + 18 * (i / 9)));
        for (int i = 0; i < 9; i++) addSlot(new Slot(inventory, i, 12 + 18 * i, 288));
    }

    public ItemStack module() {
        return inventory.getItem(moduleSlot);
    }

    public ItemStack sample() {
        return sample.getItem(0);
    }

    public boolean stillValid(Player player) {
        // Compares by identity rather than equality, so a moved, swapped or re-created stack ends
        // editing even if it compares equal.
        return FilterRules.isModule(module()) && module() == original;
    }

    public void clicked(int slot, int button, ContainerInput action, Player player) {
        if (!stillValid(player)) return;
        // A PICKUP on the sample slot stores a one-item copy of the carried stack, or clears the
        // sample when nothing is carried. The carried stack is left as it was, and other actions
        // on this slot change nothing.
        if (slot == 0) {
            // Sample-binding only: this scratch item is not part of the editing player's inventory.
            if (action == ContainerInput.PICKUP) sample.setItem(0, getCarried().isEmpty()
                    ? ItemStack.EMPTY : getCarried().copyWithCount(1));
            broadcastChanges();
            return;
        }
        // A sample may be dragged FROM a player slot, but the live module cannot be moved.
        if (slot > 0 && slot < slots.size() && slots.get(slot).container == inventory
                && slots.get(slot).getContainerSlot() == moduleSlot) return;
        // Swaps, throws and collect-all are dropped. Other actions on non-module slots, including
        // negative outside-click ids, fall through to the normal handling.
        if (action == ContainerInput.SWAP || action == ContainerInput.THROW
                || action == ContainerInput.PICKUP_ALL) return;
        super.clicked(slot, button, action, player);
    }

    public ItemStack quickMoveStack(Player player, int index) {
        // Index 0 is excluded, so the sample slot is never copied onto itself.
        if (stillValid(player) && index > 0 && index < slots.size()) {
            ItemStack stack = slots.get(index).getItem();
            // Non-consuming sample binding: never move the stack out of its real inventory slot.
            if (!stack.isEmpty() && slots.get(index).getContainerSlot() != moduleSlot)
                sample.setItem(0, stack.copyWithCount(1));
        }
        // Returning empty reports that nothing was transferred, so the shift-click ends after the
        // sample is recorded.
        return ItemStack.EMPTY;
    }

    public void edit(Player player, int action, String text) {
        if (!stillValid(player)) return;
        try {
            // This copies the saved rules into a mutable list. Nothing is written back until the
            // save below.
            ArrayList<FilterRules.Rule> list = new ArrayList<>(FilterRules.read(module()).entries());
            if (action == 0) {
                FilterRules.Rule r = FilterRules.parseRule(text);
                // Duplicates and additions beyond ModConfig.filterRuleLimit() are dropped without
                // notice, but the unchanged list is still saved.
                if (!list.contains(r) && list.size() < ModConfig.filterRuleLimit()) list.add(r);
            } else if (action == 1) {
                // Non-numeric text throws NumberFormatException, which the catch below absorbs.
                int index = Integer.parseInt(text);
                // An out-of-range index, such as -1 on a three-rule list, returns before any save.
                if (index < 0 || index >= list.size()) return;
                list.remove(index);
            } else if (action == 2) list.clear();
            else return;
            // Writes the new list onto the live module stack, then marks the inventory changed and
            // syncs the slots.
            new FilterRules(list).save(module());
            inventory.setChanged();
            broadcastChanges();
        } catch (RuntimeException ignored) {
            // Malformed predicate text is discarded; never persist a partially valid rule set.
        }
    }
}
