// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.util;

/** Packed 0xAARRGGBB colours. */
public final class ARGB {
    private ARGB() {}
    public static int alpha(int c) { return c >>> 24; }
    public static int red(int c) { return c >> 16 & 0xFF; }
    public static int green(int c) { return c >> 8 & 0xFF; }
    public static int blue(int c) { return c & 0xFF; }
    public static int color(int a, int r, int g, int b) { return (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | b & 0xFF; }
    public static int multiplyAlpha(int c, float f) { return color(Math.clamp(Math.round(alpha(c) * f), 0, 255), red(c), green(c), blue(c)); }
}
