// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.gizmos.GizmoPrimitives;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.gizmos.TextGizmo;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;

/**
 * One level frame: extract the camera and block entity states, post ExtractLevelRenderStateEvent,
 * submit the block entity renderers, post the stage events (AfterLevel last) and emit the frame's
 * gizmos. No terrain is drawn; what was submitted and emitted is kept for the frame.
 */
public class LevelRenderer {
    /** A gizmo primitive as emitted this frame. */
    public record Primitive(String kind, Vec3[] points, int color, String text, TextGizmo.Style style) {}

    private final Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> providers = new HashMap<>();
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> renderers = new HashMap<>();
    private final List<Gizmos.Entry> frameGizmos = new ArrayList<>();
    private final List<Primitive> primitives = new ArrayList<>();
    private final SubmitNodeCollector collector = new SubmitNodeCollector();
    private LevelRenderState lastState;

    public Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> providers() { return providers; }

    public void createRenderers(BlockEntityRendererProvider.Context context) {
        renderers.clear();
        providers.forEach((type, provider) -> renderers.put(type, provider.create(context)));
    }

    /** Opens the per-frame gizmo collection; gizmos added while it is open are drawn this frame. */
    public Gizmos.TemporaryCollection collectPerFrameGizmos() { return new Gizmos.TemporaryCollection(frameGizmos); }

    public SubmitNodeCollector submitted() { return collector; }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void renderLevel(Minecraft mc, ClientLevel level, Player player, float partialTick) {
        frameGizmos.clear(); primitives.clear(); collector.clear();
        LevelRenderState state = new LevelRenderState();
        CameraRenderState camera = state.cameraRenderState;
        Vec3 eye = player.getEyePosition();
        // The third-person camera sits 4 blocks back with no collision check, while the game pulls
        // it in front of blocks; the eye position is also not interpolated by partialTick.
        camera.pos = mc.options.getCameraType() == CameraType.FIRST_PERSON ? eye
                : eye.subtract(player.getLookAngle().scale(mc.options.getCameraType().isMirrored() ? -4 : 4));
        camera.blockPos = BlockPos.containing(camera.pos.x, camera.pos.y, camera.pos.z);
        camera.xRot = player.getXRot(); camera.yRot = player.getYRot(); camera.initialized = true;
        state.gameTime = level.getGameTime();
        List<Object[]> toSubmit = new ArrayList<>();
        for (BlockEntity entity : new ArrayList<>(level.blockEntities())) {
            BlockEntityRenderer renderer = renderers.get(entity.getType());
            // Only the distance test culls here; the game also skips block entities outside the
            // view frustum.
            if (renderer == null || !renderer.shouldRender(entity, camera.pos)) continue;
            BlockEntityRenderState s = renderer.createRenderState();
            // The crumbling overlay is always null, whereas the game passes the break progress of
            // a block being mined.
            renderer.extractRenderState(entity, s, partialTick, camera.pos, null);
            state.blockEntityRenderStates.add(s);
            toSubmit.add(new Object[] {renderer, s});
        }
        lastState = state;
        NeoForge.EVENT_BUS.post(new ExtractLevelRenderStateEvent(this, level, state));
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(mc.options.fov().get()),
                (float) mc.getMainRenderTarget().width / mc.getMainRenderTarget().height, 0.05F, 1024F);
        Matrix4f modelView = new Matrix4f().rotationX((float) Math.toRadians(camera.xRot)).rotateY((float) Math.toRadians(camera.yRot + 180));
        RenderSystem.setProjectionMatrix(projection);
        for (Object[] pair : toSubmit) {
            BlockEntityRenderState s = (BlockEntityRenderState) pair[1];
            PoseStack poses = new PoseStack();
            poses.translate(s.blockPos.getX() - camera.pos.x, s.blockPos.getY() - camera.pos.y, s.blockPos.getZ() - camera.pos.z);
            ((BlockEntityRenderer) pair[0]).submit(s, poses, collector, camera);
        }
        // Only these three stages are posted; NeoForge also posts stages for the sky, entities,
        // particles and weather.
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent.AfterOpaqueBlocks(this, state, modelView, projection));
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent.AfterTranslucentBlocks(this, state, modelView, projection));
        GizmoPrimitives out = new GizmoPrimitives() {
            public void addQuad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color) { primitives.add(new Primitive("quad", new Vec3[] {a, b, c, d}, color, null, null)); }
            public void addLine(Vec3 a, Vec3 b, int color, float width) { primitives.add(new Primitive("line", new Vec3[] {a, b}, color, null, null)); }
            public void addPoint(Vec3 p, int color, float size) { primitives.add(new Primitive("point", new Vec3[] {p}, color, null, null)); }
            public void addTriangleFan(Vec3[] v, int color) { primitives.add(new Primitive("fan", v.clone(), color, null, null)); }
            public void addText(Vec3 p, String text, TextGizmo.Style style) { primitives.add(new Primitive("text", new Vec3[] {p}, style.color(), text, style)); }
        };
        for (Gizmos.Entry entry : frameGizmos) entry.gizmo().emit(out, 1.0F);
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent.AfterLevel(this, state, modelView, projection));
    }
}
