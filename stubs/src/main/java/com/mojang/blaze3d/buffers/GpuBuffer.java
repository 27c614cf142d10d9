// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

/** A "GPU" buffer that simply keeps a copy of the bytes uploaded to it. */
public class GpuBuffer implements AutoCloseable {
    private final ByteBuffer data;
    private boolean closed;

    public GpuBuffer(ByteBuffer source) {
        data = ByteBuffer.allocate(source.remaining()).order(source.order());
        data.put(source.duplicate()).flip();
    }

    public ByteBuffer data() { return data.duplicate().order(data.order()); }
    public long size() { return data.capacity(); }
    public GpuBufferSlice slice() { return new GpuBufferSlice(this, 0, size()); }
    @Override public void close() { closed = true; }
}
