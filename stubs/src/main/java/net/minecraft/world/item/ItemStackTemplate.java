// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentPatch;

/** An immutable description of a stack (recipe results, remainders); create() makes a fresh stack. */
public record ItemStackTemplate(Holder<Item> item, int count, DataComponentPatch components) {
    public static final MapCodec<ItemStackTemplate> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            ItemStack.ITEM_CODEC.fieldOf("id").forGetter(t -> t.item().value()),
            Codec.intRange(1, 99).optionalFieldOf("count", 1).forGetter(ItemStackTemplate::count),
            DataComponentPatch.CODEC.optionalFieldOf("components", DataComponentPatch.EMPTY).forGetter(ItemStackTemplate::components))
            .apply(i, (item, count, patch) -> new ItemStackTemplate(item.builtInRegistryHolder(), count, patch)));
    public static final Codec<ItemStackTemplate> CODEC = MAP_CODEC.codec();

    public ItemStackTemplate(Item item) { this(item.builtInRegistryHolder(), 1, DataComponentPatch.EMPTY); }

    public static ItemStackTemplate fromNonEmptyStack(ItemStack stack) {
        if (stack.isEmpty()) throw new IllegalArgumentException("Empty stack");
        return new ItemStackTemplate(stack.typeHolder(), stack.getCount(), stack.getComponentsPatch());
    }

    public ItemStack create() { return new ItemStack(item.value(), count, components); }
}
