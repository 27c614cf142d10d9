// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.common.ItemAbility;

/** An item type: its default components and behaviour when used. */
public class Item implements ItemLike {
    /** The item of each block (filled by BlockItem). */
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    private final Holder.Reference<Item> holder = BuiltInRegistries.ITEM.createIntrusiveHolder(this);
    private final DataComponentMap components;
    private final ResourceKey<Item> id;
    private final Item craftingRemainder;
    final int burnTime;
    private final Set<ItemAbility> abilities;
    final TagKey<Block> mineable;
    final float miningSpeed;

    public Item(Properties properties) {
        this.id = properties.id;
        this.craftingRemainder = properties.craftingRemainder;
        this.burnTime = properties.burnTime;
        this.abilities = Set.copyOf(properties.abilities);
        this.mineable = properties.mineable;
        this.miningSpeed = properties.miningSpeed;
        DataComponentMap.Builder b = DataComponentMap.builder().set(DataComponents.MAX_STACK_SIZE, properties.maxStackSize);
        if (properties.maxDamage > 0) b.set(DataComponents.MAX_DAMAGE, properties.maxDamage).set(DataComponents.DAMAGE, 0);
        properties.components.forEach((type, value) -> put(b, type, value));
        this.components = b.build();
    }

    @SuppressWarnings("unchecked")
    private static <T> void put(DataComponentMap.Builder b, DataComponentType<T> type, Object value) { b.set(type, (T) value); }

    public Holder.Reference<Item> builtInRegistryHolder() { return holder; }
    public DataComponentMap components() { return components; }
    @Override public Item asItem() { return this; }
    public ItemStack getDefaultInstance() { return new ItemStack(this); }
    public Item getCraftingRemainder() { return craftingRemainder; }
    public boolean canPerformAction(ItemStack stack, ItemAbility ability) { return abilities.contains(ability); }

    public String getDescriptionId() {
        // A missing id falls back to the registry key here; the game needs Properties.setId before
        // the item is built and fails without it.
        var key = id != null ? id.identifier() : BuiltInRegistries.ITEM.getKey(this);
        return key.toLanguageKey(this instanceof BlockItem ? "block" : "item");
    }
    public Component getName() { return Component.translatable(getDescriptionId()); }
    public Component getName(ItemStack stack) { return getName(); }

    /**
     * Always PASS here; the game's default use acts on components such as consumable and
     * equippable.
     */
    public InteractionResult use(Level level, Player player, InteractionHand hand) { return InteractionResult.PASS; }
    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }

    @Override public String toString() { return String.valueOf(BuiltInRegistries.ITEM.getKey(this)); }

    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        int burnTime;
        Item craftingRemainder;
        ResourceKey<Item> id;
        TagKey<Block> mineable;
        float miningSpeed = 1.0F;
        final Set<ItemAbility> abilities = new java.util.HashSet<>();
        final Map<DataComponentType<?>, Object> components = new java.util.LinkedHashMap<>();

        public Properties stacksTo(int size) { maxStackSize = size; return this; }
        public Properties durability(int damage) { maxDamage = damage; maxStackSize = 1; return this; }
        public Properties craftRemainder(Item item) { craftingRemainder = item; return this; }
        public Properties setId(ResourceKey<Item> key) { id = key; return this; }
        public <T> Properties component(DataComponentType<T> type, T value) { components.put(type, value); return this; }
        /** Stand-in: ticks the item burns as furnace fuel. */
        public Properties fuel(int ticks) { burnTime = ticks; return this; }
        /** Stand-in: a tool that mines the blocks of this tag at this speed (and may harvest them). */
        public Properties tool(TagKey<Block> blocks, float speed) { mineable = blocks; miningSpeed = speed; return this; }
        /** Stand-in: tool actions the item can perform (a hoe tills). */
        public Properties abilities(ItemAbility... list) { abilities.addAll(java.util.List.of(list)); return this; }
    }
}
