// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;
import java.util.Map;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import org.jspecify.annotations.Nullable;

/** One baked model: quads culled against a side, and the unculled ones (side null). */
public record BlockStateModelPart(Map<Direction, List<BakedQuad>> culled, List<BakedQuad> unculled) {
    public List<BakedQuad> getQuads(@Nullable Direction side) { return side == null ? unculled : culled.getOrDefault(side, List.of()); }
}
