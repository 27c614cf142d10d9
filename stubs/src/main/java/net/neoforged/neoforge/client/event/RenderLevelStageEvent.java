// Stand-in for NeoForge 21.11 (the loader), written from the mod's calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.neoforged.bus.api.Event;
import org.joml.Matrix4f;

/** Posted on the game bus at the stages of a level render; AfterLevel comes once the whole level is drawn. */
public abstract class RenderLevelStageEvent extends Event {
    private final LevelRenderer levelRenderer;
    private final LevelRenderState levelRenderState;
    private final Matrix4f modelViewMatrix, projectionMatrix;

    protected RenderLevelStageEvent(LevelRenderer levelRenderer, LevelRenderState state, Matrix4f modelView, Matrix4f projection) {
        this.levelRenderer = levelRenderer; this.levelRenderState = state; this.modelViewMatrix = modelView; this.projectionMatrix = projection;
    }

    public LevelRenderer getLevelRenderer() { return levelRenderer; }
    public Matrix4f getModelViewMatrix() { return modelViewMatrix; }

    public static class AfterOpaqueBlocks extends RenderLevelStageEvent {
        public AfterOpaqueBlocks(LevelRenderer r, LevelRenderState s, Matrix4f mv, Matrix4f p) { super(r, s, mv, p); }
    }
    public static class AfterTranslucentBlocks extends RenderLevelStageEvent {
        public AfterTranslucentBlocks(LevelRenderer r, LevelRenderState s, Matrix4f mv, Matrix4f p) { super(r, s, mv, p); }
    }
    public static class AfterLevel extends RenderLevelStageEvent {
        public AfterLevel(LevelRenderer r, LevelRenderState s, Matrix4f mv, Matrix4f p) { super(r, s, mv, p); }
    }
}
