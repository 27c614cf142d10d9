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

/**
 * Stand-in: a block's drops, from data/<ns>/loot_table/blocks/<id>.json on the classpath (pools of
 * item and alternatives entries; functions set_count, apply_bonus ore_drops, copy_custom_data; the
 * match_tool condition on enchantments).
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
            roll(table, new Ctx(level, blockEntity, tool == null ? ItemStack.EMPTY : tool, level.getRandom()), out);
            return out;
        }
        Item own = state.getBlock().asItem();
        if (own != Items.AIR) out.add(new ItemStack(own));
        return out;
    }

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

    private record Ctx(ServerLevel level, BlockEntity be, ItemStack tool, RandomSource random) {}

    private static void roll(JsonObject table, Ctx c, List<ItemStack> out) {
        // Only a pool's rolls and entries are read; the game also checks the pool's conditions,
        // adds bonus_rolls and runs the pool's functions, none of which happens here.
        for (JsonElement p : array(table, "pools")) {
            JsonObject pool = p.getAsJsonObject();
            int rolls = number(pool.get("rolls"), c.random(), 1);
            for (int i = 0; i < rolls; i++) {
                List<JsonObject> entries = new ArrayList<>();
                for (JsonElement e : array(pool, "entries")) {
                    JsonObject entry = choose(e.getAsJsonObject(), c);
                    if (entry != null) entries.add(entry);
                }
                if (entries.isEmpty()) continue;
                // Picks uniformly among the entries that passed; the game draws by each entry's
                // weight and quality, so weighted tables drop in other proportions here.
                JsonObject entry = entries.get(c.random().nextInt(entries.size()));
                ItemStack stack = entry(entry);
                if (stack.isEmpty()) continue;
                apply(array(entry, "functions"), stack, c);
                if (!stack.isEmpty()) out.add(stack);
            }
        }
    }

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
        // Only item entries yield a stack; tag, loot_table and other entry types give nothing
        // here, unlike the game.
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
            switch (fn.get("function").getAsString().replace("minecraft:", "")) {
                // Always replaces the count; the game's set_count adds to it instead when its add
                // flag is set.
                case "set_count" -> stack.setCount(number(fn.get("count"), random, 1));
                case "apply_bonus" -> {
                    // ore_drops: with the enchantment at level lvl, the count is multiplied by 1 + a random 0..lvl (0 most likely).
                    int lvl = level(c.tool(), fn.get("enchantment").getAsString());
                    // The formula field is never read, so binomial_with_bonus_count and
                    // uniform_bonus_count functions get this ore_drops math too, unlike in the
                    // game.
                    if (lvl > 0) stack.setCount(stack.getCount() * (Math.max(0, random.nextInt(lvl + 2) - 1) + 1));
                }
                case "copy_custom_data" -> {
                    if (c.be() == null || !"block_entity".equals(fn.get("source").getAsString())) break;
                    CompoundTag from = c.be().saveWithoutMetadata(c.level().registryAccess());
                    for (JsonElement o : array(fn, "ops")) copy(from, stack, o.getAsJsonObject());
                }
                // Any other function is skipped here, where the game would apply it.
                default -> {}
            }
        }
    }

    /** One op: the value at the dotted source path goes to the dotted target path of the item's custom data. */
    private static void copy(CompoundTag from, ItemStack stack, JsonObject op) {
        Tag value = from;
        for (String key : op.get("source").getAsString().split("\\.")) {
            value = value instanceof CompoundTag c ? c.get(key) : null;
            if (value == null) return;
        }
        Tag found = value.copy();
        // The target is always overwritten, whatever op kind the table names, and paths split on
        // dots only, unlike the game's merge and append ops and its full path syntax.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            String[] path = op.get("target").getAsString().split("\\.");
            CompoundTag at = tag;
            for (int i = 0; i < path.length - 1; i++) {
                CompoundTag next = at.get(path[i]) instanceof CompoundTag c ? c : new CompoundTag();
                at.put(path[i], next);
                at = next;
            }
            at.put(path[path.length - 1], found);
        });
    }

    private static boolean conditions(JsonObject holder, Ctx c) {
        for (JsonElement cond : array(holder, "conditions")) if (!test(cond.getAsJsonObject(), c)) return false;
        return true;
    }

    /** match_tool on the tool's enchantments; other conditions pass. */
    private static boolean test(JsonObject cond, Ctx c) {
        // Every condition other than match_tool passes here, so survives_explosion, random_chance
        // and similar conditions never block an entry.
        if (!cond.get("condition").getAsString().replace("minecraft:", "").equals("match_tool")) return true;
        JsonObject predicates = cond.getAsJsonObject("predicate").getAsJsonObject("predicates");
        for (JsonElement e : array(predicates, "minecraft:enchantments")) {
            JsonObject en = e.getAsJsonObject();
            if (level(c.tool(), en.get("enchantments").getAsString()) < en.getAsJsonObject("levels").get("min").getAsInt()) return false;
        }
        return true;
    }

    private static int number(JsonElement n, RandomSource random, int fallback) {
        if (n == null) return fallback;
        if (n.isJsonPrimitive()) return n.getAsInt();
        JsonObject o = n.getAsJsonObject();
        int min = o.get("min").getAsInt(), max = o.get("max").getAsInt();
        // Only objects with min and max are read; other number providers such as binomial are not
        // handled here.
        return max <= min ? min : min + random.nextInt(max - min + 1);
    }

    private static JsonArray array(JsonObject o, String key) { return o.has(key) ? o.getAsJsonArray(key) : new JsonArray(); }
}
