// Stand-in for NeoForge 21.11 (the loader), written from the mod's calls.
package net.neoforged.neoforge.transfer.item;

import java.util.Objects;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.resource.Resource;

/** An immutable item kind with its data components, compared by item and components. */
public final class ItemResource implements Resource {
    public static final ItemResource EMPTY = new ItemResource(ItemStack.EMPTY);
    private final ItemStack prototype;

    private ItemResource(ItemStack prototype) { this.prototype = prototype; }

    public static ItemResource of(ItemStack stack) {
        return stack.isEmpty() ? EMPTY : new ItemResource(stack.copyWithCount(1));
    }

    public Item getItem() { return prototype.getItem(); }

    @Override public boolean isEmpty() { return prototype.isEmpty(); }

    public ItemStack toStack() { return prototype.copy(); }

    public ItemStack toStack(int count) { return isEmpty() || count <= 0 ? ItemStack.EMPTY : prototype.copyWithCount(count); }

    public boolean matches(ItemStack stack) {
        return isEmpty() ? stack.isEmpty() : ItemStack.isSameItemSameComponents(prototype, stack);
    }

    @Override public boolean equals(Object o) {
        return o instanceof ItemResource r && (r.isEmpty() ? isEmpty() : matches(r.prototype));
    }

    @Override public int hashCode() { return isEmpty() ? 0 : Objects.hashCode(getItem()); }

    @Override public String toString() { return "ItemResource[" + prototype + "]"; }
}
