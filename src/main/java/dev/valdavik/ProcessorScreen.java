/*
 * Draws the processor's container screen on top of the standard container background.
 * extractBackground lays out fixed panels relative to leftPos/topPos and reads every value (fluid
 * amounts, energy, progress, costs, status) from the menu on each call, so the screen keeps no
 * state of its own. tank() paints one vertical gauge and is called once for water and once for
 * lava, and extractLabels adds only the title.
 */
package dev.valdavik;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** Compact processing dashboard with independent water and lava tanks. */
public final class ProcessorScreen extends AbstractContainerScreen<ProcessorMenu> {
    private static final int TEAL = 0xFF4BCFC3;
    private static final int COPPER = 0xFFD4754E;
    private static final int TEXT = 0xFFADD7D0;
    public ProcessorScreen(ProcessorMenu menu, Inventory inventory, Component title) {
        // The 314 by 238 image size bounds the layout: the panel columns at 6, 90, 126 and 210 end
        // at 308 with 4-pixel gaps, leaving a 6-pixel right margin, and the status text at y + 228
        // sits just inside the 238 height.
        super(menu, inventory, title, 314, 238);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // The superclass background is drawn first so the frame, panels and text below are painted
        // over it.
        super.extractBackground(g, mouseX, mouseY, partialTick);
        int x = leftPos;
        int y = topPos;
        BentoUi.frame(g, x, y, imageWidth, imageHeight, COPPER);
        BentoUi.panel(g, x + 6, y + 22, 80, 77, "FLUID INPUT", TEAL);
        BentoUi.panel(g, x + 90, y + 22, 32, 77, "MIX", COPPER);
        BentoUi.panel(g, x + 126, y + 22, 80, 77, "OUTPUT " + menu.outputCount(), COPPER);
        BentoUi.panel(g, x + 6, y + 103, 200, 27, "POWER", TEAL);
        BentoUi.panel(g, x + 70, y + 140, 174, 86, "INVENTORY", TEAL);
        BentoUi.panel(g, x + 210, y + 22, 98, 77, "UPGRADES", TEAL);
        BentoUi.panel(g, x + 210, y + 103, 98, 27, "CYCLE", COPPER);
        PixelFont.draw(g, x + 217, y + 84, "SPEED / EFF", TEXT);
        PixelFont.draw(g, x + 217, y + 120, menu.recipeTicks() + " TICKS", TEXT);

        PixelFont.draw(g, x + 12, y + 35, "WATER", TEXT);
        PixelFont.draw(g, x + 52, y + 35, "LAVA", TEXT);
        // Both tanks are scaled against the same tankCapacity, so equal amounts give equal fill
        // heights.
        tank(g, x + 12, y + 43, menu.water(), menu.tankCapacity(), 0xFF3386BB);
        tank(g, x + 52, y + 43, menu.lava(), menu.tankCapacity(), 0xFFE77635);
        PixelFont.draw(g, x + 12, y + 89, CompactAmount.of(menu.water()), TEXT);
        PixelFont.draw(g, x + 52, y + 89, CompactAmount.of(menu.lava()), TEXT);

        BentoUi.bar(g, x + 96, y + 58, 20, 8, menu.progress(), menu.recipeTicks(), COPPER);
        // The 100L multiply keeps the arithmetic in long, and min caps the value at 100, so
        // progress past recipeTicks never shows more; for example, progress 50 of 200 ticks gives
        // 5000 / 200 = 25%.
        PixelFont.draw(g, x + 96, y + 73, (100L * Math.min(menu.progress(), menu.recipeTicks()) / menu.recipeTicks()) + "%", 0xFFD9AD8A);
        PixelFont.draw(g, x + 50, y + 109, CompactAmount.of(menu.energy()) + " / " + CompactAmount.of(menu.energyCapacity()) + " FE", TEXT);
        BentoUi.bar(g, x + 12, y + 117, 188, 4, menu.energy(), menu.energyCapacity(), TEAL);
        PixelFont.draw(g, x + 12, y + 123, "W " + CompactAmount.of(menu.waterCost()) + "MB / L " + CompactAmount.of(menu.lavaCost()) + "MB / " + CompactAmount.of(menu.energyCost()) + " FE", 0xFF95ADB8);
        BentoUi.slots(g, menu, x, y);
        // Any status other than the three named constants, including unknown values, falls to the
        // waiting message.
        String state = switch (menu.status()) {
            case ProcessorBlockEntity.RUNNING -> "PROCESSING";
            case ProcessorBlockEntity.NO_POWER -> "NEEDS POWER";
            case ProcessorBlockEntity.OUTPUT_FULL -> "OUTPUT FULL";
            default -> "WAITING FOR WATER / LAVA";
        };
        PixelFont.draw(g, x + 10, y + 228, state, menu.status() == ProcessorBlockEntity.RUNNING ? TEAL : 0xFFD9AD8A);
    }

    /**
     * The 28 by 42 border surrounds a 26 by 40 well, and the fluid column, 24 pixels wide, grows
     * upward from the bottom row at y + 39.
     */
    private static void tank(GuiGraphicsExtractor g, int x, int y, int amount, int capacity, int color) {
        g.fill(x - 1, y - 1, x + 27, y + 41, 0xFF1D5352);
        g.fill(x, y, x + 26, y + 40, 0xFF050F12);
        // The amount is clamped to 0..capacity before scaling to 38 pixels; for example, 4000 of
        // 8000 gives 38 * 4000 / 8000 = 19, and a negative amount draws nothing.
        int height = (int) (38L * Math.min(Math.max(0, amount), capacity) / capacity);
        g.fill(x + 1, y + 39 - height, x + 25, y + 39, color);
        // Three short marks at 10, 20 and 30 pixels below the top divide the well into quarters.
        for (int i = 1; i < 4; i++) g.fill(x + 1, y + i * 10, x + 5, y + i * 10 + 1, 0xFF7A929A);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Unlike extractBackground, no leftPos/topPos is added to these coordinates.
        g.text(font, title, 8, 7, 0xFFD2E2E6, false);
    }
}
