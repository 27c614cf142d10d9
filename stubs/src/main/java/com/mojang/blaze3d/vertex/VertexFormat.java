// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.buffers.GpuBuffer;
import java.nio.ByteBuffer;
import java.util.List;

/** A vertex layout: named elements and their byte sizes, in order. */
public record VertexFormat(String name, List<String> elements, int getVertexSize) {
    public GpuBuffer uploadImmediateVertexBuffer(ByteBuffer vertices) { return new GpuBuffer(vertices); }

    public enum IndexType { SHORT, INT }

    public enum Mode {
        LINES(2, 2), TRIANGLES(3, 3), QUADS(4, 6);
        public final int primitiveLength;
        private final int indices;

        Mode(int primitiveLength, int indices) { this.primitiveLength = primitiveLength; this.indices = indices; }

        public int indexCount(int vertices) { return vertices / primitiveLength * indices; }
    }
}
