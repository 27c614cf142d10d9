// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

public class ItemStackRenderState {
    ItemStack stack = ItemStack.EMPTY;
    ItemDisplayContext context;
    ItemModel model;

    public boolean isEmpty() { return model == null; }
    public void clear() { stack = ItemStack.EMPTY; context = null; model = null; }
    public ItemStack stack() { return stack; }
    public AABB getModelBoundingBox() { return model == null ? new AABB(0, 0, 0, 0, 0, 0) : model.bounds(); }

    /**
     * The whole stack goes in as one entry, where the game submits each model layer separately.
     */
    public void submit(PoseStack poses, SubmitNodeCollector collector, int lightCoords, int overlay, int outlineColor) {
        if (model != null) collector.submitItem(poses, stack, context, model.bounds(), lightCoords, overlay, outlineColor);
    }
}
