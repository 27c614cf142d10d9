// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.client.renderer.texture;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.imageio.ImageIO;
import net.minecraft.resources.Identifier;

/** Places sprites on shelves of a square atlas; sizes come from assets/<ns>/textures/<path>.png (16x16 when absent). */
public class TextureAtlas {
    public static final Identifier LOCATION_BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");
    public static final Identifier LOCATION_PARTICLES = Identifier.withDefaultNamespace("textures/atlas/particles.png");
    private static final int SIZE = 4096;
    private final Identifier location;
    private final Map<Identifier, TextureAtlasSprite> sprites = new LinkedHashMap<>();
    private int x, y, rowHeight;

    public TextureAtlas(Identifier location) { this.location = location; }

    public Identifier location() { return location; }

    /**
     * Sprites are placed on first lookup, not stitched at resource load, and an unknown name gets
     * its own 16x16 sprite instead of the game's missing sprite.
     */
    public TextureAtlasSprite getSprite(Identifier id) {
        return sprites.computeIfAbsent(id, key -> {
            int[] size = size(key);
            if (x + size[0] > SIZE) { x = 0; y += rowHeight; rowHeight = 0; }
            TextureAtlasSprite sprite = new TextureAtlasSprite(location, new SpriteContents(key, size[0], size[1]), SIZE, SIZE, x, y);
            x += size[0]; rowHeight = Math.max(rowHeight, size[1]);
            return sprite;
        });
    }

    public static boolean exists(Identifier texture) {
        return TextureAtlas.class.getClassLoader().getResource(path(texture)) != null;
    }

    private static String path(Identifier id) { return "assets/" + id.getNamespace() + "/textures/" + id.getPath() + ".png"; }

    private static int[] size(Identifier id) {
        try (InputStream in = TextureAtlas.class.getClassLoader().getResourceAsStream(path(id))) {
            var image = in == null ? null : ImageIO.read(in);
            return image == null ? new int[] {16, 16} : new int[] {image.getWidth(), Math.min(image.getWidth(), image.getHeight())};
        } catch (java.io.IOException e) {
            return new int[] {16, 16};
        }
    }
}
