// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** A growable heap byte buffer (the game's is native memory). */
public class ByteBufferBuilder implements AutoCloseable {
    ByteBuffer buffer;

    public ByteBufferBuilder(int capacity) { buffer = ByteBuffer.allocate(capacity).order(ByteOrder.nativeOrder()); }

    ByteBuffer reserve(int bytes) {
        if (buffer == null) throw new IllegalStateException("Buffer closed");
        if (buffer.remaining() < bytes) {
            ByteBuffer bigger = ByteBuffer.allocate(Math.max(buffer.capacity() * 2, buffer.position() + bytes)).order(ByteOrder.nativeOrder());
            buffer = bigger.put(buffer.flip());
        }
        return buffer;
    }

    public void clear() { if (buffer != null) buffer.clear(); }
    @Override public void close() { buffer = null; }
}
