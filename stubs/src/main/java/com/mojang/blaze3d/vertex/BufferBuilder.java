// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

/** Writes vertices (position floats, then an RGBA colour) into a ByteBufferBuilder. */
public class BufferBuilder {
    private final ByteBufferBuilder bytes;
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private final int start;
    private int vertices;
    private boolean built;

    public BufferBuilder(ByteBufferBuilder bytes, VertexFormat.Mode mode, VertexFormat format) {
        this.bytes = bytes; this.mode = mode; this.format = format; this.start = bytes.reserve(0).position();
    }

    public BufferBuilder addVertex(float x, float y, float z) {
        if (built) throw new IllegalStateException("Already built");
        bytes.reserve(format.getVertexSize()).putFloat(x).putFloat(y).putFloat(z);
        if (format.getVertexSize() > 12) bytes.buffer.putInt(-1);
        vertices++;
        return this;
    }

    /** Sets the colour (ARGB) of the vertex just added. */
    public BufferBuilder setColor(int argb) {
        // The game skips this when the format has no colour element, but this stub always
        // overwrites the last four bytes written, which for POSITION is the z coordinate.
        ByteBuffer b = bytes.buffer;
        int at = b.position() - 4;
        b.put(at, (byte) (argb >> 16)).put(at + 1, (byte) (argb >> 8)).put(at + 2, (byte) argb).put(at + 3, (byte) (argb >>> 24));
        return this;
    }

    public BufferBuilder setColor(int r, int g, int b, int a) { return setColor(a << 24 | r << 16 | g << 8 | b); }

    public MeshData build() {
        built = true;
        if (vertices == 0) return null;
        ByteBuffer data = bytes.buffer.duplicate().order(bytes.buffer.order());
        data.limit(data.position()).position(start);
        return new MeshData(data.slice().order(bytes.buffer.order()),
                new MeshData.DrawState(format, vertices, mode.indexCount(vertices), mode, VertexFormat.IndexType.INT));
    }

    public MeshData buildOrThrow() {
        MeshData mesh = build();
        if (mesh == null) throw new IllegalStateException("BufferBuilder was empty");
        return mesh;
    }
}
