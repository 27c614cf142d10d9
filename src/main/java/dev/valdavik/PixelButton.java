/*
 * A fixed-height 13 px button drawn with the pixel font, which runs a Runnable when pressed. It is
 * 48 px wide unless a width is given.
 */
package dev.valdavik;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

public final class PixelButton extends AbstractButton
{
    private final Runnable action;
    public PixelButton(int x, int y, String title, Runnable action) { this(x, y, 48, title, action); }
    public PixelButton(int x, int y, int width, String title, Runnable action) { super(x, y, width, 13, Component.literal(title)); this.action = action; }
    @Override public void onPress(InputWithModifiers input) { action.run(); }
    @Override protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick)
    {
        // One colour sets both the border and the text: pale when hovered or focused, teal when
        // active, and dark when disabled.
        int x = getX(), y = getY(), border = active ? (isHoveredOrFocused() ? 0xffadd7d0 : 0xff4bcfc3) : 0xff1d5352;
        g.fill(x, y, x + getWidth(), y + 13, border); g.fill(x + 1, y + 1, x + getWidth() - 1, y + 12, 0xff09191b);
        // Centring assumes 4 px per glyph minus the last gap: "START" is 19 px wide, so in 48 px
        // it starts 14 px in.
        String title = getMessage().getString(); PixelFont.draw(g, x + (getWidth() - (title.length() * 4 - 1)) / 2, y + 4, title, border);
    }
    @Override public void updateWidgetNarration(NarrationElementOutput output) { defaultButtonNarrationText(output); }
}
