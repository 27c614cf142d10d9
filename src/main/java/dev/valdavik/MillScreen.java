/*
 * Draws the mill's 320 by 238 screen from the menu's synced getters. Panels hold raw ore, cycle
 * progress, dust output, upgrades, storage, power and the player inventory, with text for counts,
 * energy, yield range and status. Every number is read from MillMenu on each draw, so it shows the
 * latest synced values. The slot positions set in MillMenu fall inside these panels, so moving one
 * means moving the other.
 */
package dev.valdavik;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class MillScreen extends AbstractContainerScreen<MillMenu> {
   private static final int COPPER = -2853554;
   private static final int TEAL = -11808829;
   private static final int TEXT = -5384240;

   public MillScreen(MillMenu menu, Inventory inventory, Component title) {
      super(menu, inventory, title, 320, 238);
   }

   public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
      super.extractBackground(g, mouseX, mouseY, partialTick);
      // Background drawing uses absolute coordinates, so every position is offset by leftPos and
      // topPos.
      int x = this.leftPos;
      int y = this.topPos;
      BentoUi.frame(g, x, y, 320, 238, COPPER);
      BentoUi.panel(g, x + 6, y + 22, 84, 116, "RAW ORE", COPPER);
      BentoUi.panel(g, x + 94, y + 22, 36, 116, "CYCLE", COPPER);
      BentoUi.panel(g, x + 134, y + 22, 96, 116, "DUST OUTPUT", COPPER);
      BentoUi.panel(g, x + 234, y + 22, 80, 64, "UPGRADES", TEAL);
      BentoUi.panel(g, x + 250, y + 90, 64, 138, "STORAGE", TEAL);
      BentoUi.panel(g, x + 72, y + 142, 174, 86, "INVENTORY", TEAL);
      PixelFont.draw(g, x + 241, y + 75, "SPEED EFF SIZE", TEXT);
      // A count of 1 reads 1 INPUT, and any other count is plural, such as 3 INPUTS.
      PixelFont.draw(g, x + 257, y + 106, this.menu.inputCount() + (this.menu.inputCount() == 1 ? " INPUT" : " INPUTS"), TEXT);
      PixelFont.draw(g, x + 257, y + 118, this.menu.outputCount() + " OUTPUTS", TEXT);
      PixelFont.draw(g, x + 257, y + 142, "SIZE " + this.menu.upgradeCount(3), TEXT);
      PixelFont.draw(g, x + 257, y + 154, "SPEED " + this.menu.upgradeCount(4), TEXT);
      PixelFont.draw(g, x + 257, y + 166, "EFF " + this.menu.upgradeCount(5), TEXT);
      PixelFont.draw(g, x + 257, y + 196, "QUEUED", TEAL);
      PixelFont.draw(g, x + 257, y + 208, "1 BATCH", TEXT);
      // recipeTicks is at least 1, so neither the bar nor the percentage divides by zero.
      BentoUi.bar(g, x + 98, y + 66, 28, 8, this.menu.progress(), this.menu.recipeTicks(), COPPER);
      PixelFont.draw(
         g,
         x + 100,
         y + 83,
         100L * Math.min(this.menu.progress(), this.menu.recipeTicks()) / this.menu.recipeTicks() + "%",
         -2511478
      );
      PixelFont.draw(g, x + 100, y + 95, this.menu.recipeTicks() + " T", TEXT);
      BentoUi.panel(g, x + 6, y + 142, 62, 86, "POWER", TEAL);
      PixelFont.draw(g, x + 12, y + 159, CompactAmount.of(this.menu.energy()) + " FE", TEXT);
      PixelFont.draw(g, x + 12, y + 171, "/ " + CompactAmount.of(this.menu.energyCapacity()), TEXT);
      BentoUi.bar(g, x + 12, y + 182, 50, 5, this.menu.energy(), this.menu.energyCapacity(), TEAL);
      PixelFont.draw(g, x + 12, y + 199, CompactAmount.of(this.menu.energyCost()) + " FE", TEXT);
      PixelFont.draw(g, x + 12, y + 211, "PER RECIPE", -6967880);
      PixelFont.draw(g, x + 12, y + 122, this.menu.minYield() + "-" + this.menu.maxYield() + " DUST", TEXT);
      BentoUi.slots(g, this.menu, x, y);
      // Case labels must be compile-time constants, so the MillBlockEntity status values must stay
      // constants. An unknown status shows the waiting text.
      String status = switch (this.menu.status()) {
         case MillBlockEntity.RUNNING -> "PROCESSING";
         case MillBlockEntity.NO_POWER -> "NEEDS POWER";
         case MillBlockEntity.OUTPUT_FULL -> "OUTPUT FULL";
         case MillBlockEntity.UNSUPPORTED -> "NO SMELTABLE DUST RECIPE";
         default -> "WAITING FOR RAW ORE";
      };
      PixelFont.draw(g, x + 10, y + 230, status, this.menu.status() == MillBlockEntity.RUNNING ? TEAL : -2511478);
   }

   protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
      // super is not called, so only the title is drawn here, at coordinates relative to the
      // screen's corner.
      g.text(this.font, this.title, 12, 7, -2956570, false);
   }
}
