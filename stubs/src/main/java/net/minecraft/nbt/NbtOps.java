// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

/** DynamicOps over NBT tags. */
public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {}

    public Tag empty() { return EndTag.INSTANCE; }
    /**
     * Boxed types keep their own tag type here, whereas the game's version always makes a double
     * tag.
     */
    public Tag createNumeric(Number n) {
        if (n instanceof Byte b) return ByteTag.valueOf(b);
        if (n instanceof Short s) return ShortTag.valueOf(s);
        if (n instanceof Integer i) return IntTag.valueOf(i);
        if (n instanceof Long l) return LongTag.valueOf(l);
        if (n instanceof Float f) return FloatTag.valueOf(f);
        if (n instanceof Double d) return DoubleTag.valueOf(d);
        double d = n.doubleValue();
        if (d == Math.rint(d) && !Double.isInfinite(d)) {
            long l = n.longValue();
            return l == (int) l ? IntTag.valueOf((int) l) : LongTag.valueOf(l);
        }
        return DoubleTag.valueOf(d);
    }
    public Tag createBoolean(boolean b) { return ByteTag.valueOf(b); }
    public Tag createString(String s) { return StringTag.valueOf(s); }
    /**
     * Always a plain list tag, whereas the game makes an array tag when every element is a byte,
     * int or long.
     */
    public Tag createList(Stream<Tag> values) { return new ListTag(new ArrayList<>(values.toList())); }
    public Tag createMap(Map<String, Tag> values) { return new CompoundTag(new LinkedHashMap<>(values)); }
    public DataResult<Number> getNumberValue(Tag in) {
        return in instanceof NumericTag n ? DataResult.success(n.box()) : DataResult.error(() -> "Not a number: " + in);
    }
    public DataResult<String> getStringValue(Tag in) {
        return in instanceof StringTag s ? DataResult.success(s.value()) : DataResult.error(() -> "Not a string: " + in);
    }
    public DataResult<Stream<Tag>> getStream(Tag in) {
        return in instanceof ListTag l ? DataResult.success(l.stream()) : DataResult.error(() -> "Not a list: " + in);
    }
    public DataResult<Map<String, Tag>> getMapValues(Tag in) {
        if (!(in instanceof CompoundTag c)) return DataResult.error(() -> "Not a map: " + in);
        Map<String, Tag> m = new LinkedHashMap<>();
        c.entrySet().forEach(e -> m.put(e.getKey(), e.getValue()));
        return DataResult.success(m);
    }
    @SuppressWarnings("unchecked")
    @Override public <U> U convertTo(DynamicOps<U> out, Tag in) {
        if (out == this) return (U) in;
        return DynamicOps.super.convertTo(out, in);
    }
    @Override public String toString() { return "NBT"; }
}
