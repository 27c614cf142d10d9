// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.world.item.ItemStack;

/** The level's fuel table; burn times themselves live with the items (ItemStack#getBurnTime). */
public final class FuelValues {
    public static final FuelValues STANDARD = new FuelValues();

    private FuelValues() {}

    public int burnDuration(ItemStack stack) { return stack.getBurnTime(null, this); }
    public boolean isFuel(ItemStack stack) { return burnDuration(stack) > 0; }
}
