/*
 * Holds an immutable list of typed include/exclude rules that decide whether an item stack, or a
 * block state, passes a module. Rules are stored as JSON. read and save keep them as a versioned
 * string in the stack's custom data, and parseRule and encode handle single rules. The constructor
 * compiles each rule once into identifiers, tag keys and decoded pointer paths, which matches
 * reuses on every test. sample and flatten turn one example stack into candidate rules of every
 * kind, including DATA rules over the JSON from describe.
 */
package dev.valdavik;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Immutable set of up to 64 typed bounded inclusion/exclusion rules. */
public final class FilterRules {
    /**
     * The constructor rejects lists above this count, while read silently drops any rules past it.
     */
    public static final int MAX_RULES = 64;
    /**
     * Serializes Rule records for encode and save; parseRule reads them back through the kind,
     * key, value and exclude names.
     */
    private static final Gson JSON = new Gson();
    public enum Kind { ITEM, MOD, ITEM_TAG, BLOCK_TAG, DATA }
    public record Rule(Kind kind, String key, String value, boolean exclude) {
        /**
         * Every Rule passes these checks. The key must be non-blank and at most 512 characters,
         * and the value at most 2048. MOD keys may use only lowercase letters, digits, '_', '.'
         * and '-'. ITEM and tag keys must parse as an Identifier. DATA keys must start with '/'
         * and carry a non-blank value that JsonParser accepts, because parseString throws on
         * malformed JSON.
         */
        public Rule { Objects.requireNonNull(kind); Objects.requireNonNull(key); Objects.requireNonNull(value); if (key.isBlank() || key.length() > 512 || value.length() > 2048) throw new IllegalArgumentException("Rule is too large or has no key"); if (kind == Kind.MOD && !key.matches("[a-z0-9_.-]+")) throw new IllegalArgumentException("Invalid mod ID"); if (kind != Kind.MOD && kind != Kind.DATA && Identifier.tryParse(key) == null) throw new IllegalArgumentException("Invalid resource ID"); if (kind == Kind.DATA && (!key.startsWith("/") || value.isBlank())) throw new IllegalArgumentException("Use a JSON pointer and JSON value"); if (kind == Kind.DATA) JsonParser.parseString(value); }
        /**
         * For example "- DATA /count = 10" or "+ MOD minecraft"; the screen searches and displays
         * this text.
         */
        public String label() { return (exclude ? "- " : "+ ") + kind + " " + key + (kind == Kind.DATA ? " = " + value : ""); }
    }
    private record CompiledRule(Rule rule, Identifier id, TagKey<Item> itemTag, TagKey<Block> blockTag, JsonElement expected, List<String> path) {}
    private final List<Rule> rules; private final List<CompiledRule> compiled; private final boolean hasIncludes;
    /**
     * Identifier.parse cannot fail here because Rule already checked the key with tryParse. A DATA
     * key drops its leading '/' and splits with limit -1, so empty segments survive. It then
     * unescapes "~1" before "~0", so "/components/a~1b" becomes ["components", "a/b"] and "~01"
     * becomes "~1" rather than "/".
     */
    public FilterRules(List<Rule> rules) { if (rules.size() > MAX_RULES) throw new IllegalArgumentException("Maximum 64 rules"); this.rules = List.copyOf(rules); this.hasIncludes = rules.stream().anyMatch(r -> !r.exclude()); this.compiled = this.rules.stream().map(r -> { Identifier id = r.kind() == Kind.ITEM || r.kind() == Kind.ITEM_TAG || r.kind()==Kind.BLOCK_TAG ? Identifier.parse(r.key()) : null; TagKey<Item> itemTag = r.kind()==Kind.ITEM_TAG ? TagKey.create(Registries.ITEM, id) : null; TagKey<Block> blockTag = r.kind()==Kind.BLOCK_TAG ? TagKey.create(Registries.BLOCK, id) : null; JsonElement expected = r.kind()==Kind.DATA ? JsonParser.parseString(r.value()) : null; List<String> path = r.kind()==Kind.DATA ? Arrays.stream(r.key().substring(1).split("/", -1)).map(segment -> segment.replace("~1", "/").replace("~0", "~")).toList() : List.of(); return new CompiledRule(r, id, itemTag, blockTag, expected, path); }).toList(); }
    public List<Rule> entries() { return rules; }
    public static boolean isFilter(ItemStack stack) { return !stack.isEmpty() && stack.is(ValdaVik.FILTER.get()); }
    public static boolean isModule(ItemStack stack) { return isFilter(stack) || !stack.isEmpty() && stack.is(ValdaVik.VOID.get()); }
    /**
     * A missing entry, a version other than 1, or any fault such as bad JSON, an absent field or
     * one invalid rule yields an empty set, never a partial one.
     */
    public static FilterRules read(ItemStack stack) { try { String text = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getStringOr("valdavik_filter", ""); if (text.isEmpty()) return new FilterRules(List.of()); JsonObject root = JsonParser.parseString(text).getAsJsonObject(); if (root.get("version").getAsInt()!=1) return new FilterRules(List.of()); ArrayList<Rule> out = new ArrayList<>(); for (JsonElement e : root.getAsJsonArray("rules")) { if (out.size()>=MAX_RULES) break; out.add(parseRule(e.toString())); } return new FilterRules(out); } catch (RuntimeException ex) { return new FilterRules(List.of()); } }
    /**
     * Throws when a field is absent or the kind name is unknown, which makes read discard the
     * whole stored list.
     */
    public static Rule parseRule(String text) { JsonObject o = JsonParser.parseString(text).getAsJsonObject(); return new Rule(Kind.valueOf(o.get("kind").getAsString()), o.get("key").getAsString(), o.get("value").getAsString(), o.get("exclude").getAsBoolean()); }
    public static String encode(Rule rule) { return JSON.toJson(rule); }
    /**
     * Writes the version-1 layout that read accepts, replacing any earlier value under the same
     * key.
     */
    public void save(ItemStack stack) { JsonObject root = new JsonObject(); root.addProperty("version", 1); root.add("rules", JSON.toJsonTree(rules)); CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putString("valdavik_filter", root.toString())); }
    public boolean matches(ItemStack stack, HolderLookup.Provider registries) { return matches(stack, null, registries); }
    /** Include mode is active iff at least one inclusion exists; a single exclusion always wins. */
    public boolean matches(ItemStack stack, BlockState state, HolderLookup.Provider registries) { if (rules.isEmpty()) return false; boolean included = !hasIncludes; JsonElement data = null; for (CompiledRule entry : compiled) { Rule r = entry.rule(); if (included && !r.exclude()) continue; boolean match = switch(r.kind()) { case ITEM -> !stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(entry.id()); case MOD -> state != null ? BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace().equals(r.key()) : !stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace().equals(r.key()); case ITEM_TAG -> !stack.isEmpty() && stack.is(entry.itemTag()); case BLOCK_TAG -> state != null ? state.is(entry.blockTag()) : !stack.isEmpty() && stack.getItem() instanceof BlockItem b && b.getBlock().defaultBlockState().is(entry.blockTag()); case DATA -> { if (data == null) data = describe(stack, registries); yield Objects.equals(pointer(data, entry.path()), entry.expected()); } }; if (match && r.exclude()) return false; if (match) included = true; }
        // Reached only when no exclusion matched. With [+ ITEM minecraft:stone, - MOD minecraft],
        // a stone stack first becomes included and is then rejected by the exclusion. With only
        // exclusions, included starts true, so any stack none of them match passes.
        return included; }
    /**
     * An empty stack or a failed encoding gives an empty object, so DATA pointers resolve to null
     * and never equal their parsed expected value.
     */
    public static JsonElement describe(ItemStack stack, HolderLookup.Provider registries) {
        if (stack.isEmpty()) return new JsonObject();
        RegistryOps<JsonElement> ops = registries.createSerializationContext(JsonOps.INSTANCE);
        JsonElement root = ItemStack.CODEC.encodeStart(ops, stack).result().orElseGet(JsonObject::new);
        // The component map from getComponents is stored under "components" so "/components/..."
        // pointers can reach it; this is skipped when the root is not an object.
        var components = DataComponentMap.CODEC.encodeStart(ops, stack.getComponents()).result();
        if (root.isJsonObject()) components.ifPresent(c -> root.getAsJsonObject().add("components", c));
        return root;
    }
    /** Resolves a JSON pointer against the cached item description; missing entries give null. */
    private static JsonElement pointer(JsonElement root, List<String> path) { try { for (String key : path) root = root.isJsonArray()?root.getAsJsonArray().get(Integer.parseInt(key)):root.getAsJsonObject().get(key); return root; } catch (RuntimeException ex) { return null; } }
    /** Returns suggested rules describing the given sample item. */
    public static List<Rule> sample(ItemStack stack, HolderLookup.Provider registries) { ArrayList<Rule> out = new ArrayList<>(); if (stack.isEmpty()) return out; Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem()); out.add(new Rule(Kind.ITEM, id.toString(), "", false)); out.add(new Rule(Kind.MOD, id.getNamespace(), "", false)); stack.getItem().builtInRegistryHolder().tags().forEach(t -> out.add(new Rule(Kind.ITEM_TAG, t.location().toString(), "", false))); if (stack.getItem() instanceof BlockItem b) b.getBlock().builtInRegistryHolder().tags().forEach(t -> out.add(new Rule(Kind.BLOCK_TAG, t.location().toString(), "", false))); JsonElement data = describe(stack, registries); flatten(data, "", out, 0); return out; }
    /**
     * Emits a DATA include rule for every node below the root, whole objects and arrays included.
     * It does so only when the path and JSON text fit Rule's 512 and 2048 limits, so the Rule
     * constructor accepts them. Recursion stops past the configured depth, or once out, which
     * already holds the ITEM, MOD and tag suggestions, reaches the configured entry count. '~' is
     * escaped before '/', so "a/b" becomes "a~1b" and "~1" becomes "~01", matching the
     * constructor's unescaping.
     */
    private static void flatten(JsonElement data, String path, List<Rule> out, int depth) { if (depth > ModConfig.value("filters.inspectionDepth") || out.size()>= ModConfig.value("filters.inspectionEntries")) return; if (!path.isEmpty() && path.length()<=512 && data.toString().length()<=2048) out.add(new Rule(Kind.DATA, path, data.toString(), false)); if (data.isJsonObject()) for (var e : data.getAsJsonObject().entrySet()) flatten(e.getValue(), path+"/"+e.getKey().replace("~","~0").replace("/","~1"), out, depth+1); else if (data.isJsonArray()) for (int i=0;i<data.getAsJsonArray().size();i++) flatten(data.getAsJsonArray().get(i), path+"/"+i, out, depth+1); }
}
