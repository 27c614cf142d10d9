/*
 * Renders a pad's icon as a flat item image on the pad's top face. During extraction the icon is
 * resolved into the render state and its model bounds are measured to find a centre, a scale and a
 * very thin depth. submit then uses those values to place, rotate and squash the model, and draws
 * nothing when there is no icon.
 */
package dev.valdavik;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Draws the pad's icon as a flat item image lying on the top face of the pad. */
public final class TeleporterRenderer
        implements BlockEntityRenderer<TeleporterBlockEntity, TeleporterRenderState> {
    private final ItemModelResolver items;

    public TeleporterRenderer(BlockEntityRendererProvider.Context context) {
        this.items = context.itemModelResolver();
    }

    @Override
    public TeleporterRenderState createRenderState() {
        return new TeleporterRenderState();
    }

    @Override
    public void extractRenderState(
            TeleporterBlockEntity pad, TeleporterRenderState state, float partialTicks,
            Vec3 cameraPosition, ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(pad, state, partialTicks, cameraPosition, breakProgress);
        // Resolves the icon in the GUI display context, seeded with the block position packed to a
        // long and cast to int.
        this.items.updateForTopItem(
                state.icon, pad.icon(), ItemDisplayContext.GUI,
                pad.getLevel(), null, (int) pad.getBlockPos().asLong());
        // Bounds are measured only for a non-empty icon; with no icon, submit returns before
        // reading these fields.
        if (!state.icon.isEmpty()) {
            AABB bounds = state.icon.getModelBoundingBox();
            state.centerX = (float) ((bounds.minX + bounds.maxX) * 0.5D);
            state.centerY = (float) ((bounds.minY + bounds.maxY) * 0.5D);
            state.minZ = (float) bounds.minZ;
            // The larger of width and height is scaled to half a block: an extent of 1.0 gives 0.5
            // and an extent of 2.0 gives 0.25, with near-zero extents falling back to 0.5.
            final double extent = Math.max(bounds.getXsize(), bounds.getYsize());
            state.scale = extent > 0.00001D ? (float) (0.5D / extent) : 0.5F;
            // The model's full thickness is squashed to 0.00025 of a block, flattening it into an
            // image.
            state.depthScale = bounds.getZsize() > 0.00001D ? (float) (0.00025D / bounds.getZsize()) : 0.00025F;
        }
    }

    @Override
    public void submit(
            TeleporterRenderState state, PoseStack poses,
            SubmitNodeCollector collector, CameraRenderState camera) {
        if (state.icon.isEmpty()) return;
        poses.pushPose();
        // Centres the icon on the block and lifts it by 0.00025, the same as the squashed depth,
        // so it lies just above the top face.
        poses.translate(0.5F, 0.50025F, 0.5F);
        // Rotating -90 degrees about X lays the model's XY plane flat so the image faces up.
        poses.mulPose(Axis.XP.rotationDegrees(-90.0F));
        poses.scale(state.scale, state.scale, state.depthScale);
        // Applied to the model first, this moves the icon's centre to the origin and its back face
        // to Z 0, so the later scale and rotation pivot on that point.
        poses.translate(-state.centerX, -state.centerY, -state.minZ);
        state.icon.submit(poses, collector, state.lightCoords, OverlayTexture.NO_OVERLAY, 0);
        poses.popPose();
    }
}
