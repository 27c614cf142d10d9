// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.OptionalInt;
import java.util.function.Supplier;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3fc;
import org.joml.Vector4fc;

/** Entry to the recording "device": buffers hold plain bytes, passes record their draws. */
public final class RenderSystem {
    private static GpuBufferSlice projection = matrices(new Matrix4f());
    private static final Device DEVICE = new Device();
    private static final DynamicUniforms UNIFORMS = new DynamicUniforms();

    private RenderSystem() {}

    public static GpuBufferSlice getProjectionMatrixBuffer() { return projection; }
    public static void setProjectionMatrix(Matrix4fc matrix) { projection = matrices(matrix); }
    public static Device getDevice() { return DEVICE; }
    public static DynamicUniforms getDynamicUniforms() { return UNIFORMS; }
    /**
     * Each call here builds a new buffer, while the game hands out one shared index buffer per
     * mode and grows it as needed.
     */
    public static AutoStorageIndexBuffer getSequentialBuffer(VertexFormat.Mode mode) { return new AutoStorageIndexBuffer(mode); }

    private static GpuBufferSlice matrices(Matrix4fc... values) {
        ByteBuffer bytes = ByteBuffer.allocate(64 * values.length).order(ByteOrder.nativeOrder());
        for (Matrix4fc m : values) put(bytes, m.get(new float[16]));
        return new GpuBuffer(bytes.flip()).slice();
    }

    private static void put(ByteBuffer bytes, float... values) { for (float v : values) bytes.putFloat(v); }

    public static final class Device {
        public CommandEncoder createCommandEncoder() { return new CommandEncoder(); }
    }

    public static final class CommandEncoder {
        public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, OptionalInt clearColor) {
            return new RenderPass(label.get(), color, clearColor);
        }
    }

    public static final class DynamicUniforms {
        /** Packs model-view, colour modulator, offset and texture matrix into one uniform block. */
        public GpuBufferSlice writeTransform(Matrix4fc modelView, Vector4fc color, Vector3fc offset, Matrix4fc texture) {
            // Each call allocates its own heap buffer, while the game writes into a shared uniform
            // buffer that is reused frame after frame.
            ByteBuffer bytes = ByteBuffer.allocate(160).order(ByteOrder.nativeOrder());
            put(bytes, modelView.get(new float[16]));
            put(bytes, color.x(), color.y(), color.z(), color.w(), offset.x(), offset.y(), offset.z(), 0);
            put(bytes, texture.get(new float[16]));
            return new GpuBuffer(bytes.flip()).slice();
        }
    }

    /** Sequential indices for a mode: quads become two triangles each (0,1,2, 2,3,0). */
    public static final class AutoStorageIndexBuffer {
        private final VertexFormat.Mode mode;

        AutoStorageIndexBuffer(VertexFormat.Mode mode) { this.mode = mode; }

        /**
         * Always INT here, while the game's index buffer starts with 16-bit indices and switches
         * to INT only when the vertex count needs it.
         */
        public VertexFormat.IndexType type() { return VertexFormat.IndexType.INT; }

        public GpuBuffer getBuffer(int indexCount) {
            ByteBuffer bytes = ByteBuffer.allocate(indexCount * 4).order(ByteOrder.nativeOrder());
            int[] quad = {0, 1, 2, 2, 3, 0};
            for (int i = 0; i < indexCount; i++)
                bytes.putInt(mode == VertexFormat.Mode.QUADS ? i / 6 * 4 + quad[i % 6] : i);
            return new GpuBuffer(bytes.flip());
        }
    }
}
