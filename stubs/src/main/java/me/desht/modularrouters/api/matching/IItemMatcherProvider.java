// Stand-in for the Modular Routers API, written from the mod's calls.
package me.desht.modularrouters.api.matching;

import net.minecraft.world.item.ItemStack;

/** Offered by a filter item: builds a matcher from the filter stack as configured. */
@FunctionalInterface
public interface IItemMatcherProvider {
    IItemMatcher getMatcher(ItemStack filterStack);
}
