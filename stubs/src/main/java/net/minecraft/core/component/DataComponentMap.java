// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** An immutable set of component values keyed by their type. */
public final class DataComponentMap {
    public static final DataComponentMap EMPTY = new DataComponentMap(Map.of());
    /** Encoded as a map from component id to the component's own encoding. */
    public static final Codec<DataComponentMap> CODEC = Codec.of(new Codec.Enc<>() {
        public <T> DataResult<T> encode(DynamicOps<T> ops, DataComponentMap v) {
            Map<String, T> out = new LinkedHashMap<>();
            for (var e : v.values.entrySet()) {
                // Every entry is encoded here, whereas the game fails when it meets a transient
                // component type, which has no save codec.
                DataResult<T> r = encodeValue(ops, e.getKey(), e.getValue());
                if (r.isError()) return r;
                out.put(e.getKey().toString(), r.getOrThrow());
            }
            return DataResult.success(ops.createMap(out));
        }
    }, new Codec.Dec<>() {
        public <T> DataResult<DataComponentMap> decode(DynamicOps<T> ops, T input) {
            return ops.getMapValues(input).flatMap(m -> {
                Map<DataComponentType<?>, Object> out = new LinkedHashMap<>();
                for (var e : m.entrySet()) {
                    DataComponentType<?> type = typeOf(e.getKey());
                    // An unknown id or a bad value ends the whole decode with no partial result,
                    // while the game's map codec keeps the entries that did decode alongside the
                    // error.
                    if (type == null) return DataResult.error(() -> "Unknown component " + e.getKey());
                    DataResult<?> r = type.codec().parse(ops, e.getValue());
                    if (r.isError()) return DataResult.error(r.error().get().messageSupplier());
                    out.put(type, r.getOrThrow());
                }
                return DataResult.success(new DataComponentMap(out));
            });
        }
    });

    final Map<DataComponentType<?>, Object> values;

    DataComponentMap(Map<DataComponentType<?>, Object> values) { this.values = values; }

    static DataComponentType<?> typeOf(String id) {
        Identifier key = Identifier.tryParse(id);
        return key == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.getOptional(key).orElse(null);
    }

    @SuppressWarnings("unchecked")
    static <T, V> DataResult<T> encodeValue(DynamicOps<T> ops, DataComponentType<V> type, Object value) {
        return type.codec().encodeStart(ops, (V) value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) values.get(type); }
    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) { T v = get(type); return v != null ? v : fallback; }
    public boolean has(DataComponentType<?> type) { return values.containsKey(type); }
    public Set<DataComponentType<?>> keySet() { return Collections.unmodifiableSet(values.keySet()); }
    public int size() { return values.size(); }
    public boolean isEmpty() { return values.isEmpty(); }

    public static Builder builder() { return new Builder(); }

    @Override public boolean equals(Object o) { return o instanceof DataComponentMap m && values.equals(m.values); }
    @Override public int hashCode() { return values.hashCode(); }
    @Override public String toString() { return values.toString(); }

    public static final class Builder {
        private final Map<DataComponentType<?>, Object> values = new LinkedHashMap<>();
        public <T> Builder set(DataComponentType<T> type, T value) {
            if (value == null) values.remove(type); else values.put(type, value);
            return this;
        }
        public Builder addAll(DataComponentMap map) { values.putAll(map.values); return this; }
        public DataComponentMap build() { return new DataComponentMap(new LinkedHashMap<>(values)); }
    }
}
