// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.client.renderer.feature;

public final class ModelFeatureRenderer {
    /** The block-breaking overlay of a block being mined: progress 0..9. */
    public record CrumblingOverlay(int progress) {}

    private ModelFeatureRenderer() {}
}
