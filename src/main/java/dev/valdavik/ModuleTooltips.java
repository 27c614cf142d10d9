/*
 * Adds tooltip lines for the mod's items from an ItemTooltipEvent. Machine tag lines come first,
 * and both can apply to one item. Then a chain of specific items, plates, smelter, compactor,
 * shape card, builder, obsidian and dust, each return after their text. Any other item stops
 * unless upgradeFamily is non-negative. Such an item gets a Module or Upgrade heading and then
 * each later block that matches. These blocks are separate ifs, so one stack can collect several
 * of them. Values shown come from ModConfig at the moment the tooltip is built.
 */
package dev.valdavik;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

public final class ModuleTooltips
{
    public static void show(ItemTooltipEvent event)
    {
        ItemStack stack = event.getItemStack();
        // These two checks do not return, so a tagged machine item still goes through the specific
        // checks below.
        if (stack.is(ValdaVik.BASIC_MACHINES)) event.getToolTip().add(Component.literal("Basic Machine").withStyle(ChatFormatting.GRAY));
        if (stack.is(ValdaVik.ADVANCED_MACHINES)) event.getToolTip().add(Component.literal("Advanced Machine").withStyle(ChatFormatting.AQUA));
        if (stack.is(ValdaVik.COMPRESSED_IRON_PLATE.get()) || stack.is(ValdaVik.COMPRESSED_DIAMOND_PLATE.get()))
        {
            event.getToolTip().add(Component.literal("Produced in the Compactor").withStyle(ChatFormatting.GRAY)); return;
        }
        if (stack.is(ValdaVik.SMELTER_ITEM.get()))
        {
            event.getToolTip().add(Component.literal("Uses furnace fuel by default").withStyle(ChatFormatting.GRAY));
            event.getToolTip().add(Component.literal("Electric Conversion Upgrade enables FE").withStyle(ChatFormatting.GRAY));
            event.getToolTip().add(Component.literal("Size Upgrades add queued input/output pairs").withStyle(ChatFormatting.GRAY));
            return;
        }
        if (stack.is(ValdaVik.COMPACTOR_ITEM.get()))
        {
            event.getToolTip().add(Component.literal("Compress iron ingots and diamonds into machine plates").withStyle(ChatFormatting.GRAY));
            return;
        }
        if (stack.is(ValdaVik.SHAPE_CARD.get()))
        {
            // The shape, the hollow flag and the three dimensions come from data stored on this
            // stack, so each card shows its own setup.
            ShapeCardData card = ShapeCardData.read(stack);
            event.getToolTip().add(Component.literal(card.shape().name() + " / " + (card.hollow() ? "HOLLOW" : "SOLID")).withStyle(ChatFormatting.AQUA));
            event.getToolTip().add(Component.literal("Width " + card.width() + " | Height " + card.height() + " | Length " + card.length()).withStyle(ChatFormatting.GRAY));
            event.getToolTip().add(Component.literal("Insert into Builder / Reclaimer to configure").withStyle(ChatFormatting.GRAY));
            return;
        }
        if (stack.is(ValdaVik.BUILDER_ITEM.get()))
        {
            event.getToolTip().add(Component.literal("Shape Card controls Width, Height and Length").withStyle(ChatFormatting.AQUA));
            event.getToolTip().add(Component.literal("Connected inventories supply blocks and receive drops").withStyle(ChatFormatting.GRAY));
            return;
        }
        if (stack.is(ValdaVik.OBSIDIAN.get()))
        {
            event.getToolTip().add(Component.literal("Legacy item: craft into a Fluid Processor").withStyle(ChatFormatting.YELLOW)); return;
        }
        if (stack.is(ValdaVik.MATERIAL_DUST.get()))
        {
            // An empty result from originalRaw selects the generic fallback line instead of naming
            // a source item.
            ItemStack raw = MillRecipes.originalRaw(stack); event.getToolTip().add(Component.literal(raw.isEmpty() ? "Material-specific fallback; produced by the Processing Mill" : "Smelt into the same result as " + raw.getHoverName().getString()).withStyle(ChatFormatting.GRAY)); return;
        }
        int family = ValdaVik.upgradeFamily(stack);
        // A negative family means the item is not an upgrade, and nothing more is added.
        if (family < 0) return;
        event.getToolTip().add(Component.literal(ValdaVik.isModule(stack) ? "Module" : "Upgrade").withStyle(ChatFormatting.AQUA));
        if (family == 3)
        {
            // The tier is clamped to 0 to 4 so it always indexes the name array. Tier 2 reads
            // "gold", which looks up the keys mill.goldSizeSlots and smelter.goldSizeSlots.
            int tier = Math.clamp(ValdaVik.upgradeTier(stack, 3), 0, 4); String name = new String[]{"base", "iron", "gold", "diamond", "netherite"}[tier];
            event.getToolTip().add(Component.literal("Expands the working size of supported machines").withStyle(ChatFormatting.GRAY));
            event.getToolTip().add(Component.literal("Mill: +" + ModConfig.value("mill." + name + "SizeSlots") + " queued input/output pairs each").withStyle(ChatFormatting.GRAY));
            event.getToolTip().add(Component.literal("Smelter: +" + ModConfig.value("smelter." + name + "SizeSlots") + " queued input/output pairs each").withStyle(ChatFormatting.GRAY));
            event.getToolTip().add(Component.literal("Queued capacity; Speed controls processing cadence").withStyle(ChatFormatting.GRAY));
        }
        if (stack.is(ValdaVik.ELECTRIC_CONVERSION.get()))
        {
            event.getToolTip().add(Component.literal("Smelter only | maximum one per machine").withStyle(ChatFormatting.AQUA)); event.getToolTip().add(Component.literal("Switches furnace fuel operation to FE").withStyle(ChatFormatting.GRAY)); event.getToolTip().add(Component.literal("Adds one queued input/output pair").withStyle(ChatFormatting.GRAY)); event.getToolTip().add(Component.literal("Empty the fuel slot before installing").withStyle(ChatFormatting.YELLOW));
        }
        if (stack.is(ValdaVik.RECOVERY.get())) event.getToolTip().add(Component.literal("Collect fluids while mining blocks; waits when tanks fill").withStyle(ChatFormatting.GRAY));
        if (stack.is(ValdaVik.FERTILIZER.get()))
        {
            // Cost and interval are read from config on each tooltip build. The red line appears
            // only when the server flag is off.
            event.getToolTip().add(Component.literal("Harvester only | one per machine").withStyle(ChatFormatting.GREEN)); event.getToolTip().add(Component.literal("Uses FE to fertilize supported immature crops").withStyle(ChatFormatting.GRAY)); event.getToolTip().add(Component.literal(ModConfig.value("harvester.fertilizerEnergyCost") + " FE / attempt | every " + ModConfig.value("harvester.fertilizerIntervalTicks") + " ticks").withStyle(ChatFormatting.GRAY)); event.getToolTip().add(Component.literal("No bone meal input; fixed cadence and cost").withStyle(ChatFormatting.GRAY)); if (!ModConfig.flag("harvester.fertilizerEnabled")) event.getToolTip().add(Component.literal("Disabled in server configuration").withStyle(ChatFormatting.RED));
        }
        if (stack.is(ValdaVik.IRRIGATION.get()))
        {
            // Energy is charged per unit of plot blocks, rounded up, and the unit size comes from
            // config like the cost.
            event.getToolTip().add(Component.literal("Harvester only | one per machine").withStyle(ChatFormatting.GREEN)); event.getToolTip().add(Component.literal("Uses FE to hydrate the selected farmland").withStyle(ChatFormatting.GRAY)); event.getToolTip().add(Component.literal(ModConfig.value("harvester.irrigationEnergyCost") + " FE / " + ModConfig.value("harvester.irrigationAreaUnitBlocks") + " plot blocks, rounded up").withStyle(ChatFormatting.GRAY)); event.getToolTip().add(Component.literal("Every " + ModConfig.value("harvester.irrigationIntervalTicks") + " ticks | no water input").withStyle(ChatFormatting.GRAY)); if (!ModConfig.flag("harvester.irrigationEnabled")) event.getToolTip().add(Component.literal("Disabled in server configuration").withStyle(ChatFormatting.RED));
        }
        if (FilterRules.isModule(stack))
        {
            List<FilterRules.Rule> rules = FilterRules.read(stack).entries();
            // Shows the stored rule count against the configured limit.
            event.getToolTip().add(Component.literal("Right-click to configure | " + rules.size() + "/" + ModConfig.filterRuleLimit() + " rules").withStyle(ChatFormatting.GRAY));
            event.getToolTip().add(Component.literal("Includes: match any. Exclusions override.").withStyle(ChatFormatting.GRAY));
            // The void item gets its own wording for an empty rule list.
            if (rules.isEmpty()) event.getToolTip().add(Component.literal(stack.is(ValdaVik.VOID.get()) ? "Unconfigured: voids nothing" : "Unconfigured: matches nothing").withStyle(ChatFormatting.YELLOW));
            // At most four rules are listed. A label longer than 90 characters is cut to 87 plus
            // "...", so a cut line is exactly 90 characters long.
            for (int i = 0; i < Math.min(4, rules.size()); i++) { String text = rules.get(i).label(); event.getToolTip().add(Component.literal(text.length() > 90 ? text.substring(0, 87) + "..." : text).withStyle(ChatFormatting.DARK_AQUA)); }
        }
    }
}
