// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/** A sprite's place in its atlas: u/v run 0..1 over the whole atlas. */
public class TextureAtlasSprite {
    private final Identifier atlasLocation;
    private final SpriteContents contents;
    private final float u0, u1, v0, v1;

    public TextureAtlasSprite(Identifier atlasLocation, SpriteContents contents, int atlasWidth, int atlasHeight, int x, int y) {
        this.atlasLocation = atlasLocation; this.contents = contents;
        u0 = (float) x / atlasWidth; u1 = (float) (x + contents.width()) / atlasWidth;
        v0 = (float) y / atlasHeight; v1 = (float) (y + contents.height()) / atlasHeight;
    }

    public SpriteContents contents() { return contents; }
    public float getU0() { return u0; }
    public float getU1() { return u1; }
    public float getV0() { return v0; }
    public float getV1() { return v1; }
    /** u for a 0..1 fraction of the sprite's width. */
    public float getU(float fraction) { return u0 + (u1 - u0) * fraction; }
    public float getV(float fraction) { return v0 + (v1 - v0) * fraction; }
}
