/*
 * Works out how size upgrades, meaning upgrade family 3, affect a machine from the slot range
 * start to start+slots of its container. The first family-3 stack sets the kind and tier. count
 * adds up matching stacks under a configured limit, and extraSlots turns that count into added
 * slots. limit bounds how many upgrades a given slot may accept while keeping every size upgrade
 * identical.
 */
package dev.valdavik;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public final class ProcessingSizeInventory {
	private static final String[] TIERS = {"base", "iron", "gold", "diamond", "netherite"};

	private ProcessingSizeInventory() {
	}

	public static boolean isUpgradeSlot(int index, int start, int slots) {
		return index >= start && index < start + slots;
	}

	/**
	 * Returns the first family-3 stack in the range, or EMPTY when there is none.
	 */
	private static ItemStack first(Container inventory, int start, int slots) {
		for (int i = start; i < start + slots; i++)
			if (ValdaVik.upgradeFamily(inventory.getItem(i)) == 3) return inventory.getItem(i);
		return ItemStack.EMPTY;
	}

	public static int count(Container inventory, int start, int slots, String prefix) {
		ItemStack selected = first(inventory, start, slots);
		if (selected.isEmpty()) return 0;
		int count = 0;
		for (int i = start; i < start + slots; i++)
			if (ItemStack.isSameItemSameComponents(selected, inventory.getItem(i)))
				count += inventory.getItem(i).getCount();
		// For example, 5 matching items with a limit of 4 yield 4.
		return Math.min(ModConfig.value(prefix + ".sizeUpgradeLimit"), count);
	}

	public static int tier(Container inventory, int start, int slots) {
		// Negative tiers, including the result for an empty stack, fall back to index 0, "base".
		return Math.max(0, ValdaVik.upgradeTier(first(inventory, start, slots), 3));
	}

	public static int extraSlots(Container inventory, int start, int slots, String prefix) {
		// The long product avoids int overflow. For example, 3 upgrades at 4 slots each give 12,
		// which is then capped at the smaller of 15 and the configured maximum.
		long added = (long) count(inventory, start, slots, prefix) *
				ModConfig.value(prefix + "." + TIERS[tier(inventory, start, slots)] + "SizeSlots");
		return (int) Math.min(Math.min(15, ModConfig.value(prefix + ".maxExtraSlots")), added);
	}

	public static int limit(Container inventory, int start, int slots, String prefix, int index, ItemStack stack) {
		// A different size upgrade elsewhere in the range blocks insertion. Otherwise the slot may
		// take the configured limit minus the upgrades already present, so a limit of 8 with 5
		// elsewhere gives 3.
		if (!isUpgradeSlot(index, start, slots) || ValdaVik.upgradeFamily(stack) != 3) return 0;
		int other = 0;
		for (int i = start; i < start + slots; i++) if (i != index && ValdaVik.upgradeFamily(inventory.getItem(i)) == 3) {
			if (!ItemStack.isSameItemSameComponents(inventory.getItem(i), stack)) return 0;
			other += inventory.getItem(i).getCount();
		}
		return Math.max(0, Math.min(stack.getMaxStackSize(), ModConfig.value(prefix + ".sizeUpgradeLimit") - other));
	}
}
