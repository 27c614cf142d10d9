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
    }

    private final List<Object> submitted = new ArrayList<>();

    public void submitItem(com.mojang.blaze3d.vertex.PoseStack poses, ItemStack stack, ItemDisplayContext context, AABB bounds,
            int lightCoords, int overlay, int outlineColor) {
        submitted.add(new ItemSubmit(new Matrix4f(poses.last().pose()), stack, context, bounds, lightCoords, overlay, outlineColor));
    }

    public List<Object> submitted() { return submitted; }
    public void clear() { submitted.clear(); }
}
