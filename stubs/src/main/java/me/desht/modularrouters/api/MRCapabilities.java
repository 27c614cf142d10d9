// Stand-in for the Modular Routers API, written from the mod's calls.
package me.desht.modularrouters.api;

import me.desht.modularrouters.api.matching.IItemMatcherProvider;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.capabilities.ItemCapability;

public final class MRCapabilities {
    public static final ItemCapability<IItemMatcherProvider, Void> ITEM_MATCHER =
            ItemCapability.createVoid(Identifier.fromNamespaceAndPath("modularrouters", "item_matcher"), IItemMatcherProvider.class);

    private MRCapabilities() {}
}
