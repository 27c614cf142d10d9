/*
 * Draws a client-side container screen for a harvester: a fixed 330 by 280 frame split into
 * labelled panels, with work progress, plot bounds, hoe state, an energy gauge and a status line
 * all read from the menu on every background draw. START and STOP buttons send inventory button
 * ids 0 and 1 through the game mode, and each container tick sets their active flags from the
 * menu's running state, so only one is enabled at a time.
 */
package dev.valdavik;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class HarvesterScreen extends AbstractContainerScreen<HarvesterMenu> {
  private static final int GREEN = 0xFF58B96E;
  private static final int TEXT = 0xFFB5D9B5;
  private static final int MUTED = 0xFF9CB4B3;
  private PixelButton start;
  private PixelButton stop;

  public HarvesterScreen(HarvesterMenu menu, Inventory inv, Component title) {
    // The 330 by 280 image size must match the frame drawn in extractBackground, so change both
    // together.
    super(menu, inv, title, 330, 280);
  }

  @Override
  protected void init() {
    // Runs first so leftPos and topPos are set before the widgets below are placed relative to
    // them.
    super.init();
    addRenderableWidget(
        new AreaPreviewButton(
            leftPos + 192, topPos + 27, "harvester", menu::machinePos));
    // The integer is the button id the server receives: START sends 0 and STOP sends 1.
    start =
            addRenderableWidget(
                new PixelButton(
                    leftPos + 214,
                    topPos + 27,
                    "START",
                    () ->
                        minecraft.gameMode.handleInventoryButtonClick(
                            menu.containerId, 0)));
    stop =
            addRenderableWidget(
                new PixelButton(
                    leftPos + 270,
                    topPos + 27,
                    "STOP",
                    () ->
                        minecraft.gameMode.handleInventoryButtonClick(
                            menu.containerId, 1)));
  }

  @Override
  protected void containerTick() {
    super.containerTick();
    // start and stop are assigned in init, which runs before any container tick.
    start.active = !menu.running();
    stop.active = menu.running();
  }

  @Override
  public void extractBackground(
      GuiGraphicsExtractor g, int mx, int my, float delta) {
    super.extractBackground(g, mx, my, delta);
    int x = leftPos;
    int y = topPos;
    BentoUi.frame(g, x, y, 330, 280, GREEN);
    BentoUi.panel(g, x + 7, y + 22, 122, 55, "UPGRADES", GREEN);
    BentoUi.panel(g, x + 134, y + 22, 189, 55, "FIELD", GREEN);
    BentoUi.panel(g, x + 7, y + 81, 70, 70, "SEED INPUT", GREEN);
    BentoUi.panel(g, x + 82, y + 81, 66, 70, "TOOLS", GREEN);
    BentoUi.panel(g, x + 153, y + 81, 116, 70, "HARVEST OUTPUT", GREEN);
    BentoUi.panel(g, x + 274, y + 81, 49, 70, "POWER", GREEN);
    BentoUi.panel(g, x + 7, y + 155, 316, 17, "FARMING", GREEN);
    BentoUi.panel(
        g, x + 78, y + 173, 174, 91, "INVENTORY", 0xFF4BCFC3);

    // Computed in long so 100 times a large progress cannot overflow, and progress is capped at
    // operationTicks so the value stays at or below 100; for example 30 of 120 ticks gives 25%.
    int percent =
        (int)
            (100L
                * Math.min(menu.progress(), menu.operationTicks())
                / menu.operationTicks());
    PixelFont.draw(g, x + 13, y + 40, "WORK " + percent + "%", MUTED);
    BentoUi.bar(
        g,
        x + 62,
        y + 40,
        58,
        5,
        menu.progress(),
        menu.operationTicks(),
        GREEN);
    PixelFont.draw(
        g,
        x + 141,
        y + 47,
        "PLOT " + menu.plotSide() + " X " + menu.plotSide(),
        TEXT);
    // The range is inclusive, so minX 10 with plotSide 9 prints X 10 TO 18.
    PixelFont.draw(
        g,
        x + 141,
        y + 57,
        "X "
            + menu.minX()
            + " TO "
            + (menu.minX() + menu.plotSide() - 1),
        MUTED);
    PixelFont.draw(
        g,
        x + 141,
        y + 67,
        "Z "
            + menu.minZ()
            + " TO "
            + (menu.minZ() + menu.plotSide() - 1),
        MUTED);
    // The size check keeps get from reading past the end of the slot list.
    boolean hasHoe =
        menu.slots.size() > HarvesterBlockEntity.HOE_SLOT && !menu.slots.get(HarvesterBlockEntity.HOE_SLOT).getItem().isEmpty();
    PixelFont.draw(g, x + 104, y + 132, "HOE", TEXT);
    // The longer REQUIRED text starts further left than READY.
    PixelFont.draw(
        g,
        x + (hasHoe ? 105 : 97),
        y + 141,
        hasHoe ? "READY" : "REQUIRED",
        hasHoe ? TEXT : 0xFFD9AD8A);

    g.fill(x + 285, y + 98, x + 312, y + 136, 0xFF1D5352);
    g.fill(x + 286, y + 99, x + 311, y + 135, 0xFF050F12);
    // The gauge is 34 pixels tall at most; energy is clamped to 0 through capacity, so 500 of 1000
    // FE fills 17 pixels, drawn upward from y + 134.
    int energyHeight =
        (int)
            (34L
                * Math.min(Math.max(0, menu.energy()), menu.energyCapacity())
                / menu.energyCapacity());
    g.fill(
        x + 287,
        y + 134 - energyHeight,
        x + 310,
        y + 134,
        GREEN);
    PixelFont.draw(g, x + 282, y + 141, CompactAmount.of(menu.energy()), TEXT);
    // The soil level is shown as one block below the machine's Y.
    PixelFont.draw(
        g,
        x + 52,
        y + 161,
        "CROP Y "
            + menu.machinePos().getY()
            + " / SOIL Y "
            + (menu.machinePos().getY() - 1),
        MUTED);
    PixelFont.draw(
        g,
        x + 214,
        y + 161,
        CompactAmount.of(menu.energyCost()) + " FE / OP",
        MUTED);

    BentoUi.slots(g, menu, x, y);
    PixelFont.draw(
        g,
        x + 13,
        y + 268,
        CompactAmount.of(menu.energy())
            + " / "
            + CompactAmount.of(menu.energyCapacity())
            + " FE",
        TEXT);
    // Any status value not listed here, including a stopped machine, is shown as STOPPED.
    String state =
        switch (menu.status()) {
          case HarvesterBlockEntity.RUNNING -> "RUNNING";
          case HarvesterBlockEntity.NO_POWER -> "NEEDS POWER";
          case HarvesterBlockEntity.OUTPUT_FULL -> "OUTPUT FULL";
          case HarvesterBlockEntity.UNLOADED -> "LOADING TARGET";
          case HarvesterBlockEntity.WAITING -> "WAITING FOR CROPS";
          case HarvesterBlockEntity.PROTECTED -> "PROTECTED";
          case HarvesterBlockEntity.NO_SEEDS -> "NEEDS SEEDS";
          case HarvesterBlockEntity.NEEDS_HOE -> "NEEDS HOE";
          default -> "STOPPED";
        };
    PixelFont.draw(
        g,
        x + 190,
        y + 268,
        state,
        menu.status() == HarvesterBlockEntity.RUNNING ? TEXT : 0xFFD9AD8A);
  }

  protected void extractLabels(GuiGraphicsExtractor g, int mx, int my) {
    // Label coordinates are relative to the container's corner, unlike the leftPos-based ones in
    // extractBackground.
    g.text(font, title, 11, 7, 0xFFD2E2E6, false);
  }
}
