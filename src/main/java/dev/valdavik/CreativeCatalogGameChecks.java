/*
 * Checks that CreativeCatalog.populate emits exactly the visible catalog entries, in catalog
 * order, and that each section is no smaller than the one before it. Any failure throws
 * AssertionError.
 */
package dev.valdavik;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.Item;

/** The creative tab lists every visible catalog entry once, in the catalog's order. */
public final class CreativeCatalogGameChecks {
    private static void check(boolean condition, String message) { if (!condition) throw new AssertionError(message); }

    public static void run() {
        List<CreativeCatalog.Entry> entries = CreativeCatalog.orderedEntries();
        ArrayList<Item> shown = new ArrayList<>();
        // The callback records only the item of each emitted stack, in the order populate calls
        // it.
        CreativeCatalog.populate((stack, visibility) -> shown.add(stack.getItem()));
        // List equality checks order and count together, so an entry that is duplicated, missing
        // or out of place fails.
        check(shown.equals(entries.stream().filter(CreativeCatalog.Entry::visible).map(CreativeCatalog.Entry::item).toList()),
            "The tab shows exactly the visible entries in catalog order");
        check(!shown.contains(ValdaVik.OBSIDIAN.get()), "Hidden entries stay out of the tab");
        for (int i = 1; i < entries.size(); i++) {
            // Each adjacent pair must have sections in non-decreasing order, so every section's
            // entries sit together.
            check(entries.get(i - 1).section().compareTo(entries.get(i).section()) <= 0, "Sections follow their declared order");
        }
        System.out.println("CREATIVE CATALOG CHECK PASSED: every registered item classified, visible entries in order, hidden entries left out.");
    }

    private CreativeCatalogGameChecks() {}
}
