// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import javax.imageio.ImageIO;

/** An ARGB pixel image kept on the heap. */
public class NativeImage implements AutoCloseable {
    private final int width, height;
    private int[] pixels;

    /**
     * The clear flag is ignored here: the Java array always starts zeroed, while the game's image
     * leaves its memory uninitialised when the flag is false.
     */
    public NativeImage(int width, int height, boolean clear) { this.width = width; this.height = height; pixels = new int[width * height]; }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getPixel(int x, int y) { return pixels[y * width + x]; }
    public void setPixel(int x, int y, int argb) { pixels[y * width + x] = argb; }

    public void writeToFile(Path path) throws IOException {
        if (pixels == null) throw new IllegalStateException("Image closed");
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        if (!ImageIO.write(image, "png", path.toFile())) throw new IOException("No PNG writer");
    }

    @Override public void close() { pixels = null; }
}
