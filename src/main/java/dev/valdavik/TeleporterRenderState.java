/*
 * Holds a pad's resolved icon together with the centring and scaling values TeleporterRenderer
 * computes each frame.
 */
package dev.valdavik;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;

public final class TeleporterRenderState extends BlockEntityRenderState {
    public final ItemStackRenderState icon = new ItemStackRenderState();
    public float centerX;
    public float centerY;
    public float minZ;
    public float scale = 0.50F;
    public float depthScale = 0.00025F;
}
