/*
 * Queues translucent beam prisms and loose quads for one frame, then draws them in a single pass
 * over the finished world image. A frame runs in a fixed order. beginFrame resets state and arms
 * the queue with the level and camera position. draw and drawQuad append geometry.
 * captureWorldMatrices stores the world projection and model-view. renderAfterWorld builds one
 * QUADS mesh of camera-relative position/colour vertices, uploads it and draws it with the
 * registered pipeline. It clears the queue whether it draws or not. The draw counters let the
 * world checks confirm that geometry actually reached the GPU.
 */
package dev.valdavik;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class PreviewOverlayRenderer {
	/**
	 * Holds four world-space corners and a packed ARGB colour until render time.
	 */
	private record Quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int argb) {
	}

	/**
	 * beams and colors are parallel arrays, and only the first beamCount entries are live. Both
	 * arrays grow together so each index keeps its beam paired with its colour.
	 */
	private static PreviewBeamGeometry.Prism[] beams = new PreviewBeamGeometry.Prism[256];
	private static int[] colors = new int[256];
	private static int beamCount;
	private static final ArrayList<Quad> quads = new ArrayList<>();
	private static final Matrix4f worldView = new Matrix4f();
	private static final Matrix4f identity = new Matrix4f();
	private static final Vector4f white = new Vector4f(1f, 1f, 1f, 1f);
	private static final Vector3f zero = new Vector3f();
	/**
	 * Set by beginFrame, and used by vertex to write positions relative to the camera. For
	 * example, a corner at x=1000.5 with the camera at x=998 becomes 2.5.
	 */
	private static Vec3 camera = Vec3.ZERO;
	/**
	 * Non-null only between beginFrame and the next clearFrame, so queueing and rendering calls
	 * made outside that window do nothing.
	 */
	private static ClientLevel queuedLevel;
	/**
	 * Null until captureWorldMatrices runs for the queued level. renderAfterWorld skips the frame
	 * while it is null.
	 */
	private static GpuBufferSlice worldProjection;
	/**
	 * Created on first render with 262144 bytes, reused every frame, and released only by close.
	 */
	private static ByteBufferBuilder cpuBuffer;
	/**
	 * Counts successful draws since startup. Together with lastVertexCount, it is read by
	 * PreviewWorldChecks.
	 */
	private static long completedDraws;
	private static int lastVertexCount;

	private static final class Pipeline {
		/**
		 * The pipeline blends translucently, gives no depth-stencil state and disables culling, so
		 * both windings of every face are drawn. The holder class builds it on first access.
		 */
		private static final RenderPipeline INSTANCE = RenderPipeline.builder()
				.withLocation(Identifier.fromNamespaceAndPath("valdavik", "pipeline/preview_overlay"))
				.withVertexShader("core/position_color")
				.withFragmentShader("core/position_color")
				.withUniform("DynamicTransforms", UniformType.UNIFORM_BUFFER)
				.withUniform("Projection", UniformType.UNIFORM_BUFFER)
				.withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
				.withDepthStencilState(Optional.empty())
				.withCull(false)
				.withVertexFormat(DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS)
				.build();
	}

	public static void registerPipeline(RegisterRenderPipelinesEvent event) {
		event.registerPipeline(Pipeline.INSTANCE);
	}

	/**
	 * Drops anything left from an earlier frame before arming the queue for this level.
	 */
	public static void beginFrame(ExtractLevelRenderStateEvent event) {
		clearFrame();
		queuedLevel = event.getLevel();
		camera = event.getRenderState().cameraRenderState.pos;
	}

	public static void draw(PreviewBeamGeometry.Prism beam, int argb) {
		// argb >>> 24 is the alpha byte. For example, 0x00FF8800 gives 0 and is skipped, while
		// 0x80FF8800 gives 128 and is queued.
		if (queuedLevel == null || beam == null || argb >>> 24 == 0) return;
		// A full array doubles, 256 to 512 and so on, with colors copied alongside.
		if (beamCount == beams.length) {
			int capacity = beams.length * 2;
			beams = Arrays.copyOf(beams, capacity);
			colors = Arrays.copyOf(colors, capacity);
		}
		beams[beamCount] = beam;
		colors[beamCount++] = argb;
	}

	public static void drawQuad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int argb) {
		if (queuedLevel == null || argb >>> 24 == 0) return;
		quads.add(new Quad(a, b, c, d, argb));
	}

	/**
	 * Only the level that was queued this frame is used. set copies the model-view values into the
	 * reused matrix, while the projection is kept as the renderer's current buffer slice.
	 */
	public static void captureWorldMatrices(RenderLevelStageEvent.AfterLevel event) {
		if (queuedLevel == null || Minecraft.getInstance().level != queuedLevel) return;
		worldProjection = RenderSystem.getProjectionMatrixBuffer();
		worldView.set(event.getModelViewMatrix());
	}

	public static void renderAfterWorld() {
		// Reset first so that a skipped frame reports zero vertices instead of the previous count.
		lastVertexCount = 0;
		try {
			if (queuedLevel == null || Minecraft.getInstance().level != queuedLevel ||
				worldProjection == null || beamCount == 0 && quads.isEmpty()) return;
			if (cpuBuffer == null) cpuBuffer = new ByteBufferBuilder(262144);
			// Clearing rewinds the reused buffer so this frame's vertices start from the
			// beginning.
			cpuBuffer.clear();
			BufferBuilder out = new BufferBuilder(cpuBuffer, VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
			// Loose quads are written before beams. Each beam adds six faces of four vertices,
			// which is 24 vertices.
			for (Quad q : quads) quad(out, q.a(), q.b(), q.c(), q.d(), q.argb());
			for (int i = 0; i < beamCount; i++) beam(out, beams[i], colors[i]);
			try (MeshData mesh = out.buildOrThrow()) {
				GpuBuffer vertices = DefaultVertexFormat.POSITION_COLOR.uploadImmediateVertexBuffer(mesh.vertexBuffer());
				// QUADS meshes carry no indices of their own, so a shared sequential index buffer,
				// sized to the mesh's index count, supplies them.
				RenderSystem.AutoStorageIndexBuffer autoIndices = RenderSystem.getSequentialBuffer(VertexFormat.Mode.QUADS);
				GpuBuffer indices = autoIndices.getBuffer(mesh.drawState().indexCount());
				// The stored world model-view is combined with a white colour, a zero offset and
				// an identity matrix.
				GpuBufferSlice transforms = RenderSystem.getDynamicUniforms().writeTransform(worldView, white, zero, identity);
				// The pass targets the main colour texture. An empty clear value means it draws on
				// top of what the world already rendered.
				try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
						() -> "Chunk Miner final preview overlay",
						Minecraft.getInstance().getMainRenderTarget().getColorTextureView(),
						OptionalInt.empty())) {
					pass.setPipeline(Pipeline.INSTANCE);
					pass.setUniform("Projection", worldProjection);
					pass.setUniform("DynamicTransforms", transforms);
					pass.setVertexBuffer(0, vertices);
					pass.setIndexBuffer(indices, autoIndices.type());
					pass.drawIndexed(0, 0, mesh.drawState().indexCount(), 1);
				}
				// Recorded only after the pass has closed, so a failure while drawing leaves both
				// counters unchanged.
				lastVertexCount = mesh.drawState().vertexCount();
				completedDraws++;
			}
		} finally {
			// Runs on every exit, including early returns and exceptions. Later draw calls are
			// ignored until the next beginFrame.
			clearFrame();
		}
	}

	public static long completedDraws() {
		return completedDraws;
	}

	public static int lastVertexCount() {
		return lastVertexCount;
	}

	public static void close() {
		clearFrame();
		if (cpuBuffer != null) {
			cpuBuffer.close();
			cpuBuffer = null;
		}
	}

	/**
	 * Beam slots are nulled so the prisms are not kept alive. Stale colour ints are harmless
	 * because only the first beamCount entries are read.
	 */
	private static void clearFrame() {
		Arrays.fill(beams, 0, beamCount, null);
		beamCount = 0;
		quads.clear();
		queuedLevel = null;
		worldProjection = null;
	}

	/**
	 * Emits the prism's six faces, each from four of its eight corners. With culling off, the
	 * vertex order does not decide visibility.
	 */
	private static void beam(BufferBuilder out, PreviewBeamGeometry.Prism p, int color) {
		quad(out, p.p100(), p.p110(), p.p111(), p.p101(), color);
		quad(out, p.p000(), p.p001(), p.p011(), p.p010(), color);
		quad(out, p.p000(), p.p010(), p.p110(), p.p100(), color);
		quad(out, p.p001(), p.p101(), p.p111(), p.p011(), color);
		quad(out, p.p010(), p.p011(), p.p111(), p.p110(), color);
		quad(out, p.p000(), p.p100(), p.p101(), p.p001(), color);
	}

	private static void quad(BufferBuilder out, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color) {
		vertex(out, a, color); vertex(out, b, color); vertex(out, c, color); vertex(out, d, color);
	}

	private static void vertex(BufferBuilder out, Vec3 p, int color) {
		out.addVertex((float) (p.x - camera.x), (float) (p.y - camera.y), (float) (p.z - camera.z)).setColor(color);
	}

	private PreviewOverlayRenderer() {
	}
}
