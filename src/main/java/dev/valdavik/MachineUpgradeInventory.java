/*
 * Works out how speed and efficiency upgrades in a machine's slot range change its recipe time and
 * energy cost, with caps and bonuses read from config under a per-machine prefix. Only stacks
 * identical to the first upgrade of a family count, and limit keeps a slot range from mixing
 * different stacks of one family.
 */
package dev.valdavik;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public final class MachineUpgradeInventory {
    private static final String[] TIERS = {"base", "iron", "gold", "diamond", "netherite"};

    private MachineUpgradeInventory() {}

    // Upgrade family 4 is speed, family 5 is energy efficiency.
    public static boolean accepts(ItemStack stack) {
        int family = ValdaVik.upgradeFamily(stack);
        return family == 4 || family == 5;
    }

    private static int cap(String prefix, int family) {
        return family == 4 ? ModConfig.value(prefix + ".speedUpgradeLimit")
                : family == 5 ? ModConfig.value(prefix + ".efficiencyUpgradeLimit") : 0;
    }

    private static ItemStack first(Container inventory, int start, int slots, int family) {
        for (int i = start; i < start + slots; i++) {
            if (ValdaVik.upgradeFamily(inventory.getItem(i)) == family) return inventory.getItem(i);
        }
        return ItemStack.EMPTY;
    }

    /**
     * Sums every slot identical to the first stack of the family, then caps the total at the
     * configured limit.
     */
    public static int count(Container inventory, int start, int slots, String prefix, int family) {
        if (family != 4 && family != 5) return 0;
        ItemStack selected = first(inventory, start, slots, family);
        int count = 0;
        for (int i = start; i < start + slots; i++) {
            if (ItemStack.isSameItemSameComponents(selected, inventory.getItem(i))) count += inventory.getItem(i).getCount();
        }
        return Math.min(cap(prefix, family), count);
    }

    public static int tier(Container inventory, int start, int slots, int family) {
        return Math.max(0, ValdaVik.upgradeTier(first(inventory, start, slots, family), family));
    }

    /**
     * How many of stack may go into slot index: 0 outside the range, for non-upgrades, or when
     * another slot holds a different stack of the family; e.g. cap 8 with 3 elsewhere allows 5.
     */
    public static int limit(Container inventory, int start, int slots, String prefix, int index, ItemStack stack) {
        if (index < start || index >= start + slots || !accepts(stack)) return 0;
        int family = ValdaVik.upgradeFamily(stack);
        int other = 0;
        for (int i = start; i < start + slots; i++) {
            if (i == index || ValdaVik.upgradeFamily(inventory.getItem(i)) != family) continue;
            if (!ItemStack.isSameItemSameComponents(inventory.getItem(i), stack)) return 0;
            other += inventory.getItem(i).getCount();
        }
        return Math.max(0, Math.min(stack.getMaxStackSize(), cap(prefix, family) - other));
    }

    /**
     * Divides baseTicks by 1 + count × tier bonus, rounding up; e.g. 200 ticks, 2 upgrades and
     * bonus 1 give 67.
     */
    public static int recipeTicks(Container inventory, int start, int slots, String prefix, int baseTicks) {
        long speed = 1L + (long) count(inventory, start, slots, prefix, 4)
                * ModConfig.value(prefix + "." + TIERS[tier(inventory, start, slots, 4)] + "SpeedBonus");
        return (int) Math.max(1L, (baseTicks + speed - 1) / speed);
    }

    /**
     * Subtracts count × reduction × 2^tier, but not below the smaller of baseCost and the minimum;
     * e.g. base 100, 2 upgrades, reduction 5 and tier 2 give 60.
     */
    public static int energyCost(Container inventory, int start, int slots, String prefix, int baseCost) {
        int floor = Math.min(baseCost, ModConfig.value(prefix + ".minimumEnergyCost"));
        long reduction = (long) count(inventory, start, slots, prefix, 5)
                * ModConfig.value(prefix + ".efficiencyReduction")
                * (1L << tier(inventory, start, slots, 5));
        return (int) Math.max(floor, baseCost - reduction);
    }

    /**
     * Scales progress to the new duration and keeps it below currentTicks; e.g. 50 of 100 becomes
     * 30 of 60.
     */
    public static int rescaleProgress(int progress, int previousTicks, int currentTicks) {
        return (int) Math.clamp((long) Math.max(0, progress) * Math.max(1, currentTicks) / Math.max(1, previousTicks),
                0L, Math.max(0, currentTicks - 1));
    }
}
