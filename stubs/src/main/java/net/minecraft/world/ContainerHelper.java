// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class ContainerHelper {
    private ContainerHelper() {}

    public static ItemStack removeItem(List<ItemStack> items, int slot, int amount) {
        return slot >= 0 && slot < items.size() && !items.get(slot).isEmpty() && amount > 0
                ? items.get(slot).split(amount) : ItemStack.EMPTY;
    }

    public static ItemStack takeItem(List<ItemStack> items, int slot) {
        return slot >= 0 && slot < items.size() ? items.set(slot, ItemStack.EMPTY) : ItemStack.EMPTY;
    }

    /** Writes the non-empty slots as an "Items" list of {Slot, id, count, components}. */
    public static void saveAllItems(ValueOutput out, List<ItemStack> items) { saveAllItems(out, items, true); }

    public static void saveAllItems(ValueOutput out, List<ItemStack> items, boolean allowEmpty) {
        List<ItemStackWithSlot> list = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) if (!items.get(i).isEmpty()) list.add(new ItemStackWithSlot(i, items.get(i)));
        if (!list.isEmpty() || allowEmpty) out.store("Items", ItemStackWithSlot.CODEC.listOf(), list);
    }

    public static void loadAllItems(ValueInput in, List<ItemStack> items) {
        for (ItemStackWithSlot e : in.read("Items", ItemStackWithSlot.CODEC.listOf()).orElse(List.of()))
            if (e.isValidInContainer(items.size())) items.set(e.slot(), e.stack());
    }
}
