/*
 * Draws the compactor's container screen as a 314×238 frame split into labelled panels, filled
 * with text and bars from the menu's values for progress, recipe length, item counts, energy and
 * status. All drawing happens in extractBackground through BentoUi and PixelFont after the
 * superclass pass; extractLabels only adds the title.
 */
package dev.valdavik;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class CompactorScreen extends AbstractContainerScreen<CompactorMenu> {
    private static final int COPPER = 0xFFD4754E, TEAL = 0xFF4BCFC3, TEXT = 0xFFADD7D0;

    public CompactorScreen(CompactorMenu menu, Inventory inventory, Component title) {
        // 314 and 238 are the image width and height, and extractBackground repeats them for the
        // outer frame, so both must change together.
        super(menu, inventory, title, 314, 238);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float delta) {
        super.extractBackground(g, mx, my, delta);
        // leftPos and topPos are the screen's top-left corner, and every panel offset below is
        // added to them.
        int x = leftPos, y = topPos;
        BentoUi.frame(g, x, y, 314, 238, COPPER);
        BentoUi.panel(g, x + 6, y + 22, 60, 77, "MATERIAL", COPPER);
        BentoUi.panel(g, x + 70, y + 22, 52, 77, "PRESS", COPPER);
        BentoUi.panel(g, x + 126, y + 22, 80, 77, "PLATE OUTPUT", COPPER);
        BentoUi.panel(g, x + 6, y + 103, 200, 27, "POWER", TEAL);
        BentoUi.panel(g, x + 70, y + 140, 174, 86, "INVENTORY", TEAL);
        BentoUi.panel(g, x + 210, y + 22, 98, 77, "UPGRADES", TEAL);
        BentoUi.panel(g, x + 210, y + 103, 98, 27, "CYCLE", COPPER);
        PixelFont.draw(g, x + 217, y + 84, "SPEED / EFF", TEXT);
        PixelFont.draw(g, x + 217, y + 120, menu.recipeTicks() + " TICKS", TEXT);
        BentoUi.bar(g, x + 77, y + 58, 38, 8, menu.progress(), menu.recipeTicks(), COPPER);
        // Progress is clamped so anything past recipeTicks still reads 100%, and 100L keeps the
        // product in long; e.g. progress 30 of 60 ticks gives 100*30/60 = 50%.
        PixelFont.draw(g, x + 87, y + 74,
                100L * Math.min(menu.progress(), menu.recipeTicks()) / menu.recipeTicks() + "%", 0xFFD9AD8A);
        PixelFont.draw(g, x + 12, y + 86, menu.inputCount() + " TO " + menu.outputCount(), TEXT);
        PixelFont.draw(g, x + 50, y + 109,
                CompactAmount.of(menu.energy()) + " / " + CompactAmount.of(menu.energyCapacity()) + " FE", TEXT);
        BentoUi.bar(g, x + 12, y + 117, 188, 4, menu.energy(), menu.energyCapacity(), TEAL);
        PixelFont.draw(g, x + 12, y + 123, CompactAmount.of(menu.energyCost()) + " FE / RECIPE", 0xFF95ADB8);
        BentoUi.slots(g, menu, x, y);
        // Any status not matched by the five constants falls through to the waiting message.
        String state = switch (menu.status()) {
            case CompactorBlockEntity.RUNNING -> "COMPACTING";
            case CompactorBlockEntity.NO_POWER -> "NEEDS POWER";
            case CompactorBlockEntity.OUTPUT_FULL -> "OUTPUT FULL";
            case CompactorBlockEntity.UNSUPPORTED -> "USE IRON INGOTS / DIAMONDS";
            case CompactorBlockEntity.NEEDS_INPUT -> "NEEDS " + menu.inputCount() + " INPUT ITEMS";
            default -> "WAITING FOR MATERIAL";
        };
        PixelFont.draw(g, x + 10, y + 228, state, menu.status() == CompactorBlockEntity.RUNNING ? TEAL : 0xFFD9AD8A);
    }

    /**
     * Does not call super, so the title is the only label this method draws.
     */
    @Override protected void extractLabels(GuiGraphicsExtractor g, int mx, int my) {
        g.text(font, title, 8, 7, 0xFFD2E2E6, false);
    }
}
