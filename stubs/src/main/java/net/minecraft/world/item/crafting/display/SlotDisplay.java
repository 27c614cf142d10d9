// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.world.item.crafting.display;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;

/** What a recipe viewer shows in one slot; resolves to the stacks it stands for. */
public interface SlotDisplay {
    List<ItemStack> resolveForStacks(ContextMap context);

    default ItemStack resolveForFirstStack(ContextMap context) {
        List<ItemStack> stacks = resolveForStacks(context);
        return stacks.isEmpty() ? ItemStack.EMPTY : stacks.getFirst();
    }

    final class Empty implements SlotDisplay {
        public static final Empty INSTANCE = new Empty();
        private Empty() {}
        @Override public List<ItemStack> resolveForStacks(ContextMap context) { return List.of(); }
    }

    /** Every item that burns as furnace fuel. */
    final class AnyFuel implements SlotDisplay {
        public static final AnyFuel INSTANCE = new AnyFuel();
        private AnyFuel() {}
        /**
         * Ignores the context and keeps each registered item with a positive burn time; the game
         * lists the fuel items from the context's fuel values.
         */
        @Override public List<ItemStack> resolveForStacks(ContextMap context) {
            List<ItemStack> out = new ArrayList<>();
            for (Item item : BuiltInRegistries.ITEM) {
                ItemStack s = item.getDefaultInstance();
                if (s.getBurnTime(null, null) > 0) out.add(s);
            }
            return out;
        }
    }

    record ItemSlotDisplay(Holder<Item> item) implements SlotDisplay {
        public ItemSlotDisplay(Item item) { this(item.builtInRegistryHolder()); }
        @Override public List<ItemStack> resolveForStacks(ContextMap context) { return List.of(new ItemStack(item)); }
    }

    record ItemStackSlotDisplay(ItemStackTemplate stack) implements SlotDisplay {
        @Override public List<ItemStack> resolveForStacks(ContextMap context) { return List.of(stack.create()); }
    }

    record TagSlotDisplay(TagKey<Item> tag) implements SlotDisplay {
        /**
         * Uses the built-in item registry's tag, ignoring the context; the game looks it up in the
         * context's registries.
         */
        @Override public List<ItemStack> resolveForStacks(ContextMap context) {
            List<ItemStack> out = new ArrayList<>();
            for (Holder<Item> h : BuiltInRegistries.ITEM.getTagOrEmpty(tag)) out.add(new ItemStack(h));
            return out;
        }
    }

    record Composite(List<SlotDisplay> contents) implements SlotDisplay {
        @Override public List<ItemStack> resolveForStacks(ContextMap context) {
            List<ItemStack> out = new ArrayList<>();
            for (SlotDisplay d : contents) out.addAll(d.resolveForStacks(context));
            return out;
        }
    }
}
