// Stand-in for the Applied Energistics 2 API, written from the mod's calls.
package appeng.api.stacks;

import java.util.Objects;

import appeng.api.config.FuzzyMode;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** An item with its components, as a key. */
public final class AEItemKey extends AEKey {
    private final ItemStack stack;

    private AEItemKey(ItemStack stack) { this.stack = stack; }

    public static AEItemKey of(ItemStack stack) { return stack.isEmpty() ? null : new AEItemKey(stack.copyWithCount(1)); }

    public static AEItemKey of(ItemLike item) { return of(item.asItem().getDefaultInstance()); }

    /** The key as a stack of one; callers must not change it. */
    public ItemStack getReadOnlyStack() { return stack; }

    @Override public AEKeyType getType() { return AEKeyType.ITEMS; }

    @Override public boolean fuzzyEquals(AEKey other, FuzzyMode mode) {
        return other instanceof AEItemKey k && k.stack.getItem() == stack.getItem();
    }

    @Override public boolean equals(Object o) {
        return o instanceof AEItemKey k && ItemStack.isSameItemSameComponents(k.stack, stack);
    }

    @Override public int hashCode() { return Objects.hashCode(stack.getItem()); }

    @Override public String toString() { return "AEItemKey[" + stack + "]"; }
}
