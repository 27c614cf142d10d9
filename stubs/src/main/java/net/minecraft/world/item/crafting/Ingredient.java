// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.common.crafting.ICustomIngredient;
import net.neoforged.neoforge.common.crafting.IngredientType;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * What a recipe slot accepts: listed items, an item tag, or a custom ingredient. In JSON: an item id,
 * "#tag", a list of item ids, or an object whose "neoforge:ingredient_type" (or "type") names a
 * custom ingredient type.
 */
public final class Ingredient implements Predicate<ItemStack> {
    private static final String CUSTOM_KEY = "neoforge:ingredient_type";

    public static final Codec<Ingredient> CODEC = Codec.of(new Codec.Enc<>() {
        public <T> DataResult<T> encode(DynamicOps<T> ops, Ingredient v) { return v.encode(ops); }
    }, new Codec.Dec<>() {
        public <T> DataResult<Ingredient> decode(DynamicOps<T> ops, T input) { return Ingredient.decode(ops, input); }
    });

    private final List<Item> items;
    private final TagKey<Item> tag;
    private final ICustomIngredient custom;

    private Ingredient(List<Item> items, TagKey<Item> tag, ICustomIngredient custom) { this.items = items; this.tag = tag; this.custom = custom; }

    public static Ingredient of(ItemLike... items) { return of(Stream.of(items)); }
    public static Ingredient of(Stream<? extends ItemLike> items) { return new Ingredient(items.map(ItemLike::asItem).distinct().toList(), null, null); }
    public static Ingredient of(TagKey<Item> tag) { return new Ingredient(List.of(), tag, null); }
    public static Ingredient of(ICustomIngredient custom) { return new Ingredient(List.of(), null, custom); }

    @Override public boolean test(ItemStack stack) {
        if (custom != null) return custom.test(stack);
        if (stack.isEmpty()) return false;
        return tag != null ? stack.is(tag) : items.contains(stack.getItem());
    }

    public Stream<Holder<Item>> items() {
        if (custom != null) return custom.items();
        if (tag != null) return StreamSupport.stream(BuiltInRegistries.ITEM.getTagOrEmpty(tag).spliterator(), false);
        return items.stream().map(Item::builtInRegistryHolder);
    }

    public boolean isEmpty() { return custom == null && tag == null && items.isEmpty(); }
    public boolean isSimple() { return custom == null || custom.isSimple(); }

    public SlotDisplay display() {
        if (custom != null) return custom.display();
        if (tag != null) return new SlotDisplay.TagSlotDisplay(tag);
        List<SlotDisplay> list = new ArrayList<>();
        // Each item gets a bare item display here. In the game, an item with a crafting remainder,
        // such as a water bucket, is shown together with that remainder.
        for (Item item : items) list.add(new SlotDisplay.ItemSlotDisplay(item));
        return list.size() == 1 ? list.getFirst() : new SlotDisplay.Composite(list);
    }

    @SuppressWarnings("unchecked")
    private <T> DataResult<T> encode(DynamicOps<T> ops) {
        if (custom != null) {
            IngredientType<ICustomIngredient> type = (IngredientType<ICustomIngredient>) custom.getType();
            Map<String, T> out = new LinkedHashMap<>();
            out.put(CUSTOM_KEY, ops.createString(String.valueOf(NeoForgeRegistries.INGREDIENT_TYPES.getKey(type))));
            return type.codec().encode(custom, ops, out).map(ops::createMap);
        }
        if (tag != null) return DataResult.success(ops.createString("#" + tag.location()));
        if (items.size() == 1) return DataResult.success(ops.createString(BuiltInRegistries.ITEM.getKey(items.getFirst()).toString()));
        return DataResult.success(ops.createList(items.stream().map(i -> ops.createString(BuiltInRegistries.ITEM.getKey(i).toString()))));
    }

    private static <T> DataResult<Ingredient> decode(DynamicOps<T> ops, T input) {
        DataResult<String> text = ops.getStringValue(input);
        if (text.isSuccess()) {
            String s = text.getOrThrow();
            if (s.startsWith("#")) {
                Identifier id = Identifier.tryParse(s.substring(1));
                return id == null ? DataResult.error(() -> "Bad tag " + s) : DataResult.success(of(TagKey.create(Registries.ITEM, id)));
            }
            return item(s).map(Ingredient::of);
        }
        DataResult<Map<String, T>> map = ops.getMapValues(input);
        if (map.isSuccess()) {
            Map<String, T> rest = new LinkedHashMap<>(map.getOrThrow());
            T typeValue = rest.containsKey(CUSTOM_KEY) ? rest.remove(CUSTOM_KEY) : rest.remove("type");
            if (typeValue == null) return DataResult.error(() -> "Ingredient object without " + CUSTOM_KEY);
            return ops.getStringValue(typeValue).flatMap(name -> {
                Identifier id = Identifier.tryParse(name);
                IngredientType<?> type = id == null ? null : NeoForgeRegistries.INGREDIENT_TYPES.getOptional(id).orElse(null);
                if (type == null) return DataResult.error(() -> "Unknown ingredient type " + name);
                return type.codec().decode(ops, rest).map(c -> of(c));
            });
        }
        DataResult<Stream<T>> list = ops.getStream(input);
        if (list.isSuccess()) {
            List<Item> out = new ArrayList<>();
            for (T t : list.getOrThrow().toList()) {
                DataResult<Item> r = ops.getStringValue(t).flatMap(Ingredient::item);
                if (r.isError()) return DataResult.error(r.error().get().messageSupplier());
                out.add(r.getOrThrow());
            }
            return out.isEmpty() ? DataResult.error(() -> "Empty ingredient list") : DataResult.success(new Ingredient(List.copyOf(out), null, null));
        }
        return DataResult.error(() -> "Not an ingredient: " + input);
    }

    private static DataResult<Item> item(String id) {
        Identifier key = Identifier.tryParse(id);
        Item item = key == null ? null : BuiltInRegistries.ITEM.getOptional(key).orElse(null);
        return item == null || key.getPath().equals("air") && key.getNamespace().equals("minecraft")
                ? DataResult.error(() -> "Unknown item " + id) : DataResult.success(item);
    }

    @Override public String toString() { return "Ingredient" + (custom != null ? custom : tag != null ? "#" + tag.location() : items); }
}
