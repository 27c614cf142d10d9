// Stand-in for Mojang's serialization library, written from the mod's calls.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

/** Encodes values of A into any DynamicOps format and parses them back. */
public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    /** Plain codec from an encoder and a parser (generic methods, so anonymous classes, not lambdas). */
    interface Enc<A> { <T> DataResult<T> encode(DynamicOps<T> ops, A value); }
    interface Dec<A> { <T> DataResult<A> decode(DynamicOps<T> ops, T input); }
    static <A> Codec<A> of(Enc<A> enc, Dec<A> dec) {
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) { return enc.encode(ops, value); }
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) { return dec.decode(ops, input); }
        };
    }

    Codec<Boolean> BOOL = of(new Enc<>() { public <T> DataResult<T> encode(DynamicOps<T> o, Boolean v) { return DataResult.success(o.createBoolean(v)); } },
            new Dec<>() { public <T> DataResult<Boolean> decode(DynamicOps<T> o, T t) { return o.getBooleanValue(t); } });
    Codec<String> STRING = of(new Enc<>() { public <T> DataResult<T> encode(DynamicOps<T> o, String v) { return DataResult.success(o.createString(v)); } },
            new Dec<>() { public <T> DataResult<String> decode(DynamicOps<T> o, T t) { return o.getStringValue(t); } });
    Codec<Number> NUMBER = of(new Enc<>() { public <T> DataResult<T> encode(DynamicOps<T> o, Number v) { return DataResult.success(o.createNumeric(v)); } },
            new Dec<>() { public <T> DataResult<Number> decode(DynamicOps<T> o, T t) { return o.getNumberValue(t); } });
    Codec<Integer> INT = NUMBER.xmap(Number::intValue, v -> v);
    Codec<Float> FLOAT = NUMBER.xmap(Number::floatValue, v -> v);

    static Codec<Integer> intRange(int min, int max) {
        return INT.validate(v -> v >= min && v <= max ? DataResult.success(v) : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]"));
    }

    static <A> Codec<List<A>> list(Codec<A> element) { return list(element, 0, Integer.MAX_VALUE); }
    static <A> Codec<List<A>> list(Codec<A> element, int min, int max) {
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> value) {
                if (value.size() < min || value.size() > max) return DataResult.error(() -> "List size " + value.size() + " outside [" + min + ":" + max + "]");
                List<T> out = new ArrayList<>();
                for (A a : value) {
                    DataResult<T> r = element.encodeStart(ops, a);
                    // Encoding stops at the first failing element with no partial list, unlike the
                    // library's list codec, which encodes every element and keeps the good ones as
                    // a partial result.
                    if (r.isError()) return r;
                    out.add(r.getOrThrow());
                }
                return DataResult.success(ops.createList(out.stream()));
            }
            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(s -> {
                    List<A> out = new ArrayList<>();
                    for (T t : (Iterable<T>) s::iterator) {
                        DataResult<A> r = element.parse(ops, t);
                        // Parsing also stops at the first bad element, so [1, "x", 3] with INT
                        // gives only an error here, while the library goes on and returns [1, 3]
                        // as a partial result.
                        if (r.isError()) return DataResult.<List<A>>error(r.error().get().messageSupplier());
                        out.add(r.getOrThrow());
                    }
                    if (out.size() < min || out.size() > max) return DataResult.<List<A>>error(() -> "List size " + out.size() + " outside [" + min + ":" + max + "]");
                    return DataResult.success(List.copyOf(out));
                });
            }
        };
    }

    /** A map whose keys encode to strings. */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Map<K, V> value) {
                Map<String, T> out = new LinkedHashMap<>();
                for (Map.Entry<K, V> e : value.entrySet()) {
                    DataResult<String> k = keyCodec.encodeStart(ops, e.getKey()).flatMap(ops::getStringValue);
                    if (k.isError()) return DataResult.error(k.error().get().messageSupplier());
                    DataResult<T> v = valueCodec.encodeStart(ops, e.getValue());
                    if (v.isError()) return v;
                    out.put(k.getOrThrow(), v.getOrThrow());
                }
                return DataResult.success(ops.createMap(out));
            }
            public <T> DataResult<Map<K, V>> parse(DynamicOps<T> ops, T input) {
                return ops.getMapValues(input).flatMap(m -> {
                    Map<K, V> out = new LinkedHashMap<>();
                    for (Map.Entry<String, T> e : m.entrySet()) {
                        DataResult<K> k = keyCodec.parse(ops, ops.createString(e.getKey()));
                        // A bad key or value ends parsing with no partial map here; the library's
                        // map codec parses every entry and keeps those that succeed as a partial
                        // result.
                        if (k.isError()) return DataResult.<Map<K, V>>error(k.error().get().messageSupplier());
                        DataResult<V> v = valueCodec.parse(ops, e.getValue());
                        if (v.isError()) return DataResult.<Map<K, V>>error(() -> e.getKey() + ": " + v.error().get().message());
                        out.put(k.getOrThrow(), v.getOrThrow());
                    }
                    return DataResult.success(out);
                });
            }
        };
    }

    default Codec<List<A>> listOf() { return list(this); }
    default Codec<List<A>> listOf(int min, int max) { return list(this, min, max); }
    default MapCodec<A> fieldOf(String name) { return MapCodec.field(name, this); }
    default MapCodec<Optional<A>> optionalFieldOf(String name) { return MapCodec.optionalField(name, this); }
    /** Absent reads as the fallback; the fallback is not written. */
    default MapCodec<A> optionalFieldOf(String name, A fallback) {
        return optionalFieldOf(name).xmap(o -> o.orElse(fallback), v -> Objects.equals(v, fallback) ? Optional.empty() : Optional.of(v));
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S value) { return from.apply(value).<A>map(a -> a).flatMap(a -> self.encodeStart(ops, a)); }
            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) { return self.parse(ops, input).flatMap(to); }
        };
    }
    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }
    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }
    default Codec<A> validate(Function<A, DataResult<A>> check) { return flatXmap(check, check); }
}
