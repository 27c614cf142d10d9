/*
 * Static drawing helpers that build the mod's screen style from filled rectangles. They draw a
 * layered outer frame with small square corner marks, a striped panel with an optional heading,
 * backgrounds behind a menu's active slots, and a horizontal fill bar. Within each helper, later
 * fills paint over earlier ones, so the order of the calls decides which colour shows.
 */
package dev.valdavik;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

public final class BentoUi {
  /**
   * Shared opaque ARGB colours.
   */
  public static final int TEAL = 0xFF4BCFC3, COPPER = 0xFFD4754E, GREEN = 0xFF58B96E, TEXT = 0xFFADD7D0;
  /**
   * Four nested rectangles, inset by 0, 1, 3 and 4 pixels, give a layered border.
   */
  public static void frame(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int accent) {
    graphics.fill(x, y, x + width, y + height, 0xFF516165);
    graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF0D171B);
    graphics.fill(x + 3, y + 3, x + width - 3, y + height - 3, 0xFF2B383D);
    graphics.fill(x + 4, y + 4, x + width - 4, y + height - 4, 0xFF101E22);
    // Corner marks sit 6 pixels in from the left and top, and start 9 pixels before the right and
    // bottom edges, so each 3-pixel mark ends 6 pixels from the edge. With width 100 they span
    // x+91 to x+94.
    for (int cornerX : new int[]{6, width - 9}) for (int cornerY : new int[]{6, height - 9}) {
      graphics.fill(x + cornerX, y + cornerY, x + cornerX + 3, y + cornerY + 3, 0xFF6C8285);
      graphics.fill(x + cornerX + 1, y + cornerY + 1, x + cornerX + 2, y + cornerY + 2, 0xFF122126);
    }
  }
  public static void panel(GuiGraphicsExtractor graphics, int x, int y, int width, int height, String heading, int accent) {
    graphics.fill(x, y, x + width, y + height, 0xFF697D80);
    graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF071316);
    // One dark line every third row, starting 3 rows down and stopping before the bottom border.
    for (int i = 3; i < height - 2; i += 3) graphics.fill(x + 2, y + i, x + width - 2, y + i + 1, 0xFF0A1A1D);
    graphics.fill(x + 1, y + 1, x + width - 1, y + 2, 0xFF20383D); graphics.fill(x + 1, y + height - 2, x + width - 1, y + height - 1, 0xFF16292E);
    // An empty heading draws no text.
    if (!heading.isEmpty()) PixelFont.draw(graphics, x + 7, y + 6, heading, accent);
  }
  public static void slots(GuiGraphicsExtractor graphics, AbstractContainerMenu menu, int originX, int originY) {
    // Inactive slots get no background. Each active slot gets an 18-pixel square with a dark top
    // and left edge around a 16-pixel interior that matches the item area.
    for (Slot slot : menu.slots) { if (!slot.isActive()) continue; int x = originX + slot.x, y = originY + slot.y;
      graphics.fill(x - 1, y - 1, x + 17, y + 17, 0xFF687D80); graphics.fill(x - 1, y - 1, x + 17, y, 0xFF040C0F); graphics.fill(x - 1, y, x, y + 17, 0xFF040C0F); graphics.fill(x, y, x + 16, y + 16, 0xFF131D20); }
  }
  public static void bar(GuiGraphicsExtractor graphics, int x, int y, int width, int height, long value, long capacity, int color) {
    graphics.fill(x, y, x + width, y + height, 0xFF1D5352); graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF081518);
    // The value is clamped to 0 to capacity, and a capacity of 0 or less is treated as 1, which
    // avoids division by zero. For example, width 52, value 30 and capacity 120 give 50 * 30 / 120
    // = 12 filled pixels.
    int filled = (int) ((width - 2) * Math.clamp(value, 0L, Math.max(1L, capacity)) / Math.max(1L, capacity)); graphics.fill(x + 1, y + 1, x + 1 + filled, y + height - 1, color);
  }
  private BentoUi() {}
}
