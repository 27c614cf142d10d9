// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.nbt;

import java.io.*;
import java.util.Map;

/** Plain binary form of tags: a type byte, then the payload (list entries each carry their own type). */
public final class NbtIo {
    private NbtIo() {}

    public static void writeAnyTag(Tag tag, DataOutput out) throws IOException {
        out.writeByte(tag.getId());
        payload(tag, out);
    }

    private static void payload(Tag tag, DataOutput out) throws IOException {
        switch (tag) {
            case ByteTag t -> out.writeByte(t.value());
            case ShortTag t -> out.writeShort(t.value());
            case IntTag t -> out.writeInt(t.value());
            case LongTag t -> out.writeLong(t.value());
            case FloatTag t -> out.writeFloat(t.value());
            case DoubleTag t -> out.writeDouble(t.value());
            case StringTag t -> out.writeUTF(t.value());
            // Each list element carries its own type byte after the count, whereas the game writes
            // one element type byte before the count.
            case ListTag t -> { out.writeInt(t.size()); for (Tag e : t) writeAnyTag(e, out); }
            case CompoundTag t -> {
                for (Map.Entry<String, Tag> e : t.entrySet()) { out.writeByte(e.getValue().getId()); out.writeUTF(e.getKey()); payload(e.getValue(), out); }
                out.writeByte(Tag.TAG_END);
            }
            default -> {}
        }
    }

    public static Tag readAnyTag(DataInput in) throws IOException { return payload(in.readByte(), in); }

    /**
     * Reads with no size or depth limit, unlike the game, and array tag types throw as unknown.
     */
    private static Tag payload(byte id, DataInput in) throws IOException {
        return switch (id) {
            case Tag.TAG_END -> EndTag.INSTANCE;
            case Tag.TAG_BYTE -> ByteTag.valueOf(in.readByte());
            case Tag.TAG_SHORT -> ShortTag.valueOf(in.readShort());
            case Tag.TAG_INT -> IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG -> LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT -> FloatTag.valueOf(in.readFloat());
            case Tag.TAG_DOUBLE -> DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_STRING -> StringTag.valueOf(in.readUTF());
            case Tag.TAG_LIST -> {
                ListTag l = new ListTag();
                for (int n = in.readInt(); n > 0; n--) l.add(readAnyTag(in));
                yield l;
            }
            case Tag.TAG_COMPOUND -> {
                CompoundTag c = new CompoundTag();
                for (byte t; (t = in.readByte()) != Tag.TAG_END; ) { String k = in.readUTF(); c.put(k, payload(t, in)); }
                yield c;
            }
            default -> throw new IOException("Unknown tag type " + id);
        };
    }
}
