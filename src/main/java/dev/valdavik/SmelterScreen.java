/*
 * Draws the smelter's 320 by 238 panel each frame entirely from the menu's synced accessors: panel
 * frames whose rectangles enclose the menu's slot coordinates, slot and upgrade counts, the cycle
 * progress bar, a power or fuel readout chosen by electric mode, and a status line. Moving a slot
 * in the menu means moving its panel here too.
 */
package dev.valdavik;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class SmelterScreen extends AbstractContainerScreen<SmelterMenu> {
    /**
     * Colors are ARGB with full alpha.
     */
    private static final int COPPER = 0xffd4754e;
    private static final int TEAL = 0xff4bcfc3;
    private static final int TEXT = 0xffadd7d0;

    public SmelterScreen(SmelterMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 320, 238);
    }

    @Override public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float delta) {
        super.extractBackground(g, mx, my, delta);
        int x = leftPos, y = topPos;
        BentoUi.frame(g, x, y, 320, 238, COPPER);
        BentoUi.panel(g, x + 6, y + 22, 84, 116, "INPUT", COPPER);
        BentoUi.panel(g, x + 94, y + 22, 36, 116, "CYCLE", COPPER);
        BentoUi.panel(g, x + 134, y + 22, 96, 116, "OUTPUT", COPPER);
        BentoUi.panel(g, x + 234, y + 22, 80, 64, "UPGRADES", TEAL);
        BentoUi.panel(g, x + 250, y + 90, 64, 138, "STORAGE", TEAL);
        BentoUi.panel(g, x + 72, y + 142, 174, 86, "INVENTORY", TEAL);
        PixelFont.draw(g, x + 241, y + 75, "SPEED EFF SIZE", TEXT);
        // Counts come from menu arithmetic rather than from the slots themselves, so they follow
        // extra-slot upgrades and electric mode.
        PixelFont.draw(g, x + 257, y + 106, menu.inputCount()
                + (menu.inputCount() == 1 ? " INPUT" : " INPUTS"), TEXT);
        PixelFont.draw(g, x + 257, y + 118, menu.outputCount() + " OUTPUTS", TEXT);
        PixelFont.draw(g, x + 257, y + 142, "SIZE " + menu.upgradeCount(3), TEXT);
        PixelFont.draw(g, x + 257, y + 154, "SPEED " + menu.upgradeCount(4), TEXT);
        PixelFont.draw(g, x + 257, y + 166, "EFF " + menu.upgradeCount(5), TEXT);
        PixelFont.draw(g, x + 257, y + 196, "QUEUED", TEAL);
        PixelFont.draw(g, x + 257, y + 208, "1 BATCH", TEXT);
        BentoUi.bar(g, x + 98, y + 66, 28, 8, menu.progress(), menu.recipeTicks(), COPPER);
        // Progress is capped at the recipe length and multiplied as a long so it cannot overflow:
        // 30 of 200 ticks shows 15%, and overrun shows 100%.
        PixelFont.draw(g, x + 100, y + 83, 100L * Math.min(menu.progress(), menu.recipeTicks()) / menu.recipeTicks() + "%", 0xffd9ad8a);
        PixelFont.draw(g, x + 100, y + 95, menu.recipeTicks() + " T", TEXT);
        // Electric mode switches the bottom-left panel between stored energy against capacity and
        // the fuel burn countdown.
        String powerTitle = menu.electric() ? "POWER" : "FUEL";
        BentoUi.panel(g, x + 6, y + 142, 62, 86, powerTitle, TEAL);
        if (menu.electric()) {
            PixelFont.draw(g, x + 12, y + 159, CompactAmount.of(menu.energy()) + " FE", TEXT);
            PixelFont.draw(g, x + 12, y + 171, "/ " + CompactAmount.of(menu.energyCapacity()), TEXT);
            BentoUi.bar(g, x + 12, y + 182, 50, 5, menu.energy(), menu.energyCapacity(), TEAL);
            PixelFont.draw(g, x + 12, y + 199, CompactAmount.of(menu.energyCost()) + " FE", TEXT);
            PixelFont.draw(g, x + 12, y + 211, "PER RECIPE", 0xff95adb8);
        } else {
            PixelFont.draw(g, x + 12, y + 159, CompactAmount.of(menu.fuelBurnRemaining()), TEXT);
            PixelFont.draw(g, x + 12, y + 171, "BURN TICKS", TEXT);
            // The total is clamped to 1 so the bar never gets a zero maximum when nothing has
            // burned.
            BentoUi.bar(g, x + 12, y + 182, 50, 5, menu.fuelBurnRemaining(),
                    Math.max(1, menu.fuelBurnTotal()), COPPER);
            PixelFont.draw(g, x + 12, y + 199, "PAUSES", TEXT);
            PixelFont.draw(g, x + 12, y + 211, "WHEN IDLE", 0xff95adb8);
        }
        PixelFont.draw(g, x + 12, y + 110, menu.electric() ? "EXTRA INPUT" : "FUEL INPUT", TEXT);
        PixelFont.draw(g, x + 100, y + 107, menu.electric() ? "FE" : "FUEL", TEXT);
        BentoUi.slots(g, menu, x, y);
        // Codes come from the block entity constants; any code without a case falls back to
        // WAITING FOR INPUT.
        String state = switch (menu.status()) {
            case SmelterBlockEntity.RUNNING -> "SMELTING";
            case SmelterBlockEntity.NO_POWER -> "NEEDS POWER";
            case SmelterBlockEntity.OUTPUT_FULL -> "OUTPUT FULL";
            case SmelterBlockEntity.UNSUPPORTED -> "NO SMELTING RECIPE";
            case SmelterBlockEntity.NO_FUEL -> "NEEDS FUEL";
            case SmelterBlockEntity.CONVERSION_REQUIRED -> "RESTORE ELECTRIC UPGRADE";
            default -> "WAITING FOR INPUT";
        };
        // Teal marks a running machine; every other state uses the warm warning color.
        PixelFont.draw(g, x + 10, y + 230, state, menu.status() == SmelterBlockEntity.RUNNING ? TEAL : 0xffd9ad8a);
    }

    /**
     * Only the title is drawn; the superclass label pass, with its player inventory caption, is
     * not called.
     */
    @Override protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        g.text(font, title, 12, 7, 0xffd2e2e6, false);
    }
}
