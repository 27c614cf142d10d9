// Stand-in for Mojang's serialization library, written from the mod's calls.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/** Encodes A as entries of a map (fields), so several MapCodecs can share one map. */
public abstract class MapCodec<A> {
    /** Writes A's entries into {@code out}; returns an error or success(out). */
    public abstract <T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops, Map<String, T> out);
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> in);

    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) { return self.encode(value, ops, new LinkedHashMap<>()).map(ops::createMap); }
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) { return ops.getMapValues(input).flatMap(m -> self.decode(ops, m)); }
            @Override public String toString() { return "MapCodec" + self; }
        };
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) { return RecordCodecBuilder.of(getter, this); }

    public <S> MapCodec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            public <T> DataResult<Map<String, T>> encode(S value, DynamicOps<T> ops, Map<String, T> out) { return from.apply(value).<A>map(a -> a).flatMap(a -> self.encode(a, ops, out)); }
            public <T> DataResult<S> decode(DynamicOps<T> ops, Map<String, T> in) { return self.decode(ops, in).flatMap(to); }
        };
    }
    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    public static <A> MapCodec<A> unit(A value) { return unit(() -> value); }
    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
            public <T> DataResult<Map<String, T>> encode(A v, DynamicOps<T> ops, Map<String, T> out) { return DataResult.success(out); }
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> in) { return DataResult.success(value.get()); }
        };
    }

    static <A> MapCodec<A> field(String name, Codec<A> codec) {
        return new MapCodec<>() {
            public <T> DataResult<Map<String, T>> encode(A v, DynamicOps<T> ops, Map<String, T> out) {
                return codec.encodeStart(ops, v).mapError(e -> name + ": " + e).map(t -> { out.put(name, t); return out; });
            }
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> in) {
                T t = in.get(name);
                if (t == null) return DataResult.error(() -> "No key " + name + " in " + in);
                return codec.parse(ops, t).mapError(e -> name + ": " + e);
            }
            @Override public String toString() { return "Field[" + name + "]"; }
        };
    }

    static <A> MapCodec<Optional<A>> optionalField(String name, Codec<A> codec) {
        return new MapCodec<>() {
            public <T> DataResult<Map<String, T>> encode(Optional<A> v, DynamicOps<T> ops, Map<String, T> out) {
                if (v.isEmpty()) return DataResult.success(out);
                return codec.encodeStart(ops, v.get()).mapError(e -> name + ": " + e).map(t -> { out.put(name, t); return out; });
            }
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, Map<String, T> in) {
                T t = in.get(name);
                if (t == null || t.equals(ops.empty())) return DataResult.success(Optional.empty());
                return codec.parse(ops, t).map(Optional::of).mapError(e -> name + ": " + e);
            }
        };
    }
}
