// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

public class MeshData implements AutoCloseable {
    public record DrawState(VertexFormat format, int vertexCount, int indexCount, VertexFormat.Mode mode, VertexFormat.IndexType indexType) {}

    private final ByteBuffer vertices;
    private final DrawState state;

    MeshData(ByteBuffer vertices, DrawState state) { this.vertices = vertices; this.state = state; }

    public ByteBuffer vertexBuffer() { return vertices; }
    public DrawState drawState() { return state; }
    /**
     * This does nothing here, while the game's MeshData frees its vertex memory on close.
     */
    @Override public void close() {}
}
