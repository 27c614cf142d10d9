// Stand-in for Mojang's serialization library, written from the mod's calls.
package com.mojang.serialization.codecs;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** One field of record O (its getter and map codec); group(...).apply(i, ctor) joins fields into a codec for O. */
public final class RecordCodecBuilder<O, F> {
    final Function<O, F> getter;
    final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) { this.getter = getter; this.codec = codec; }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) { return new RecordCodecBuilder<>(getter, codec); }
    public static <O> Codec<O> create(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) { return mapCodec(builder).codec(); }
    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) { return builder.apply(new Instance<>()).codec; }

    @SuppressWarnings("unchecked")
    static <O> RecordCodecBuilder<O, O> build(List<RecordCodecBuilder<O, ?>> fields, Function<Object[], O> ctor) {
        MapCodec<O> codec = new MapCodec<>() {
            public <T> DataResult<Map<String, T>> encode(O value, DynamicOps<T> ops, Map<String, T> out) {
                for (RecordCodecBuilder<O, ?> f : fields) {
                    RecordCodecBuilder<O, Object> field = (RecordCodecBuilder<O, Object>) f;
                    DataResult<Map<String, T>> r = field.codec.encode(field.getter.apply(value), ops, out);
                    if (r.isError()) return r;
                }
                return DataResult.success(out);
            }
            public <T> DataResult<O> decode(DynamicOps<T> ops, Map<String, T> in) {
                Object[] values = new Object[fields.size()];
                for (int i = 0; i < values.length; i++) {
                    DataResult<?> r = fields.get(i).codec.decode(ops, in);
                    // This stops at the first failing field, while the library's record codec
                    // decodes every field and joins all their error messages.
                    if (r.isError()) return DataResult.error(r.error().get().messageSupplier());
                    values[i] = r.getOrThrow();
                }
                // A constructor that throws becomes an error result here, while the library's
                // record codec lets the exception propagate.
                try { return DataResult.success(ctor.apply(values)); }
                catch (RuntimeException e) { return DataResult.error(() -> String.valueOf(e.getMessage())); }
            }
        };
        return new RecordCodecBuilder<>(Function.identity(), codec);
    }

    /**
     * Groups go up to seven fields here, while the library's Instance.group takes up to sixteen.
     */
    public static final class Instance<O> {
        public <A> P1<O, A> group(RecordCodecBuilder<O, A> a) { return new P1<>(List.of(a)); }
        public <A, B> P2<O, A, B> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b) { return new P2<>(List.of(a, b)); }
        public <A, B, C> P3<O, A, B, C> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c) { return new P3<>(List.of(a, b, c)); }
        public <A, B, C, D> P4<O, A, B, C, D> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c, RecordCodecBuilder<O, D> d) { return new P4<>(List.of(a, b, c, d)); }
        public <A, B, C, D, E> P5<O, A, B, C, D, E> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c, RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e) { return new P5<>(List.of(a, b, c, d, e)); }
        public <A, B, C, D, E, F> P6<O, A, B, C, D, E, F> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c, RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e, RecordCodecBuilder<O, F> f) { return new P6<>(List.of(a, b, c, d, e, f)); }
        public <A, B, C, D, E, F, G> P7<O, A, B, C, D, E, F, G> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c, RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e, RecordCodecBuilder<O, F> f, RecordCodecBuilder<O, G> g) { return new P7<>(List.of(a, b, c, d, e, f, g)); }
    }

    public interface F1<A, R> { R apply(A a); }
    public record P1<O, A>(List<RecordCodecBuilder<O, ?>> fields) {
        @SuppressWarnings("unchecked") public RecordCodecBuilder<O, O> apply(Instance<O> i, F1<A, O> f) { return build(fields, v -> f.apply((A) v[0])); }
    }
    public interface F2<A, B, R> { R apply(A a, B b); }
    public record P2<O, A, B>(List<RecordCodecBuilder<O, ?>> fields) {
        @SuppressWarnings("unchecked") public RecordCodecBuilder<O, O> apply(Instance<O> i, F2<A, B, O> f) { return build(fields, v -> f.apply((A) v[0], (B) v[1])); }
    }
    public interface F3<A, B, C, R> { R apply(A a, B b, C c); }
    public record P3<O, A, B, C>(List<RecordCodecBuilder<O, ?>> fields) {
        @SuppressWarnings("unchecked") public RecordCodecBuilder<O, O> apply(Instance<O> i, F3<A, B, C, O> f) { return build(fields, v -> f.apply((A) v[0], (B) v[1], (C) v[2])); }
    }
    public interface F4<A, B, C, D, R> { R apply(A a, B b, C c, D d); }
    public record P4<O, A, B, C, D>(List<RecordCodecBuilder<O, ?>> fields) {
        @SuppressWarnings("unchecked") public RecordCodecBuilder<O, O> apply(Instance<O> i, F4<A, B, C, D, O> f) { return build(fields, v -> f.apply((A) v[0], (B) v[1], (C) v[2], (D) v[3])); }
    }
    public interface F5<A, B, C, D, E, R> { R apply(A a, B b, C c, D d, E e); }
    public record P5<O, A, B, C, D, E>(List<RecordCodecBuilder<O, ?>> fields) {
        @SuppressWarnings("unchecked") public RecordCodecBuilder<O, O> apply(Instance<O> i, F5<A, B, C, D, E, O> f) { return build(fields, v -> f.apply((A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4])); }
    }
    public interface F6<A, B, C, D, E, F, R> { R apply(A a, B b, C c, D d, E e, F f); }
    public record P6<O, A, B, C, D, E, F>(List<RecordCodecBuilder<O, ?>> fields) {
        @SuppressWarnings("unchecked") public RecordCodecBuilder<O, O> apply(Instance<O> i, F6<A, B, C, D, E, F, O> f) { return build(fields, v -> f.apply((A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (F) v[5])); }
    }
    public interface F7<A, B, C, D, E, F, G, R> { R apply(A a, B b, C c, D d, E e, F f, G g); }
    public record P7<O, A, B, C, D, E, F, G>(List<RecordCodecBuilder<O, ?>> fields) {
        @SuppressWarnings("unchecked") public RecordCodecBuilder<O, O> apply(Instance<O> i, F7<A, B, C, D, E, F, G, O> f) { return build(fields, v -> f.apply((A) v[0], (B) v[1], (C) v[2], (D) v[3], (E) v[4], (F) v[5], (G) v[6])); }
    }
}
