// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import org.joml.Vector3fc;

/** Four corners (block units) with their packed atlas UVs, the face direction and the material. */
public final class BakedQuad {
    public record MaterialInfo(TextureAtlasSprite sprite, int lightEmission, int tintIndex, boolean shade) {}

    private final Vector3fc[] positions;
    private final long[] packedUVs;
    private final Direction direction;
    private final MaterialInfo materialInfo;

    public BakedQuad(Vector3fc[] positions, long[] packedUVs, Direction direction, MaterialInfo materialInfo) {
        this.positions = positions.clone(); this.packedUVs = packedUVs.clone(); this.direction = direction; this.materialInfo = materialInfo;
    }

    public Vector3fc position(int vertex) { return positions[vertex]; }
    public long packedUV(int vertex) { return packedUVs[vertex]; }
    public Direction direction() { return direction; }
    public MaterialInfo materialInfo() { return materialInfo; }
}
