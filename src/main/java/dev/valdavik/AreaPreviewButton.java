/*
 * A 16 by 13 button that turns the area preview for one block position on or off through
 * AreaPreviewSelection, keyed by a page key. The position is read from the supplier on every call,
 * so the button follows whatever position the screen currently supplies. The label and tooltip are
 * rebuilt whenever the state seen while drawing differs from the cached one, so changes made
 * elsewhere appear on the next frame.
 */
package dev.valdavik;

import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/** Toggle for showing the area preview of one block position. */
public final class AreaPreviewButton extends AbstractButton {
  private final String pageKey;
  private final Supplier<BlockPos> positionSupplier;
  /**
   * Boxed so that null means no label has been built yet; otherwise it is the state the current
   * label describes.
   */
  private Boolean rendered;

  public AreaPreviewButton(int x, int y, String pageKey, Supplier<BlockPos> positionSupplier) {
    super(x, y, 16, 13, Component.literal("Area preview"));
    this.pageKey = pageKey;
    this.positionSupplier = positionSupplier;
    updateDescription();
  }

  /** Whether the client config allows previews for this page. */
  public static boolean enabled(String pageKey) {
    // All three client flags must be on; a page key of "x" reads "survey.xPreview".
    return ModConfig.clientFlag("survey.enabled")
        && ModConfig.clientFlag("survey.placementPreview")
        && ModConfig.clientFlag("survey." + pageKey + "Preview");
  }

  private boolean selected() {
    return AreaPreviewSelection.enabled(pageKey, positionSupplier.get());
  }

  private void updateDescription() {
    rendered = selected();
    var description = "Area preview: " + (rendered ? "ON - click to hide" : "OFF - click to show");
    setMessage(Component.literal(description));
    setTooltip(Tooltip.create(Component.literal(description)));
  }

  @Override public void onPress(InputWithModifiers input) {
    // Refreshes the label at once, so it does not wait for the next draw.
    AreaPreviewSelection.toggle(pageKey, positionSupplier.get());
    updateDescription();
  }

  @Override protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float frameDelta) {
    boolean selected = selected();
    // Catches selection changes made outside this button, such as eviction or a cleared
    // connection.
    if (rendered == null || selected != rendered) updateDescription();
    int x = getX();
    int y = getY();
    // The hover or focus colour takes precedence over the on and off colours.
    int frame = isHoveredOrFocused() ? 0xFFC8F0E8 : selected ? 0xFF4BCFC3 : 0xFF687D80;
    graphics.fill(x, y, x + 16, y + 13, frame);
    graphics.fill(x + 1, y + 1, x + 15, y + 12, 0xFF09191B);
    // A three-by-three grid identifies the button without words or a custom texture.
    for (int i = 0; i < 3; i++) {
      // Three one-pixel columns at x+3, x+7 and x+11, and three rows at y+3, y+6 and y+9, form the
      // grid.
      graphics.fill(x + 3 + 4 * i, y + 3, x + 4 + 4 * i, y + 10, frame);
      graphics.fill(x + 3, y + 3 + 3 * i, x + 12, y + 4 + 3 * i, frame);
    }
    // When the preview is off, ten single pixels draw a slash from (x+3, y+10) up to (x+12, y+1)
    // across the grid.
    if (!selected) for (int i = 0; i < 10; i++) graphics.fill(x + 3 + i, y + 10 - i, x + 4 + i, y + 11 - i, 0xFFE29B76);
  }

  @Override public void updateWidgetNarration(NarrationElementOutput output) {
    // Narration reads the message that updateDescription last set.
    defaultButtonNarrationText(output);
  }
}
