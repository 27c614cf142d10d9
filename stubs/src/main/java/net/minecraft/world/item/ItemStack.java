// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.FuelValues;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.ItemCapability;
import net.neoforged.neoforge.common.ItemAbility;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/** A count of an item plus its component changes against the item's defaults. */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0, DataComponentPatch.EMPTY);

    /** Registered non-air item by id. */
    public static final Codec<Item> ITEM_CODEC = Identifier.CODEC.flatXmap(id -> {
        Optional<Item> item = BuiltInRegistries.ITEM.getOptional(id);
        return item.isPresent() && item.get() != Items.AIR ? DataResult.success(item.get()) : DataResult.error(() -> "Unknown item " + id);
    }, item -> DataResult.success(BuiltInRegistries.ITEM.getKey(item)));
    /** {"id": ..., "count": n (1 when absent), "components": {...}}. */
    public static final MapCodec<ItemStack> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            ITEM_CODEC.fieldOf("id").forGetter(ItemStack::getItem),
            Codec.intRange(1, 99).optionalFieldOf("count", 1).forGetter(ItemStack::getCount),
            DataComponentPatch.CODEC.optionalFieldOf("components", DataComponentPatch.EMPTY).forGetter(ItemStack::getComponentsPatch))
            .apply(i, ItemStack::new));
    public static final Codec<ItemStack> CODEC = MAP_CODEC.codec().validate(s -> s.isEmpty() ? DataResult.error(() -> "Empty stack") : DataResult.success(s));
    /** Like CODEC, but the empty stack is an empty map. */
    public static final Codec<ItemStack> OPTIONAL_CODEC = Codec.of(new Codec.Enc<>() {
        public <T> DataResult<T> encode(DynamicOps<T> ops, ItemStack v) { return v.isEmpty() ? DataResult.success(ops.emptyMap()) : CODEC.encodeStart(ops, v); }
    }, new Codec.Dec<>() {
        public <T> DataResult<ItemStack> decode(DynamicOps<T> ops, T in) {
            var map = ops.getMapValues(in);
            return in == null || in.equals(ops.empty()) || map.isSuccess() && map.getOrThrow().isEmpty() ? DataResult.success(EMPTY) : CODEC.parse(ops, in);
        }
    });

    /**
     * Both stream codecs go through the map codec here; the game writes its own binary layout of
     * count, item holder and component patch.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = ByteBufCodecs.fromCodecWithRegistries(OPTIONAL_CODEC);
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = ByteBufCodecs.fromCodecWithRegistries(CODEC);

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Optional<?>> patch = new LinkedHashMap<>();

    public ItemStack(ItemLike item) { this(item, 1); }
    public ItemStack(Holder<Item> item) { this(item.value(), 1); }
    public ItemStack(Holder<Item> item, int count) { this(item.value(), count); }
    public ItemStack(ItemLike item, int count) { this(item, count, DataComponentPatch.EMPTY); }

    public ItemStack(ItemLike item, int count, DataComponentPatch components) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
        patch.putAll(components.entries());
    }

    // ---- item and count ----
    public boolean isEmpty() { return item == null || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public Holder<Item> typeHolder() { return getItem().builtInRegistryHolder(); }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { this.count = count; }
    public void grow(int n) { setCount(count + n); }
    public void shrink(int n) { grow(-n); }
    public void limitSize(int max) { if (!isEmpty() && count > max) setCount(max); }

    public ItemStack split(int n) {
        int take = Math.min(n, getCount());
        ItemStack out = copyWithCount(take);
        shrink(take);
        return out;
    }
    public ItemStack copy() { return isEmpty() ? EMPTY : copyWithCount(count); }
    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack s = new ItemStack(item, n);
        s.patch.putAll(patch);
        return s;
    }

    public boolean is(Item other) { return getItem() == other; }
    public boolean is(TagKey<Item> tag) { return typeHolder().is(tag); }
    public boolean is(Holder<Item> other) { return getItem() == other.value(); }
    public boolean is(Predicate<Holder<Item>> test) { return test.test(typeHolder()); }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.is(b.getItem()); }
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        return a.isEmpty() && b.isEmpty() || a.patch.equals(b.patch);
    }
    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    public int getMaxStackSize() { return getOrDefault(DataComponents.MAX_STACK_SIZE, 1); }
    public boolean isStackable() { return getMaxStackSize() > 1 && (!isDamageableItem() || !isDamaged()); }

    // ---- components ----
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        // A stack whose count is zero or below gives null here even when its item or patch holds
        // the component; the game reads the components whatever the count.
        if (isEmpty()) return null;
        Optional<?> p = patch.get(type);
        return p != null ? (T) p.orElse(null) : item.components().get(type);
    }
    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) { T v = get(type); return v != null ? v : fallback; }
    public boolean has(DataComponentType<?> type) { return get(type) != null; }

    public <T> T set(DataComponentType<T> type, T value) {
        if (item == null) return null;
        T old = get(type);
        if (value == null) { remove(type); return old; }
        if (Objects.equals(item.components().get(type), value)) patch.remove(type);
        else patch.put(type, Optional.of(value));
        return old;
    }
    public <T> T remove(DataComponentType<? extends T> type) {
        if (item == null) return null;
        T old = get(type);
        if (item.components().has(type)) patch.put(type, Optional.empty()); else patch.remove(type);
        return old;
    }
    public <T> T update(DataComponentType<T> type, T fallback, UnaryOperator<T> change) {
        return set(type, change.apply(getOrDefault(type, fallback)));
    }

    public DataComponentMap getComponents() {
        if (isEmpty()) return DataComponentMap.EMPTY;
        DataComponentMap.Builder b = DataComponentMap.builder().addAll(item.components());
        patch.forEach((type, value) -> put(b, type, value.orElse(null)));
        return b.build();
    }
    @SuppressWarnings("unchecked")
    private static <T> void put(DataComponentMap.Builder b, DataComponentType<T> type, Object value) { b.set(type, (T) value); }

    public DataComponentPatch getComponentsPatch() { return isEmpty() ? DataComponentPatch.EMPTY : new DataComponentPatch(new LinkedHashMap<>(patch)); }

    @SuppressWarnings("unchecked")
    private <T> void put(DataComponentType<T> type, Object value) { if (value == null) remove(type); else set(type, (T) value); }

    // ---- names and enchantments ----
    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        if (name == null) name = get(DataComponents.ITEM_NAME);
        return name != null ? name : getItem().getName(this);
    }
    /** Stand-in: the tooltip (the name, then what ItemTooltipEvent listeners add). */
    public List<Component> getTooltipLines(Player player) {
        List<Component> lines = new ArrayList<>();
        lines.add(getHoverName());
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(this, player, lines));
        return lines;
    }

    private DataComponentType<ItemEnchantments> enchantmentsType() {
        return is(Items.ENCHANTED_BOOK) ? DataComponents.STORED_ENCHANTMENTS : DataComponents.ENCHANTMENTS;
    }
    public void enchant(Holder<Enchantment> enchantment, int level) {
        update(enchantmentsType(), ItemEnchantments.EMPTY, e -> e.upgrade(enchantment, level));
    }

    // ---- durability ----
    public boolean isDamageableItem() { return has(DataComponents.MAX_DAMAGE) && has(DataComponents.DAMAGE); }
    public boolean isDamaged() { return isDamageableItem() && getDamageValue() > 0; }
    public int getMaxDamage() { return getOrDefault(DataComponents.MAX_DAMAGE, 0); }
    public int getDamageValue() { return Math.max(0, Math.min(getOrDefault(DataComponents.DAMAGE, 0), getMaxDamage())); }
    /**
     * Only the lower bound is applied here; the game also caps damage at the item's maximum.
     */
    public void setDamageValue(int damage) { set(DataComponents.DAMAGE, Math.max(0, damage)); }

    /** Adds wear; a worn-out item loses one from the stack and reports its item to onBreak. */
    public void hurtAndBreak(int amount, ServerLevel level, ServerPlayer player, Consumer<Item> onBreak) {
        // Unlike the game, creative players still wear the item here, and Unbreaking never reduces
        // the amount.
        if (!isDamageableItem() || amount <= 0) return;
        int damage = getDamageValue() + amount;
        if (damage >= getMaxDamage()) {
            Item broken = getItem();
            shrink(1);
            setDamageValue(0);
            onBreak.accept(broken);
        } else {
            setDamageValue(damage);
        }
    }

    // ---- mining ----
    public boolean isCorrectToolForDrops(BlockState state) { Item i = getItem(); return i.mineable != null && state.is(i.mineable); }
    public float getDestroySpeed(BlockState state) { return isCorrectToolForDrops(state) ? getItem().miningSpeed : 1.0F; }

    // ---- fuel, remainder, use ----
    public int getBurnTime(RecipeType<?> type, FuelValues fuels) { return isEmpty() ? 0 : getItem().burnTime; }
    public ItemStackTemplate getCraftingRemainder() {
        Item r = isEmpty() ? null : getItem().getCraftingRemainder();
        return r == null ? null : new ItemStackTemplate(r.builtInRegistryHolder(), 1, DataComponentPatch.EMPTY);
    }
    public InteractionResult useOn(UseOnContext context) { return getItem().useOn(context); }
    public InteractionResult use(Level level, Player player, InteractionHand hand) { return getItem().use(level, player, hand); }
    public boolean canPerformAction(ItemAbility ability) { return !isEmpty() && getItem().canPerformAction(this, ability); }
    public <T> T getCapability(ItemCapability<T, Void> capability) { return capability.getCapability(this, null); }

    @Override public String toString() { return getCount() + " " + getItem() + (patch.isEmpty() ? "" : " " + patch); }
}
