// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** Records the GUI drawing calls of one frame, in screen coordinates, instead of rasterising them. */
public class GuiGraphicsExtractor {
    public interface Op {}
    public record Fill(int x0, int y0, int x1, int y1, int color) implements Op {
        public boolean contains(int x, int y) { return x >= x0 && x < x1 && y >= y0 && y < y1; }
    }
    public record Text(String text, int x, int y, int color, boolean shadow) implements Op {}
    public record Blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) implements Op {}
    public record Item(ItemStack stack, int x, int y) implements Op {}

    private final int width, height;
    private final List<Op> ops = new ArrayList<>();
    private int dx, dy;
    private Component tooltip;
    private int tooltipX, tooltipY;

    public GuiGraphicsExtractor(int width, int height) { this.width = width; this.height = height; }

    public void translate(int x, int y) { dx += x; dy += y; }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        ops.add(new Fill(Math.min(x0, x1) + dx, Math.min(y0, y1) + dy, Math.max(x0, x1) + dx, Math.max(y0, y1) + dy, color));
    }
    /**
     * The font argument is ignored, and the Component overload below flattens its text to a plain
     * string, so styles and colors in a component are lost; the game's GUI draws text with the
     * given font and keeps the component's styles.
     */
    public void text(Font font, String text, int x, int y, int color, boolean shadow) { ops.add(new Text(text, x + dx, y + dy, color, shadow)); }
    public void text(Font font, Component text, int x, int y, int color, boolean shadow) { text(font, text.getString(), x, y, color, shadow); }
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        ops.add(new Blit(pipeline, texture, x + dx, y + dy, u, v, width, height, textureWidth, textureHeight));
    }
    public void item(ItemStack stack, int x, int y) { if (!stack.isEmpty()) ops.add(new Item(stack.copy(), x + dx, y + dy)); }
    public void setTooltipForNextFrame(Component text, int x, int y) { tooltip = text; tooltipX = x; tooltipY = y; }

    public List<Op> ops() { return ops; }
    public <T extends Op> List<T> ops(Class<T> type) { return ops.stream().filter(type::isInstance).map(type::cast).toList(); }
    public List<String> texts() { return ops(Text.class).stream().map(Text::text).toList(); }
    public Component tooltip() { return tooltip; }

}
