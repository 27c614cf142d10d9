// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) { super(x, y, width, height, message); }

    public abstract void onPress(InputWithModifiers input);

    protected abstract void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick);

    @Override protected final void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        extractContents(g, mouseX, mouseY, partialTick);
    }

    @Override public void onClick(MouseButtonEvent event, boolean doubleClick) { onPress(event); }

    @Override public boolean keyPressed(KeyEvent event) {
        // Only Enter and Space press the button here; the game's buttons also accept keypad Enter
        // as a selection key.
        if (!isActive() || !isFocused() || event.key() != KeyEvent.ENTER && event.key() != KeyEvent.SPACE) return false;
        onPress(event);
        return true;
    }

    protected void defaultButtonNarrationText(NarrationElementOutput output) {
        output.add("title", getMessage());
        output.add("usage", Component.literal(isFocused() ? "Press Enter to activate" : "Click to activate"));
    }
}
