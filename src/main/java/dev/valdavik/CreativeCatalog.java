/*
 * Assigns every item registered under the "valdavik" namespace to a creative-tab section and
 * family, checks that assignment against the item registry and each item's behavior, then sorts
 * the entries and passes the visible ones to the tab. definitions() builds the fixed list and
 * hides the fallback dusts that MillRecipes reports. orderedEntries() validates that list and then
 * sorts it by section, folded display name, rank and finally id. populate() emits only visible
 * entries. Because validation runs inside every ordering call, any drift between the list and the
 * registry throws IllegalStateException as soon as the tab is populated.
 */
package dev.valdavik;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class CreativeCatalog {
    /**
     * Enum compareTo uses declaration order, so the order of these constants is the top-level
     * order of the tab.
     */
    public enum Section { MACHINES, STORAGE, INGREDIENTS, UPGRADES, MODULES }

    /**
     * An empty hiddenReason means the item is shown; any other text keeps it out of the tab but
     * still counts it as classified during validation. Rank orders entries within one family.
     */
    public record Entry(Section section, String family, int rank, Item item, String hiddenReason) {
        /**
         * Looked up in the item registry on every call, so ids reflect whatever key the item was
         * registered under.
         */
        public Identifier id() { return BuiltInRegistries.ITEM.getKey(item); }
        public boolean visible() { return hiddenReason.isEmpty(); }
    }

    private static Entry entry(Section section, String family, int rank, Item item) {
        return new Entry(section, family, rank, item, "");
    }

    /**
     * Hidden only when MillRecipes lists this item as replaced; otherwise it behaves like a plain
     * visible entry.
     */
    private static Entry dust(Item item, Set<Item> hidden) {
        return new Entry(Section.INGREDIENTS, "dusts", 0, item,
                hidden.contains(item) ? "A preferred external dust replaces this fallback" : "");
    }

    /**
     * Exact creative-tab membership. Presentation order is computed from this
     * classification and the items' display names.
     */
    static List<Entry> definitions() {
        HashSet<Item> hiddenDusts = new HashSet<>();
        // Only the Item of each stack is kept, so counts and components on those stacks play no
        // part in hiding.
        for (ItemStack stack : MillRecipes.hiddenDusts()) hiddenDusts.add(stack.getItem());
        return List.of(
        entry(Section.MACHINES, "machines", 0, ValdaVik.BUILDER_ITEM.get()),
        entry(Section.MACHINES, "machines", 0, ValdaVik.MINER_ITEM.get()),
        entry(Section.MACHINES, "machines", 0, ValdaVik.COMPACTOR_ITEM.get()),
        entry(Section.MACHINES, "machines", 0, ValdaVik.PROCESSOR_ITEM.get()),
        entry(Section.MACHINES, "machines", 0, ValdaVik.HARVESTER_ITEM.get()),
        entry(Section.MACHINES, "machines", 0, ValdaVik.MILL_ITEM.get()),
        entry(Section.MACHINES, "machines", 0, ValdaVik.SMELTER_ITEM.get()),
        entry(Section.MACHINES, "machines", 0, ValdaVik.TELEPORTER_ITEM.get()),

        entry(Section.STORAGE, "storage", 0, ValdaVik.CHEST_ITEM.get()),
        entry(Section.STORAGE, "storage", 1, ValdaVik.FLUID_TANK_ITEM.get()),
        entry(Section.STORAGE, "storage", 2, ValdaVik.LINKED_CHEST_ITEM.get()),
        entry(Section.STORAGE, "storage", 3, ValdaVik.LINKED_TANK_ITEM.get()),

        entry(Section.INGREDIENTS, "plates", 0, ValdaVik.COMPRESSED_IRON_PLATE.get()),
        entry(Section.INGREDIENTS, "plates", 1, ValdaVik.COMPRESSED_DIAMOND_PLATE.get()),
        entry(Section.INGREDIENTS, "circuits", 0, ValdaVik.BASIC_CIRCUIT.get()),
        entry(Section.INGREDIENTS, "circuits", 1, ValdaVik.ADVANCED_CIRCUIT.get()),
        entry(Section.INGREDIENTS, "cores", 0, ValdaVik.BASIC_CORE.get()),
        entry(Section.INGREDIENTS, "cores", 1, ValdaVik.ADVANCED_CORE.get()),
        dust(ValdaVik.IRON_DUST.get(), hiddenDusts),
        dust(ValdaVik.GOLD_DUST.get(), hiddenDusts),
        dust(ValdaVik.COPPER_DUST.get(), hiddenDusts),
        new Entry(Section.INGREDIENTS, "dusts", 0, ValdaVik.MATERIAL_DUST.get(),
                "Unconfigured generic dust has no source material; recipes create configured variants"),

        entry(Section.UPGRADES, "efficiency", 0, ValdaVik.EFFICIENCY.get()),
        entry(Section.UPGRADES, "efficiency", 1, ValdaVik.EFFICIENCY_IRON.get()),
        entry(Section.UPGRADES, "efficiency", 2, ValdaVik.EFFICIENCY_GOLD.get()),
        entry(Section.UPGRADES, "efficiency", 3, ValdaVik.EFFICIENCY_DIAMOND.get()),
        entry(Section.UPGRADES, "efficiency", 4, ValdaVik.EFFICIENCY_NETHERITE.get()),
        entry(Section.UPGRADES, "electric_conversion", 0, ValdaVik.ELECTRIC_CONVERSION.get()),
        entry(Section.UPGRADES, "size", 0, ValdaVik.AREA.get()),
        entry(Section.UPGRADES, "size", 1, ValdaVik.AREA_IRON.get()),
        entry(Section.UPGRADES, "size", 2, ValdaVik.AREA_GOLD.get()),
        entry(Section.UPGRADES, "size", 3, ValdaVik.AREA_DIAMOND.get()),
        entry(Section.UPGRADES, "size", 4, ValdaVik.AREA_NETHERITE.get()),
        entry(Section.UPGRADES, "speed", 0, ValdaVik.SPEED.get()),
        entry(Section.UPGRADES, "speed", 1, ValdaVik.SPEED_IRON.get()),
        entry(Section.UPGRADES, "speed", 2, ValdaVik.SPEED_GOLD.get()),
        entry(Section.UPGRADES, "speed", 3, ValdaVik.SPEED_DIAMOND.get()),
        entry(Section.UPGRADES, "speed", 4, ValdaVik.SPEED_NETHERITE.get()),
        entry(Section.UPGRADES, "tank", 0, ValdaVik.TANK.get()),

        entry(Section.MODULES, "dirt_replacement", 0, ValdaVik.DIRT_REPLACEMENT.get()),
        entry(Section.MODULES, "fertilizer", 0, ValdaVik.FERTILIZER.get()),
        entry(Section.MODULES, "filter", 0, ValdaVik.FILTER.get()),
        entry(Section.MODULES, "fluid_recovery", 0, ValdaVik.RECOVERY.get()),
        entry(Section.MODULES, "fortune", 0, ValdaVik.FORTUNE_1.get()),
        entry(Section.MODULES, "fortune", 1, ValdaVik.FORTUNE_2.get()),
        entry(Section.MODULES, "fortune", 2, ValdaVik.FORTUNE_3.get()),
        entry(Section.MODULES, "gravel_crusher", 0, ValdaVik.GRAVEL_CRUSHER.get()),
        entry(Section.MODULES, "irrigation", 0, ValdaVik.IRRIGATION.get()),
        entry(Section.MODULES, "sand_crusher", 0, ValdaVik.SAND_CRUSHER.get()),
        entry(Section.MODULES, "shape_card", 0, ValdaVik.SHAPE_CARD.get()),
        entry(Section.MODULES, "silk_touch", 0, ValdaVik.SILK_TOUCH.get()),
        entry(Section.MODULES, "void", 0, ValdaVik.VOID.get()),
        new Entry(Section.MODULES, "legacy_obsidian", 0, ValdaVik.OBSIDIAN.get(),
                "Retained registry identity for save and recipe migration only"));
    }

    public static void populate(CreativeModeTab.Output output) {
        for (Entry entry : orderedEntries()) if (entry.visible()) output.accept(entry.item());
    }

    public static List<Entry> orderedEntries() {
        // Sorting by the hover name means the tab order follows each item's displayed name rather
        // than its id.
        return orderedEntries(item -> item.getDefaultInstance().getHoverName().getString());
    }

    /**
     * Taking the name function as a parameter lets the ordering be computed without resolving
     * names from item stacks.
     */
    static List<Entry> orderedEntries(Function<Item, String> displayName) {
        List<Entry> entries = definitions();
        // Validation comes first so every item the comparator looks up in names and firstInFamily
        // is known to be classified exactly once.
        validate(entries, registeredItems());
        HashMap<Item, String> names = new HashMap<>();
        // Names are folded, so " Iron Dust" and "iron dust" compare equal; such ties fall through
        // to the id comparison at the end.
        for (Entry entry : entries) names.put(entry.item(), fold(displayName.apply(entry.item())));
        // Each family is represented by its lowest-ranked entry, ties broken by id.
        HashMap<String, Entry> firstInFamily = new HashMap<>();
        // For the speed family, ranks 0 to 4 merge down to the rank-0 SPEED entry. Equal ranks
        // keep the entry with the smaller id string. The key includes the section, so equal family
        // names in different sections stay separate.
        for (Entry entry : entries) firstInFamily.merge(familyKey(entry), entry,
                (a, b) -> a.rank() < b.rank() || a.rank() == b.rank()
                        && a.id().toString().compareTo(b.id().toString()) <= 0 ? a : b);

        ArrayList<Entry> sorted = new ArrayList<>(entries);
        sorted.sort((a, b) -> {
            int result = a.section().compareTo(b.section());
            if (result != 0) return result;
            result = switch (a.section()) {
                // Machines ignore rank and sort alphabetically by folded display name.
                case MACHINES -> names.get(a.item()).compareTo(names.get(b.item()));
                // Storage follows rank: chest 0, fluid tank 1, linked chest 2, linked tank 3.
                case STORAGE -> Integer.compare(a.rank(), b.rank());
                case INGREDIENTS -> {
                    // Fixed group order is plates, circuits, cores, dusts. A family outside those
                    // four throws from ingredientGroup.
                    int group = Integer.compare(ingredientGroup(a.family()), ingredientGroup(b.family()));
                    if (group != 0) yield group;
                    // Each group maps to exactly one family, so equal groups mean both entries
                    // share a family. Dusts then sort by name and the other families by rank.
                    yield a.family().equals("dusts")
                            ? names.get(a.item()).compareTo(names.get(b.item()))
                            : Integer.compare(a.rank(), b.rank());
                }
                case UPGRADES, MODULES -> {
                    // A whole family sorts by its representative's name; for example, every
                    // efficiency tier uses the folded name of EFFICIENCY, which keeps the tiers
                    // together.
                    Entry familyA = firstInFamily.get(familyKey(a));
                    Entry familyB = firstInFamily.get(familyKey(b));
                    int byFamily = names.get(familyA.item()).compareTo(names.get(familyB.item()));
                    if (byFamily != 0) yield byFamily;
                    // When two different families' representatives have equal names, the family
                    // string separates them, and rank then orders tiers inside one family.
                    int byFamilyString = a.family().compareTo(b.family());
                    yield byFamilyString != 0 ? byFamilyString : Integer.compare(a.rank(), b.rank());
                }
            };
            // The id string is the final tiebreak, so the order is total and stable even when
            // names and ranks are equal.
            return result != 0 ? result : a.id().toString().compareTo(b.id().toString());
        });
        // The returned list is unmodifiable.
        return List.copyOf(sorted);
    }

    private static String fold(String name) { return name.strip().toLowerCase(Locale.ROOT); }
    private static String familyKey(Entry entry) { return entry.section() + ":" + entry.family(); }
    private static int ingredientGroup(String family) {
        return switch (family) {
            case "plates" -> 0;
            case "circuits" -> 1;
            case "cores" -> 2;
            case "dusts" -> 3;
            // Adding an ingredient family requires a group number here before any ordering can
            // succeed.
            default -> throw new IllegalStateException("Unknown creative ingredient family: " + family);
        };
    }

    /**
     * Returns an unmodifiable set of every registered id in the "valdavik" namespace; this is the
     * set that definitions() must match.
     */
    static Set<Identifier> registeredItems() {
        HashSet<Identifier> ids = new HashSet<>();
        // Only ids in the "valdavik" namespace must be classified; items from other namespaces
        // are ignored.
        for (Identifier id : BuiltInRegistries.ITEM.keySet()) {
            if (id.getNamespace().equals("valdavik")) ids.add(id);
        }
        return Set.copyOf(ids);
    }

    /**
     * Runs two passes: first an identity check (no missing, duplicate or unregistered ids), then a
     * per-entry check that the section agrees with item behavior. TreeSets keep the error lists
     * sorted so the message is deterministic.
     */
    static void validate(List<Entry> entries, Set<Identifier> registered) {
        HashSet<Identifier> classified = new HashSet<>();
        TreeSet<String> duplicates = new TreeSet<>();
        for (Entry entry : entries) {
            // Set.add returns false on a repeat, so an item listed twice is reported once under
            // duplicates.
            if (!classified.add(entry.id())) duplicates.add(entry.id().toString());
        }
        TreeSet<String> missing = new TreeSet<>();
        // A registered id with no entry is reported as missing; an entry whose id is absent from
        // the registry is reported as unregistered.
        for (Identifier id : registered) if (!classified.contains(id)) missing.add(id.toString());
        TreeSet<String> stale = new TreeSet<>();
        for (Identifier id : classified) if (!registered.contains(id)) stale.add(id.toString());
        if (!missing.isEmpty() || !duplicates.isEmpty() || !stale.isEmpty()) {
            throw new IllegalStateException("CreativeCatalog must classify every registered Chunk Miner item exactly once. Missing="
                    + missing + ", duplicates=" + duplicates + ", unregistered=" + stale
                    + ". Update CreativeCatalog.definitions(), including a reason for intentionally hidden items.");
        }

        // These four block items are exactly the STORAGE section, and they are excluded from
        // MACHINES.
        Set<BlockItem> storage = Set.of(ValdaVik.CHEST_ITEM.get(), ValdaVik.FLUID_TANK_ITEM.get(),
                ValdaVik.LINKED_CHEST_ITEM.get(), ValdaVik.LINKED_TANK_ITEM.get());
        for (Entry entry : entries) {
            // The default stack is what upgradeFamily, isModule and is() inspect. A negative
            // upgradeFamily result is treated as meaning the item belongs to no upgrade family.
            ItemStack stack = entry.item().getDefaultInstance();
            boolean valid = switch (entry.section()) {
                // Machines must be block items other than the four storage blocks.
                case MACHINES -> entry.item() instanceof BlockItem && !storage.contains(entry.item());
                case STORAGE -> storage.contains(entry.item());
                // Ingredients must be non-block items with no upgrade family that are neither the
                // shape card nor the obsidian item.
                case INGREDIENTS -> !(entry.item() instanceof BlockItem)
                        && ValdaVik.upgradeFamily(stack) < 0
                        && !stack.is(ValdaVik.SHAPE_CARD.get())
                        && !stack.is(ValdaVik.OBSIDIAN.get());
                // Upgrades need an upgrade family and must not also count as modules.
                case UPGRADES -> ValdaVik.upgradeFamily(stack) >= 0 && !ValdaVik.isModule(stack);
                // Because && binds tighter than ||, the hidden requirement applies only to
                // obsidian; isModule items and the shape card qualify whether shown or hidden.
                case MODULES -> ValdaVik.isModule(stack)
                        || stack.is(ValdaVik.SHAPE_CARD.get())
                        || stack.is(ValdaVik.OBSIDIAN.get()) && !entry.visible();
            };
            // The first entry that fails stops validation, and the message names its section and
            // id.
            if (!valid) throw new IllegalStateException("CreativeCatalog category " + entry.section()
                    + " disagrees with item behavior: " + entry.id());
        }
    }

    /**
     * Only static members are used; the private constructor prevents instances.
     */
    private CreativeCatalog() {}
}
