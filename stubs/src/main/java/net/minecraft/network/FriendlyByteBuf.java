// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.network;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;

/** A growable byte buffer with a write index and a read index (big-endian, VarInts as the game's protocol). */
public class FriendlyByteBuf {
    private byte[] data;
    private int readerIndex, writerIndex;

    public FriendlyByteBuf() { data = new byte[64]; }

    public int readableBytes() { return writerIndex - readerIndex; }

    private void ensure(int n) { if (writerIndex + n > data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, writerIndex + n)); }
    private void need(int n) { if (readableBytes() < n) throw new IndexOutOfBoundsException("Need " + n + " bytes, " + readableBytes() + " readable"); }

    public FriendlyByteBuf writeByte(int v) { ensure(1); data[writerIndex++] = (byte) v; return this; }
    public byte readByte() { need(1); return data[readerIndex++]; }
    public FriendlyByteBuf writeBytes(byte[] b) { ensure(b.length); System.arraycopy(b, 0, data, writerIndex, b.length); writerIndex += b.length; return this; }
    public byte[] readBytes(int n) { need(n); byte[] b = Arrays.copyOfRange(data, readerIndex, readerIndex + n); readerIndex += n; return b; }
    public FriendlyByteBuf writeBoolean(boolean v) { return writeByte(v ? 1 : 0); }
    public boolean readBoolean() { return readByte() != 0; }
    public FriendlyByteBuf writeShort(int v) { writeByte(v >> 8); return writeByte(v); }
    public short readShort() { return (short) ((readByte() & 0xFF) << 8 | readByte() & 0xFF); }
    public FriendlyByteBuf writeInt(int v) { writeShort(v >> 16); return writeShort(v); }
    public int readInt() { return (readShort() & 0xFFFF) << 16 | readShort() & 0xFFFF; }
    public FriendlyByteBuf writeLong(long v) { writeInt((int) (v >> 32)); return writeInt((int) v); }
    public long readLong() { return (long) readInt() << 32 | readInt() & 0xFFFFFFFFL; }
    public FriendlyByteBuf writeDouble(double v) { return writeLong(Double.doubleToLongBits(v)); }
    public double readDouble() { return Double.longBitsToDouble(readLong()); }

    public FriendlyByteBuf writeVarInt(int v) {
        while ((v & ~0x7F) != 0) { writeByte(v & 0x7F | 0x80); v >>>= 7; }
        return writeByte(v);
    }
    public int readVarInt() {
        int v = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new RuntimeException("VarInt too big");
            byte b = readByte();
            v |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return v;
        }
    }

    public FriendlyByteBuf writeByteArray(byte[] b) { writeVarInt(b.length); return writeBytes(b); }
    public byte[] readByteArray() { return readBytes(readVarInt()); }
    /**
     * No length cap here, though the game's one-argument form caps at 32767 characters; over-long
     * strings throw IllegalArgumentException here, not the game's encoder or decoder exceptions.
     */
    public FriendlyByteBuf writeUtf(String s) { return writeByteArray(s.getBytes(StandardCharsets.UTF_8)); }
    public FriendlyByteBuf writeUtf(String s, int maxLength) {
        if (s.length() > maxLength) throw new IllegalArgumentException("String too long: " + s.length() + " > " + maxLength);
        return writeUtf(s);
    }
    public String readUtf() { return new String(readByteArray(), StandardCharsets.UTF_8); }
    public String readUtf(int maxLength) {
        String s = readUtf();
        if (s.length() > maxLength) throw new IllegalArgumentException("String too long: " + s.length() + " > " + maxLength);
        return s;
    }
    public FriendlyByteBuf writeIdentifier(Identifier id) { return writeUtf(id.toString()); }
    public Identifier readIdentifier() { return Identifier.parse(readUtf()); }
    /**
     * Writes three ints, 12 bytes in all, whereas the game packs a position into one long.
     */
    public FriendlyByteBuf writeBlockPos(BlockPos pos) { writeInt(pos.getX()); writeInt(pos.getY()); return writeInt(pos.getZ()); }
    public BlockPos readBlockPos() { return new BlockPos(readInt(), readInt(), readInt()); }

    /** Writes a tag (or null) in NbtIo's binary form. */
    public FriendlyByteBuf writeNbt(Tag tag) {
        // The tag bytes go out with a VarInt length prefix and no read size limit, whereas the
        // game writes them unprefixed and caps what it reads.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try { if (tag == null) bytes.write(Tag.TAG_END); else NbtIo.writeAnyTag(tag, new DataOutputStream(bytes)); }
        catch (IOException e) { throw new UncheckedIOException(e); }
        return writeByteArray(bytes.toByteArray());
    }
    public Tag readNbtTag() {
        try { return NbtIo.readAnyTag(new DataInputStream(new ByteArrayInputStream(readByteArray()))); }
        catch (IOException e) { throw new UncheckedIOException(e); }
    }
}
