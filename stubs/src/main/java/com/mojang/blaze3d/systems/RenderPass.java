// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.OptionalInt;

/** Records its draws into the colour target it was opened on. */
public class RenderPass implements AutoCloseable {
    /** One recorded indexed draw: the pipeline, its uniforms and the vertex bytes it used. */
    public record Draw(String label, RenderPipeline pipeline, Map<String, GpuBufferSlice> uniforms, GpuBuffer vertices,
            GpuBuffer indices, VertexFormat.IndexType indexType, int baseVertex, int firstIndex, int indexCount, int instances) {
        public int vertexCount() { return (int) (vertices.size() / pipeline.vertexFormat().getVertexSize()); }
    }

    private final String label;
    private final GpuTextureView target;
    final OptionalInt clearColor;
    private RenderPipeline pipeline;
    private final Map<String, GpuBufferSlice> uniforms = new LinkedHashMap<>();
    private final GpuBuffer[] vertexBuffers = new GpuBuffer[4];
    private GpuBuffer indexBuffer;
    private VertexFormat.IndexType indexType;
    private boolean closed;

    RenderPass(String label, GpuTextureView target, OptionalInt clearColor) {
        this.label = label; this.target = target; this.clearColor = clearColor;
        // Opening with a clear colour only empties the target's recorded draw list, while the game
        // clears the colour texture itself.
        if (clearColor.isPresent()) target.target().clear();
    }

    public void setPipeline(RenderPipeline pipeline) { this.pipeline = pipeline; }
    public void setUniform(String name, GpuBufferSlice value) { uniforms.put(name, value); }
    public void setUniform(String name, GpuBuffer value) { uniforms.put(name, value.slice()); }
    public void setVertexBuffer(int slot, GpuBuffer buffer) { vertexBuffers[slot] = buffer; }
    public void setIndexBuffer(GpuBuffer buffer, VertexFormat.IndexType type) { indexBuffer = buffer; indexType = type; }

    /**
     * No GPU work happens here: the draw is validated and appended to the target's list, where
     * tests can read its pipeline, uniforms and vertex bytes.
     */
    public void drawIndexed(int baseVertex, int firstIndex, int indexCount, int instances) {
        if (closed || pipeline == null || vertexBuffers[0] == null) throw new IllegalStateException("Render pass is not ready to draw");
        for (String name : pipeline.uniforms().keySet())
            if (!uniforms.containsKey(name)) throw new IllegalStateException("Missing uniform " + name);
        target.target().draws().add(new Draw(label, pipeline, Map.copyOf(uniforms), vertexBuffers[0], indexBuffer, indexType,
                baseVertex, firstIndex, indexCount, instances));
    }

    @Override public void close() { closed = true; }
}
