/*
 * Client screen for a teleporter pad, drawn as a 244 by 238 panel layout. init adds four buttons,
 * and each sends a numbered action to the server through the game mode's inventory button click,
 * so the server menu decides the result. Every container tick turns the buttons on or off from the
 * menu's owner check, channel and icon. The background shows the channel, the energy, the status
 * text and the slots, and a tooltip appears over the icon area inside the PAD ICON panel.
 */
package dev.valdavik;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** Dedicated native-sized GUI for a teleporter pad. */
public final class TeleporterScreen extends AbstractContainerScreen<TeleporterMenu> {
    private static final int TEAL = 0xFF4BCFC3;
    private static final int TEXT = 0xFFADD7D0;
    private static final int MUTED = 0xFF95ADB8;

    /**
     * These are assigned in init, which runs before containerTick reads them.
     */
    private PixelButton previous; private PixelButton next; private PixelButton unlink; private PixelButton clear;

    public TeleporterScreen(TeleporterMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 244, 238);
    }

    @Override protected void init() {
        super.init();
        previous = addRenderableWidget(new PixelButton(leftPos + 14, topPos + 43, 16, "<",
                () -> send(0)));
        next = addRenderableWidget(new PixelButton(leftPos + 138, topPos + 43, 16, ">",
                () -> send(1)));
        previous.setTooltip(Tooltip.create(Component.literal("Previous available private channel; full pairs are skipped")));
        next.setTooltip(Tooltip.create(Component.literal("Next available private channel; full pairs are skipped")));

        unlink = addRenderableWidget(new PixelButton(leftPos + 14, topPos + 67, 64, "UNLINK",
                () -> send(2)));
        unlink.setTooltip(Tooltip.create(Component.literal("Disconnect this pad without moving or consuming items")));

        clear = addRenderableWidget(new PixelButton(leftPos + 175, topPos + 78, 53, "CLEAR",
                () -> send(3)));
        clear.setTooltip(Tooltip.create(Component.literal("Clear the displayed icon; no item is stored in the pad")));
    }

    /**
     * Sends the action id with the open menu's container id, and the server applies it through the
     * menu's button handling.
     */
    private void send(int id) { minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id); }

    @Override protected void containerTick() {
        super.containerTick();
        // Refreshed every tick, so the buttons follow the owner flag, channel and icon the server
        // syncs.
        previous.active = next.active = menu.canConfigure();
        unlink.active = menu.canConfigure() && menu.channel() > 0;
        clear.active = menu.canConfigure() && !menu.icon().isEmpty();
    }

    @Override public void extractBackground(
            GuiGraphicsExtractor g, int mx, int my, float delta) {
        super.extractBackground(g, mx, my, delta);
        final int x = leftPos, y = topPos;
        BentoUi.frame(g, x, y, 244, 238, TEAL);
        BentoUi.panel(g, x + 7, y + 22, 154, 78, "PRIVATE CHANNEL", TEAL);
        BentoUi.panel(g, x + 166, y + 22, 71, 78, "PAD ICON", TEAL);
        BentoUi.panel(g, x + 7, y + 104, 230, 33, "CONNECTION", TEAL);
        BentoUi.panel(g, x + 35, y + 141, 174, 91, "INVENTORY", TEAL);

        // Channel 0 shows UNLINKED; any other channel shows as, for example, "3 / 16" against the
        // channel limit.
        PixelFont.draw(g, x + 42, y + 47,
                menu.channel() == 0 ? "UNLINKED" : menu.channel() + " / " + menu.maxChannels(), TEXT);
        // The energy bar and trip cost appear only when a trip costs FE.
        if (menu.energyCost() > 0) {
            BentoUi.bar(g, x + 84, y + 70, 70, 5, menu.energy(), menu.energyCapacity(), TEAL);
            PixelFont.draw(g, x + 84, y + 80, CompactAmount.of(menu.energy()) + " FE", MUTED);
            PixelFont.draw(g, x + 14, y + 89,
                    "COST " + CompactAmount.of(menu.energyCost()) + " FE / TRIP", MUTED);
        } else PixelFont.draw(g, x + 84, y + 71, "NO FE COST", MUTED);
        // Any status code not listed, including the unlinked state, falls to the default prompt.
        final String status = switch (menu.status()) {
            case TeleporterBlockEntity.WAITING -> "Waiting for pad connection";
            case TeleporterBlockEntity.READY -> "Ready";
            case TeleporterBlockEntity.NO_POWER -> "No power";
            case TeleporterBlockEntity.UNAVAILABLE -> "Destination unavailable";
            case TeleporterBlockEntity.OBSTRUCTED -> "Destination obstructed";
            case TeleporterBlockEntity.LOADING -> "Loading destination";
            default -> "Choose a channel to connect";
        };
        g.text(font, status, x + 14, y + 122, menu.status() == TeleporterBlockEntity.READY ? TEAL : TEXT, false);
        PixelFont.draw(g, x + 175, y + 66, "COPY ITEM", MUTED);
        BentoUi.slots(g, menu, x, y);
    }

    /**
     * Only the title is drawn, at coordinates relative to the panel.
     */
    protected void extractLabels(GuiGraphicsExtractor g, int mx, int my) {
        g.text(font, title, 11, 7, 0xFFD2E2E6, false);
    }

    @Override public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        // The hover box is an 18 by 18 area inside the PAD ICON panel, and its tooltip text
        // depends on whether this player may configure the pad.
        if (mouseX >= leftPos + 192 && mouseX < leftPos + 210 && mouseY >= topPos + 44 && mouseY < topPos + 62)
            g.setTooltipForNextFrame(Component.literal(menu.canConfigure()
                            ? "Click with an item on the cursor to copy its icon. The item is not consumed."
                            : "Only the owner can change this icon."),
                    mouseX, mouseY);
    }
}
