// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    public int width, height;
    protected Minecraft minecraft;
    protected Font font;
    protected final List<AbstractWidget> renderables = new ArrayList<>();
    private AbstractWidget focused;

    protected Screen(Component title) { this.title = title; }

    public Component getTitle() { return title; }

    /** Called by Minecraft#setScreen with the GUI size: clears the widgets and runs init(). */
    public final void init(int width, int height) {
        minecraft = Minecraft.getInstance();
        font = minecraft.font;
        this.width = width; this.height = height;
        renderables.clear();
        focused = null;
        init();
    }

    protected void init() {}
    public void tick() {}
    public void removed() {}
    public void onClose() { minecraft.setScreen(null); }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) { renderables.add(widget); return widget; }

    /** The widgets in the order they were added. */
    public List<AbstractWidget> children() { return renderables; }

    public void setFocused(AbstractWidget widget) {
        if (focused != null && focused != widget) focused.setFocused(false);
        focused = widget;
        if (widget != null) widget.setFocused(true);
    }

    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        extractBackground(g, mouseX, mouseY, partialTick);
        for (AbstractWidget widget : new ArrayList<>(renderables)) widget.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    /** Darkens the world behind the screen. */
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0xC0101010);
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets are tried from the last added to the first here; the game's screens try their
        // children in the order they were added.
        for (int i = renderables.size() - 1; i >= 0; i--) {
            AbstractWidget widget = renderables.get(i);
            if (widget.mouseClicked(event, doubleClick)) { setFocused(widget); return true; }
        }
        setFocused(null);
        return false;
    }

    public boolean keyPressed(KeyEvent event) {
        // The focused widget gets each key before Escape is checked, and Tab moves no focus; the
        // game's screens close on Escape first and move focus with Tab.
        if (focused != null && focused.keyPressed(event)) return true;
        if (event.key() == KeyEvent.ESCAPE) { onClose(); return true; }
        return false;
    }

    public boolean charTyped(CharacterEvent event) { return focused != null && focused.charTyped(event); }
}
