/*
 * Exposes the filter item to Modular Routers as an item matcher built from the stack's saved
 * filter rules, gated by a config flag.
 */
package dev.valdavik;

import me.desht.modularrouters.api.MRCapabilities;

import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

/** Optional Modular Routers integration. */
public final class RouterFilterCompat {
    public static void register(RegisterCapabilitiesEvent event) {
        event.registerItem(MRCapabilities.ITEM_MATCHER, (stack, context) -> {
            if (!ModConfig.flag("compatibility.modularRoutersFilterEnabled")) return null;
            return configured -> {
                FilterRules rules = FilterRules.read(configured);
                // The flag is checked again on every match, so a matcher built while it was on
                // stops matching once it is turned off. Rules are read once per getMatcher call.
                return (candidate, flags, registries) -> ModConfig.flag("compatibility.modularRoutersFilterEnabled")
                        && rules.matches(candidate, registries);
            };
        }, ValdaVik.FILTER.get());
    }
}
