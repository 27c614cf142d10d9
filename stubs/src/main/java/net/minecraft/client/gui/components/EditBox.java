// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A one-line text field; typing inserts at the end, backspace removes the last character. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean editable = true;
    private Predicate<String> filter = s -> true;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }
    public void setMaxLength(int maxLength) { this.maxLength = maxLength; if (value.length() > maxLength) change(value.substring(0, maxLength)); }
    public void setEditable(boolean editable) { this.editable = editable; }
    public void setFilter(Predicate<String> filter) { this.filter = filter; }
    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setHint(Component hint) { this.hint = hint; }

    public void setValue(String text) {
        if (filter.test(text)) change(text.length() > maxLength ? text.substring(0, maxLength) : text);
    }

    public void insertText(String text) {
        String next = value + text;
        if (next.length() > maxLength) next = next.substring(0, maxLength);
        if (filter.test(next)) change(next);
    }

    private void change(String next) {
        value = next;
        if (responder != null) responder.accept(next);
    }

    @Override public void onClick(MouseButtonEvent event, boolean doubleClick) { setFocused(true); }

    @Override public boolean charTyped(CharacterEvent event) {
        if (!isActive() || !isFocused() || !editable) return false;
        // Any code point is inserted here; the game's edit box accepts only allowed chat
        // characters, dropping control characters and the section sign.
        insertText(event.codepointAsString());
        return true;
    }

    @Override public boolean keyPressed(KeyEvent event) {
        // Only Backspace is handled here; the game's edit box also moves a cursor, deletes forward
        // and supports select-all, copy, cut and paste.
        if (!isActive() || !isFocused() || !editable || event.key() != KeyEvent.BACKSPACE) return false;
        if (!value.isEmpty() && filter.test(value.substring(0, value.length() - 1))) change(value.substring(0, value.length() - 1));
        return true;
    }

    @Override protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        int x = getX(), y = getY();
        g.fill(x - 1, y - 1, x + width + 1, y + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        g.fill(x, y, x + width, y + height, 0xFF000000);
        String shown = value.isEmpty() && hint != null && !isFocused() ? hint.getString() : value;
        g.text(font, font.plainSubstrByWidth(shown, width - 8), x + 4, y + (height - 8) / 2,
                value.isEmpty() ? 0xFF808080 : editable ? 0xFFE0E0E0 : 0xFF707070, true);
    }

    @Override protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add("title", Component.literal(getMessage().getString() + ": " + value));
    }
}
