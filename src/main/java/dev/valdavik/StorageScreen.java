/*
 * Draws a 176×248 container screen for a StorageMenu with three parts: a framed background, a
 * header strip and a middle panel above the inventory panel. When the menu is linked, two arrow
 * buttons send button ids 0 and 1 for the open container through the game mode. Each client tick
 * re-enables those arrows from the menu's channel state. For tank menus, each background pass also
 * draws a fluid gauge, the fluid's registry name and an amount readout, all read fresh from the
 * menu.
 */
package dev.valdavik;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class StorageScreen extends
        AbstractContainerScreen<StorageMenu> {

    /**
     * Panel accent colour, also used as the gauge fill for any fluid other than water or lava.
     */
    private static final int TEAL = 0xFF4BCFC3;

    private static final int TEXT = 0xFFADD7D0;

    /**
     * Stays null unless init found the menu linked; containerTick relies on that null to skip
     * button updates.
     */
    private PixelButton previous;

    private PixelButton next;

    public StorageScreen(StorageMenu menu,
                         Inventory inventory,
                         Component title) {
        // 176×248 is the image size; the frame drawn in extractBackground uses the same numbers,
        // so change both together.
        super(menu, inventory, title, 176, 248);
    }

    @Override
    protected void init() {
        super.init();

                // Buttons are built only for linked menus. Id 0 is the left arrow and id 1 the
                // right, both sent with this menu's container id.
                if (menu.linked()) {
            previous = addRenderableWidget(new PixelButton(
                    leftPos + 8,
                    topPos + 22,
                    16,
                    "<",
                    () -> minecraft.gameMode.handleInventoryButtonClick(
                            menu.containerId, 0)));
            next = addRenderableWidget(new PixelButton(
                    leftPos + 152,
                    topPos + 22,
                    16,
                    ">",
                    () -> minecraft.gameMode.handleInventoryButtonClick(
                            menu.containerId, 1)));
        }
    }

    @Override
    protected void containerTick() {
        super.containerTick();

        // Testing previous alone is enough because init creates both buttons in the same branch.
        if (previous != null) {
            // Channels run from 1 to maxChannels: on channel 1 of 4 only next is active, on 4 of 4
            // only previous. Both are off whenever canConfigure() is false.
            previous.active = menu.canConfigure()
                    && menu.channel() > 1;
            next.active = menu.canConfigure()
                    && menu.channel() < menu.maxChannels();
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics,
                                  int mouseX,
                                  int mouseY,
                                  float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);

        int x = leftPos;
        int y = topPos;

        BentoUi.frame(graphics, x, y, 176, 248, TEAL);

                // Untitled header strip that holds the channel or local-storage caption drawn
                // below.
                BentoUi.panel(
                graphics,
                x + 4, y + 19, 168, 19,
                "", TEAL);
        BentoUi.panel(
                graphics,
                x + 4, y + 40, 168, 111,
                menu.isTank() ? "FLUID STORAGE" : "",
                TEAL);
        BentoUi.panel(
                graphics,
                x + 4, y + 154, 168, 90,
                "INVENTORY", TEAL);

        // Linked menus show for example "CHANNEL 2 / 4"; unlinked ones name the local storage kind
        // instead.
        if (menu.linked()) {
            PixelFont.draw(
                    graphics,
                    x + 40,
                    y + 26,
                    "CHANNEL " + menu.channel() + " / "
                            + menu.maxChannels(),
                    TEXT);
        } else {
            PixelFont.draw(
                    graphics,
                    x + 12,
                    y + 26,
                    menu.isTank()
                            ? "LOCAL FLUID STORAGE"
                            : "LOCAL ITEM STORAGE",
                    TEXT);
        }

        if (menu.isTank()) {
            int amount = menu.fluidAmount();
            int capacity = menu.fluidCapacity();
            // Clamps amount into [0, capacity] and scales it to the 68-pixel gauge in long
            // arithmetic so large millibucket amounts cannot overflow. For example, 500 of 1000
            // gives 68·500/1000 = 34 pixels.
            int fillHeight = (int) (68L
                    * Math.min(
                            Math.max(0, amount),
                            capacity)
                    / capacity);

            // Outer border first, then the dark well inset by one pixel on each side.
            graphics.fill(
                    x + 65, y + 56,
                    x + 111, y + 129,
                    0xFF1D5352);
            graphics.fill(
                    x + 66, y + 57,
                    x + 110, y + 128,
                    0xFF050F12);

            Fluid fluid = BuiltInRegistries.FLUID
                    .byId(menu.fluidId());
            // Water and lava get their own fill colours; every other fluid falls back to the teal
            // accent.
            int fillColor = fluid == Fluids.WATER
                    ? 0xFF3386BB
                    : fluid == Fluids.LAVA
                            ? 0xFFE77635
                            : TEAL;

            // The fill grows upward from y+126, the bottom of the well's interior, so a full tank
            // reaches y+58.
            graphics.fill(
                    x + 68,
                    y + 126 - fillHeight,
                    x + 108,
                    y + 126,
                    fillColor);

            // Three tick marks 17 pixels apart, at y+75, y+92 and y+109.
            for (int mark = 1; mark < 4; mark++) {
                int markY = y + 58 + mark * 17;
                graphics.fill(
                        x + 68, markY,
                        x + 74, markY + 1,
                        0xFF7A929A);
            }

            // A zero amount shows EMPTY whatever the fluid id says; otherwise the registry key is
            // trimmed to 152 pixels to stay inside the panel.
            String name = amount == 0
                    ? "EMPTY"
                    : BuiltInRegistries.FLUID
                    .getKey(fluid)
                    .toString();
            graphics.text(
                    font,
                    font.plainSubstrByWidth(name, 152),
                    x + 12, y + 132,
                    TEXT, false);

            PixelFont.draw(
                    graphics,
                    x + 12, y + 144,
                    CompactAmount.of(amount) + " / "
                            + CompactAmount.of(capacity) + " MB",
                    TEXT);
        }

        // Slots are drawn after the panels and the gauge, so they sit on top of them.
        BentoUi.slots(graphics, menu, x, y);
    }

    protected void extractLabels(GuiGraphicsExtractor graphics,
                                 int mouseX,
                                 int mouseY) {
        // Draws only the title, at 8,7 with no shadow.
        graphics.text(
                font,
                title,
                8, 7, 0xFFD2E2E6,
                false);
    }
}
