// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.nbt;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/** A string-keyed map of tags, in insertion order. */
public final class CompoundTag implements Tag {
    public static final TagType<CompoundTag> TYPE = new TagType<>(TAG_COMPOUND, "COMPOUND");
    /** Any format: the compound is converted through NbtOps. */
    public static final Codec<CompoundTag> CODEC = Codec.of(new Codec.Enc<>() {
        // Encoding with NbtOps hands back this same compound, where the game encodes a copy, so
        // later changes to either show in both.
        public <T> DataResult<T> encode(DynamicOps<T> ops, CompoundTag v) { return DataResult.success(NbtOps.INSTANCE.convertTo(ops, v)); }
    }, new Codec.Dec<>() {
        public <T> DataResult<CompoundTag> decode(DynamicOps<T> ops, T t) {
            return ops.convertTo(NbtOps.INSTANCE, t) instanceof CompoundTag c ? DataResult.success(c.copy()) : DataResult.error(() -> "Not a compound: " + t);
        }
    });
    private final Map<String, Tag> tags;

    /**
     * Keys keep insertion order here, unlike the game, whose compounds use a HashMap with no set
     * order.
     */
    public CompoundTag() { this(new LinkedHashMap<>()); }
    CompoundTag(Map<String, Tag> tags) { this.tags = tags; }

    public TagType<CompoundTag> getType() { return TYPE; }
    public CompoundTag copy() {
        CompoundTag c = new CompoundTag();
        tags.forEach((k, v) -> c.tags.put(k, v.copy()));
        return c;
    }
    public Optional<CompoundTag> asCompound() { return Optional.of(this); }

    public Tag put(String key, Tag value) { return tags.put(key, value); }
    public void putShort(String key, short v) { put(key, ShortTag.valueOf(v)); }
    public void putInt(String key, int v) { put(key, IntTag.valueOf(v)); }
    public void putLong(String key, long v) { put(key, LongTag.valueOf(v)); }
    public void putDouble(String key, double v) { put(key, DoubleTag.valueOf(v)); }
    public void putString(String key, String v) { put(key, StringTag.valueOf(v)); }
    public void putBoolean(String key, boolean v) { put(key, ByteTag.valueOf(v)); }

    public Tag get(String key) { return tags.get(key); }
    public boolean contains(String key) { return tags.containsKey(key); }
    public void remove(String key) { tags.remove(key); }
    public Set<String> keySet() { return tags.keySet(); }
    public Set<Map.Entry<String, Tag>> entrySet() { return tags.entrySet(); }
    public int size() { return tags.size(); }
    public boolean isEmpty() { return tags.isEmpty(); }

    private <V> Optional<V> opt(String key, Function<Tag, Optional<V>> f) { Tag t = tags.get(key); return t == null ? Optional.empty() : f.apply(t); }
    public Optional<Short> getShort(String key) { return opt(key, Tag::asShort); }
    public short getShortOr(String key, short fallback) { return getShort(key).orElse(fallback); }
    public Optional<Integer> getInt(String key) { return opt(key, Tag::asInt); }
    public int getIntOr(String key, int fallback) { return getInt(key).orElse(fallback); }
    public Optional<Long> getLong(String key) { return opt(key, Tag::asLong); }
    public long getLongOr(String key, long fallback) { return getLong(key).orElse(fallback); }
    public Optional<Double> getDouble(String key) { return opt(key, Tag::asDouble); }
    public double getDoubleOr(String key, double fallback) { return getDouble(key).orElse(fallback); }
    public Optional<Boolean> getBoolean(String key) { return opt(key, Tag::asBoolean); }
    public boolean getBooleanOr(String key, boolean fallback) { return getBoolean(key).orElse(fallback); }
    public Optional<String> getString(String key) { return opt(key, Tag::asString); }
    public String getStringOr(String key, String fallback) { return getString(key).orElse(fallback); }
    public Optional<CompoundTag> getCompound(String key) { return opt(key, Tag::asCompound); }
    public CompoundTag getCompoundOrEmpty(String key) { return getCompound(key).orElseGet(CompoundTag::new); }

    /** Copies other's entries in; nested compounds are merged. */
    public CompoundTag merge(CompoundTag other) {
        other.tags.forEach((k, v) -> {
            if (v instanceof CompoundTag c && tags.get(k) instanceof CompoundTag mine) mine.merge(c);
            else tags.put(k, v.copy());
        });
        return this;
    }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && tags.equals(c.tags); }
    @Override public int hashCode() { return tags.hashCode(); }
    @Override public String toString() {
        return tags.entrySet().stream().map(e -> key(e.getKey()) + ":" + e.getValue()).collect(Collectors.joining(",", "{", "}"));
    }
    private static String key(String k) { return k.matches("[A-Za-z0-9._+-]+") ? k : StringTag.quote(k); }
}
