/*
 * Tests the mod's creative tab and item tooltips in a started server: the tab must list the
 * visible CreativeCatalog entries in catalog order with the miner as icon, and tooltips must show
 * tier lines, upgrade numbers taken from the server config, shape card settings and filter rules.
 */
package dev.valdavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The creative tab's contents and the tooltip lines the mod adds, through the game's paths. */
class CatalogTooltipTest {
    @TempDir static Path dir;

    /**
     * Renders each tooltip line to a plain string so tests can compare text.
     */
    private static List<String> tooltip(ItemStack stack) {
        return stack.getTooltipLines(null).stream().map(Component::getString).toList();
    }

    private static List<String> tooltip(ItemLike item) { return tooltip(new ItemStack(item)); }

    @Test
    void creativeTabListsTheCatalogInOrderWithoutHiddenItems() {
        StartedGame.server(dir);
        // A server start must not write the client config file.
        assertFalse(Files.exists(dir.resolve("config/valdavik-client.toml")), "no client config on a server start");
        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(Identifier.fromNamespaceAndPath(ValdaVik.ID, "main"));
        List<Item> shown = tab.getDisplayItems().stream().map(ItemStack::getItem).toList();
        // Order matters: the tab must equal the catalog's visible entries in sequence, not just as
        // a set.
        assertEquals(CreativeCatalog.orderedEntries().stream().filter(CreativeCatalog.Entry::visible).map(CreativeCatalog.Entry::item).toList(), shown);
        // 53 items less the generic material dust and the legacy obsidian upgrade.
        assertEquals(51, shown.size());
        assertFalse(shown.contains(ValdaVik.MATERIAL_DUST.get()) || shown.contains(ValdaVik.OBSIDIAN.get()));
        assertTrue(tab.getIconItem().is(ValdaVik.MINER_ITEM.get()));
    }

    @Test
    void tooltipsShowTagLinesUpgradeNumbersCardSettingsAndFilterRules() {
        StartedGame.server(dir);
        assertTrue(tooltip(ValdaVik.MILL_ITEM.get()).contains("Basic Machine"));
        assertTrue(tooltip(ValdaVik.MINER_ITEM.get()).contains("Advanced Machine"));

        // The upgrade's numbers follow the server config.
        ModConfig.setting("mill.ironSizeSlots").set(7);
        // Setting the value to 7 must show as +7; the full line list is the failure message.
        assertTrue(tooltip(ValdaVik.AREA_IRON.get()).contains("Mill: +7 queued input/output pairs each"), tooltip(ValdaVik.AREA_IRON.get()).toString());

        ItemStack card = new ItemStack(ValdaVik.SHAPE_CARD.get());
        new ShapeCardData(ShapeCardData.Shape.CYLINDER, true, 5, 4, 9, 0, 0, 0).write(card);
        // The card's full tooltip, in order: its name, the shape with HOLLOW, then the three
        // sizes, then the usage hint, with nothing else.
        assertEquals(List.of(card.getHoverName().getString(), "CYLINDER / HOLLOW", "Width 5 | Height 4 | Length 9",
            "Insert into Builder / Reclaimer to configure"), tooltip(card));

        // A void item with no settings says it voids nothing.
        assertTrue(tooltip(ValdaVik.VOID.get()).contains("Unconfigured: voids nothing"));
        ItemStack filter = new ItemStack(ValdaVik.FILTER.get());
        new FilterRules(List.of(new FilterRules.Rule(FilterRules.Kind.ITEM, "minecraft:stone", "", true))).save(filter);
        List<String> lines = tooltip(filter);
        // One saved rule shows as 1 out of the configured limit, and each rule gets its own kind
        // and id line.
        assertTrue(lines.contains("Right-click to configure | 1/" + ModConfig.filterRuleLimit() + " rules") && lines.contains("- ITEM minecraft:stone"), lines.toString());
    }
}
