/*
 * Routes preview-beam drawing and the frame, matrix and pipeline events through to
 * PreviewOverlayRenderer. It also defines a gizmo that draws a beam prism as six coloured quads. A
 * null prism, which PreviewBeamGeometry returns for a zero-length beam, is skipped before reaching
 * the overlay.
 */
package dev.valdavik;

import net.minecraft.gizmos.Gizmo;
import net.minecraft.gizmos.GizmoPrimitives;
import net.minecraft.util.ARGB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

public final class PreviewBeamRenderer {
    public record Beam(PreviewBeamGeometry.Prism p, int argb) implements Gizmo {
        /**
         * The fraction scales only the alpha of the colour, so a beam can fade while keeping its
         * hue. Each face is built from four corners of the prism that share one coordinate at
         * either its minimum or its maximum.
         */
        @Override public void emit(GizmoPrimitives out, float fraction) {
            int color = ARGB.multiplyAlpha(argb, fraction);
            out.addQuad(p.p100(), p.p110(), p.p111(), p.p101(), color); // east
            out.addQuad(p.p000(), p.p001(), p.p011(), p.p010(), color); // west
            out.addQuad(p.p000(), p.p010(), p.p110(), p.p100(), color); // north
            out.addQuad(p.p001(), p.p101(), p.p111(), p.p011(), color); // south
            out.addQuad(p.p010(), p.p011(), p.p111(), p.p110(), color); // top
            out.addQuad(p.p000(), p.p100(), p.p101(), p.p001(), color); // bottom
        }
    }

    /**
     * The three event hooks forward unchanged to the overlay renderer, which holds the per-frame
     * state they set up.
     */
    public static void beginFrame(ExtractLevelRenderStateEvent event) {
        PreviewOverlayRenderer.beginFrame(event);
    }
    public static void captureWorldMatrices(RenderLevelStageEvent.AfterLevel event) {
        PreviewOverlayRenderer.captureWorldMatrices(event);
    }
    public static void registerPipeline(RegisterRenderPipelinesEvent event) {
        PreviewOverlayRenderer.registerPipeline(event);
    }

    /**
     * The null check lets callers pass the result of PreviewBeamGeometry.create directly. A beam
     * whose endpoints coincide then draws nothing instead of failing.
     */
    public static void draw(PreviewBeamGeometry.Prism geometry, int argb) {
        if (geometry != null) PreviewOverlayRenderer.draw(geometry, argb);
    }

    /** Draws a single quad through the preview overlay. */
    public static void drawQuad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int argb) {
        PreviewOverlayRenderer.drawQuad(a, b, c, d, argb);
    }
    private PreviewBeamRenderer() {}
}
