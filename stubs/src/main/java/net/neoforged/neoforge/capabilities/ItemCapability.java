// Stand-in for NeoForge 21.11 (the loader), written from the mod's calls.
package net.neoforged.neoforge.capabilities;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A kind of item capability; providers are registered per item. */
public final class ItemCapability<T, C> {
    private final Identifier name;
    private final Map<Item, ICapabilityProvider<ItemStack, C, T>> providers = new HashMap<>();

    private ItemCapability(Identifier name) { this.name = name; }

    public static <T, C> ItemCapability<T, C> create(Identifier name, Class<T> type, Class<C> context) {
        return new ItemCapability<>(name);
    }

    public static <T> ItemCapability<T, Void> createVoid(Identifier name, Class<T> type) {
        return new ItemCapability<>(name);
    }

    public Identifier name() { return name; }

    /**
     * A second provider for the same item replaces the first here, whereas NeoForge keeps every
     * provider and asks them in order.
     */
    void register(Item item, ICapabilityProvider<ItemStack, C, T> provider) { providers.put(item, provider); }

    public T getCapability(ItemStack stack, C context) {
        if (stack.isEmpty()) return null;
        ICapabilityProvider<ItemStack, C, T> provider = providers.get(stack.getItem());
        return provider == null ? null : provider.getCapability(stack, context);
    }

    @Override public String toString() { return "ItemCapability[" + name + "]"; }
}
