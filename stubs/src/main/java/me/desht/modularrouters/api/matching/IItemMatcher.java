// Stand-in for the Modular Routers API, written from the mod's calls.
package me.desht.modularrouters.api.matching;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;

/** Decides whether a router module's filter lets a stack through. */
@FunctionalInterface
public interface IItemMatcher {
    boolean matchItem(ItemStack stack, Flags flags, HolderLookup.Provider registries);

    /** The module's match options (ignore components, tags...). */
    record Flags(boolean ignoreDamage, boolean ignoreComponents, boolean matchTags) {}
}
