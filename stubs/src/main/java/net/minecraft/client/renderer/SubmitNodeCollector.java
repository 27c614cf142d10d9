// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import org.joml.Matrix4f;

/** Collects what renderers submit during a frame, with the pose each was submitted at. */
public class SubmitNodeCollector {
    /** An item model submitted at a pose; bounds is the model's box in model space. */
    public record ItemSubmit(Matrix4f pose, ItemStack stack, ItemDisplayContext context, AABB bounds, int lightCoords, int overlay, int outlineColor) {
        /** The model box corners carried through the pose, as a world-relative box. */
        public AABB transformedBounds() {
            double[] min = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE}, max = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
            for (int i = 0; i < 8; i++) {
                org.joml.Vector3f p = pose.transformPosition(new org.joml.Vector3f((float) ((i & 1) == 0 ? bounds.minX : bounds.maxX),
                        (float) ((i & 2) == 0 ? bounds.minY : bounds.maxY), (float) ((i & 4) == 0 ? bounds.minZ : bounds.maxZ)));
                float[] v = {p.x, p.y, p.z};
                for (int a = 0; a < 3; a++) { min[a] = Math.min(min[a], v[a]); max[a] = Math.max(max[a], v[a]); }
            }
            return new AABB(min[0], min[1], min[2], max[0], max[1], max[2]);
        }
    }

    private final List<Object> submitted = new ArrayList<>();

    public void submitItem(com.mojang.blaze3d.vertex.PoseStack poses, ItemStack stack, ItemDisplayContext context, AABB bounds,
            int lightCoords, int overlay, int outlineColor) {
        submitted.add(new ItemSubmit(new Matrix4f(poses.last().pose()), stack, context, bounds, lightCoords, overlay, outlineColor));
    }

    public List<Object> submitted() { return submitted; }
    public void clear() { submitted.clear(); }
}
