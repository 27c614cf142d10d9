// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.world.item;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagLoader;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Stand-in: a block's drops, from data/<ns>/loot_table/blocks/<id>.json on the classpath (pools of
 * item and alternatives entries; functions set_count, apply_bonus, copy_custom_data; the conditions
 * named in test()).
 * With no table a block drops its own item (crops decide their drops themselves).
 */
public final class BlockLoot {
    private static Map<Identifier, URL> tables;
    private static final Map<Identifier, JsonObject> PARSED = new HashMap<>();

    private BlockLoot() {}

    public static List<ItemStack> drops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity, Entity breaker, ItemStack tool) {
        List<ItemStack> out = new ArrayList<>();
        if (state.isAir()) return out;
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        JsonObject table = table(Identifier.fromNamespaceAndPath(id.getNamespace(), "blocks/" + id.getPath()));
        if (table != null) {
            roll(table, new Ctx(state, level, blockEntity, tool == null ? ItemStack.EMPTY : tool, level.getRandom()), out);
            return out;
        }
        Item own = state.getBlock().asItem();
        if (own != Items.AIR) out.add(new ItemStack(own));
        return out;
    }

    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> p) { return p.getName(state.getValue(p)); }

    private static synchronized JsonObject table(Identifier id) {
        if (tables == null) {
            tables = new HashMap<>();
            TagLoader.listResources("loot_table").forEach((key, urls) -> tables.put(key, urls.getLast()));
        }
        URL url = tables.get(id);
        if (url == null) return null;
        return PARSED.computeIfAbsent(id, k -> {
            try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(r).getAsJsonObject();
            } catch (Exception e) {
                throw new IllegalStateException("Bad loot table " + url, e);
            }
        });
    }

    private record Ctx(BlockState state, ServerLevel level, BlockEntity be, ItemStack tool, RandomSource random) {}

    private static void roll(JsonObject table, Ctx c, List<ItemStack> out) {
        for (JsonElement p : array(table, "pools")) {
            JsonObject pool = p.getAsJsonObject();
            if (!conditions(pool, c)) continue;
            int rolls = number(pool.get("rolls"), c.random(), 1);
            for (int i = 0; i < rolls; i++) {
                List<JsonObject> entries = new ArrayList<>();
                int total = 0;
                for (JsonElement e : array(pool, "entries")) {
                    JsonObject entry = choose(e.getAsJsonObject(), c);
                    if (entry != null) { entries.add(entry); total += weight(entry); }
                }
                if (total <= 0) continue;
                int pick = c.random().nextInt(total);
                for (JsonObject entry : entries) {
                    pick -= weight(entry);
                    if (pick >= 0) continue;
                    ItemStack stack = entry(entry);
                    if (stack.isEmpty()) break;
                    apply(array(entry, "functions"), stack, c);
                    apply(array(pool, "functions"), stack, c);
                    apply(array(table, "functions"), stack, c);
                    if (!stack.isEmpty()) out.add(stack);
                    break;
                }
            }
        }
    }

    private static int weight(JsonObject entry) { return entry.has("weight") ? entry.get("weight").getAsInt() : 1; }

    /** The entry if its conditions pass; for alternatives, the first child that passes. */
    private static JsonObject choose(JsonObject entry, Ctx c) {
        if (!conditions(entry, c)) return null;
        if (!entry.has("type") || !entry.get("type").getAsString().replace("minecraft:", "").equals("alternatives")) return entry;
        for (JsonElement child : array(entry, "children")) {
            JsonObject chosen = choose(child.getAsJsonObject(), c);
            if (chosen != null) return chosen;
        }
        return null;
    }

    private static ItemStack entry(JsonObject entry) {
        String type = entry.has("type") ? entry.get("type").getAsString() : "minecraft:item";
        if (!type.equals("minecraft:item") && !type.equals("item")) return ItemStack.EMPTY;
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(entry.get("name").getAsString()));
        return item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
    }

    private static int level(ItemStack tool, String enchantment) {
        return BuiltInRegistries.ENCHANTMENT.get(Identifier.parse(enchantment))
                .map(h -> EnchantmentHelper.getItemEnchantmentLevel(h, tool)).orElse(0);
    }

    private static void apply(JsonArray functions, ItemStack stack, Ctx c) {
        RandomSource random = c.random();
        for (JsonElement f : functions) {
            JsonObject fn = f.getAsJsonObject();
            if (!conditions(fn, c)) continue;
            switch (fn.get("function").getAsString().replace("minecraft:", "")) {
                case "set_count" -> stack.setCount(
                        (fn.has("add") && fn.get("add").getAsBoolean() ? stack.getCount() : 0) + number(fn.get("count"), random, 1));
                case "apply_bonus" -> {
                    int lvl = level(c.tool(), fn.get("enchantment").getAsString());
                    JsonObject par = fn.has("parameters") ? fn.getAsJsonObject("parameters") : new JsonObject();
                    int n = stack.getCount();
                    switch (fn.get("formula").getAsString().replace("minecraft:", "")) {
                        case "ore_drops" -> { if (lvl > 0) n *= Math.max(0, random.nextInt(lvl + 2) - 1) + 1; }
                        case "uniform_bonus_count" -> n += random.nextInt(par.get("bonusMultiplier").getAsInt() * lvl + 1);
                        case "binomial_with_bonus_count" -> {
                            for (int i = 0; i < lvl + par.get("extra").getAsInt(); i++) if (random.nextFloat() < par.get("probability").getAsFloat()) n++;
                        }
                        default -> {}
                    }
                    stack.setCount(n);
                }
                case "copy_custom_data" -> {
                    if (c.be() == null || !"block_entity".equals(source(fn))) break;
                    CompoundTag from = c.be().saveWithoutMetadata(c.level().registryAccess());
                    for (JsonElement o : array(fn, "ops")) copy(from, stack, o.getAsJsonObject());
                }
                default -> {}
            }
        }
    }

    private static String source(JsonObject fn) {
        JsonElement s = fn.get("source");
        if (s == null) return "";
        return (s.isJsonObject() ? s.getAsJsonObject().get("type").getAsString() : s.getAsString()).replace("minecraft:", "");
    }

    /** One op: the value at the dotted source path goes to the dotted target path of the item's custom data. */
    private static void copy(CompoundTag from, ItemStack stack, JsonObject op) {
        Tag value = from;
        for (String key : op.get("source").getAsString().split("\\.")) {
            value = value instanceof CompoundTag c ? c.get(key) : null;
            if (value == null) return;
        }
        Tag found = value.copy();
        String mode = op.has("op") ? op.get("op").getAsString() : "replace";
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            String[] path = op.get("target").getAsString().split("\\.");
            CompoundTag at = tag;
            for (int i = 0; i < path.length - 1; i++) {
                CompoundTag next = at.get(path[i]) instanceof CompoundTag c ? c : new CompoundTag();
                at.put(path[i], next);
                at = next;
            }
            String last = path[path.length - 1];
            Tag old = at.get(last);
            if (mode.equals("merge") && old instanceof CompoundTag o && found instanceof CompoundTag n) o.merge(n);
            else if (mode.equals("append") && old instanceof ListTag o) { if (found instanceof ListTag n) o.addAll(n); else o.add(found); }
            else at.put(last, found);
        });
    }

    private static boolean conditions(JsonObject holder, Ctx c) {
        for (JsonElement cond : array(holder, "conditions")) if (!test(cond.getAsJsonObject(), c)) return false;
        return true;
    }

    /** block_state_property, match_tool (items, enchantments), random_chance, inverted, any_of, all_of; others pass. */
    private static boolean test(JsonObject cond, Ctx c) {
        BlockState state = c.state();
        switch (cond.get("condition").getAsString().replace("minecraft:", "")) {
            case "inverted" -> { return !test(cond.getAsJsonObject("term"), c); }
            case "all_of" -> { for (JsonElement t : array(cond, "terms")) if (!test(t.getAsJsonObject(), c)) return false; return true; }
            case "any_of" -> { for (JsonElement t : array(cond, "terms")) if (test(t.getAsJsonObject(), c)) return true; return false; }
            case "random_chance" -> { return c.random().nextFloat() < cond.get("chance").getAsFloat(); }
            case "match_tool" -> { return matchesTool(cond.has("predicate") ? cond.getAsJsonObject("predicate") : new JsonObject(), c.tool()); }
            case "block_state_property" -> {
                if (cond.has("block") && !BuiltInRegistries.BLOCK.getKey(state.getBlock()).equals(Identifier.parse(cond.get("block").getAsString()))) return false;
                if (!cond.has("properties")) return true;
                for (var e : cond.getAsJsonObject("properties").entrySet()) {
                    for (Property<?> p : state.getProperties()) {
                        if (p.getName().equals(e.getKey()) && e.getValue().isJsonPrimitive()
                                && !valueName(state, p).equals(e.getValue().getAsString())) return false;
                    }
                }
                return true;
            }
            default -> { return true; }
        }
    }

    private static boolean matchesTool(JsonObject predicate, ItemStack tool) {
        if (predicate.has("items")) {
            JsonElement items = predicate.get("items");
            List<JsonElement> ids = new ArrayList<>();
            if (items.isJsonArray()) items.getAsJsonArray().forEach(ids::add); else ids.add(items);
            boolean any = false;
            for (JsonElement id : ids) {
                String name = id.getAsString();
                any |= name.startsWith("#") ? tool.is(net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.ITEM, Identifier.parse(name.substring(1))))
                        : tool.is(BuiltInRegistries.ITEM.getValue(Identifier.parse(name))) && !tool.isEmpty();
            }
            if (!any) return false;
        }
        JsonObject sub = predicate.has("predicates") ? predicate.getAsJsonObject("predicates") : new JsonObject();
        for (JsonElement e : array(sub, "minecraft:enchantments")) {
            JsonObject en = e.getAsJsonObject();
            JsonElement names = en.get("enchantments");
            int min = 1;
            if (en.has("levels")) { JsonElement l = en.get("levels"); min = l.isJsonPrimitive() ? l.getAsInt() : l.getAsJsonObject().has("min") ? l.getAsJsonObject().get("min").getAsInt() : 1; }
            int best = 0;
            if (names == null) best = tool.getEnchantments().isEmpty() ? 0 : Integer.MAX_VALUE;
            else if (names.isJsonArray()) { for (JsonElement n : names.getAsJsonArray()) best = Math.max(best, level(tool, n.getAsString())); }
            else best = level(tool, names.getAsString());
            if (best < min) return false;
        }
        return true;
    }

    private static int number(JsonElement n, RandomSource random, int fallback) {
        if (n == null) return fallback;
        if (n.isJsonPrimitive()) return (int) n.getAsFloat();
        JsonObject o = n.getAsJsonObject();
        if (o.has("value")) return (int) o.get("value").getAsFloat();
        if (o.has("min") && o.has("max")) {
            int min = (int) Math.floor(o.get("min").getAsFloat()), max = (int) Math.floor(o.get("max").getAsFloat());
            return max <= min ? min : min + random.nextInt(max - min + 1);
        }
        return fallback;
    }

    private static JsonArray array(JsonObject o, String key) { return o.has(key) ? o.getAsJsonArray(key) : new JsonArray(); }
}
