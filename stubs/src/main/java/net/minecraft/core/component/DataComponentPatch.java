// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/** Changes against an item's default components: set values, or removals ("!id" keys). */
public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());
    public static final Codec<DataComponentPatch> CODEC = Codec.of(new Codec.Enc<>() {
        public <T> DataResult<T> encode(DynamicOps<T> ops, DataComponentPatch v) {
            Map<String, T> out = new LinkedHashMap<>();
            for (var e : v.changes.entrySet()) {
                if (e.getValue().isEmpty()) { out.put("!" + e.getKey(), ops.emptyMap()); continue; }
                DataResult<T> r = DataComponentMap.encodeValue(ops, e.getKey(), e.getValue().get());
                if (r.isError()) return r;
                out.put(e.getKey().toString(), r.getOrThrow());
            }
            return DataResult.success(ops.createMap(out));
        }
    }, new Codec.Dec<>() {
        public <T> DataResult<DataComponentPatch> decode(DynamicOps<T> ops, T input) {
            return ops.getMapValues(input).flatMap(m -> {
                Map<DataComponentType<?>, Optional<?>> out = new LinkedHashMap<>();
                for (var e : m.entrySet()) {
                    boolean removed = e.getKey().startsWith("!");
                    DataComponentType<?> type = DataComponentMap.typeOf(removed ? e.getKey().substring(1) : e.getKey());
                    // As in DataComponentMap here, the first unknown id or bad value fails the
                    // whole patch with no partial result, unlike the game's map codec.
                    if (type == null) return DataResult.error(() -> "Unknown component " + e.getKey());
                    if (removed) { out.put(type, Optional.empty()); continue; }
                    DataResult<?> r = type.codec().parse(ops, e.getValue());
                    if (r.isError()) return DataResult.error(r.error().get().messageSupplier());
                    out.put(type, Optional.of(r.getOrThrow()));
                }
                return DataResult.success(new DataComponentPatch(out));
            });
        }
    });

    final Map<DataComponentType<?>, Optional<?>> changes;

    public DataComponentPatch(Map<DataComponentType<?>, Optional<?>> changes) { this.changes = changes; }

    public boolean isEmpty() { return changes.isEmpty(); }
    public int size() { return changes.size(); }
    public Map<DataComponentType<?>, Optional<?>> entries() { return java.util.Collections.unmodifiableMap(changes); }

    @Override public boolean equals(Object o) { return o instanceof DataComponentPatch p && changes.equals(p.changes); }
    @Override public int hashCode() { return changes.hashCode(); }
    @Override public String toString() { return changes.toString(); }
}
