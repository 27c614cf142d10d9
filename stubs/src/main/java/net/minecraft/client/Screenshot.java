// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import java.util.function.Consumer;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Grabs the render target as an image. Nothing is rasterised by the stand-in: the image holds the
 * last frame's GUI fills (scaled by the GUI scale, alpha-blended over black) and nothing else.
 */
public final class Screenshot {
    private Screenshot() {}

    public static void takeScreenshot(RenderTarget target, Consumer<NativeImage> callback) {
        NativeImage image = new NativeImage(target.width, target.height, true);
        Minecraft mc = Minecraft.getInstance();
        int scale = mc.getGuiScale();
        for (int y = 0; y < target.height; y++) for (int x = 0; x < target.width; x++) image.setPixel(x, y, 0xFF000000);
        GuiGraphicsExtractor gui = mc.lastGui();
        if (gui != null && target == mc.getMainRenderTarget() && !mc.options.hideGui)
            for (GuiGraphicsExtractor.Fill f : gui.ops(GuiGraphicsExtractor.Fill.class)) {
                int a = f.color() >>> 24;
                for (int y = Math.max(0, f.y0() * scale); y < Math.min(target.height, f.y1() * scale); y++)
                    for (int x = Math.max(0, f.x0() * scale); x < Math.min(target.width, f.x1() * scale); x++) {
                        int under = image.getPixel(x, y), out = 0xFF000000;
                        for (int shift = 0; shift < 24; shift += 8)
                            out |= (((f.color() >> shift & 255) * a + (under >> shift & 255) * (255 - a)) / 255) << shift;
                        image.setPixel(x, y, out);
                    }
            }
        callback.accept(image);
    }
}
