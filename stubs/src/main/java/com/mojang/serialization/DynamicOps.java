// Stand-in for Mojang's serialization library, written from the mod's calls.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

/** A data format: how to build and take apart values of type T. Maps are keyed by strings and keep order. */
public interface DynamicOps<T> {
    T empty();
    T createNumeric(Number n);
    T createBoolean(boolean b);
    T createString(String s);
    T createList(Stream<T> values);
    T createMap(Map<String, T> values);
    DataResult<Number> getNumberValue(T input);
    DataResult<String> getStringValue(T input);
    DataResult<Stream<T>> getStream(T input);
    DataResult<Map<String, T>> getMapValues(T input);

    default DataResult<Boolean> getBooleanValue(T input) { return getNumberValue(input).map(n -> n.intValue() != 0); }
    default T createInt(int v) { return createNumeric(v); }
    default T emptyMap() { return createMap(new LinkedHashMap<>()); }

    /** Rebuilds a value of this format in another format. */
    default <U> U convertTo(DynamicOps<U> out, T input) {
        if (input == null || input.equals(empty())) return out.empty();
        DataResult<Map<String, T>> map = getMapValues(input);
        if (map.isSuccess()) {
            Map<String, U> m = new LinkedHashMap<>();
            map.getOrThrow().forEach((k, v) -> m.put(k, convertTo(out, v)));
            return out.createMap(m);
        }
        DataResult<Stream<T>> list = getStream(input);
        if (list.isSuccess()) return out.createList(list.getOrThrow().map(v -> convertTo(out, v)).toList().stream());
        DataResult<String> s = getStringValue(input);
        if (s.isSuccess()) return out.createString(s.getOrThrow());
        DataResult<Number> n = getNumberValue(input);
        if (n.isSuccess()) return out.createNumeric(n.getOrThrow());
        DataResult<Boolean> b = getBooleanValue(input);
        if (b.isSuccess()) return out.createBoolean(b.getOrThrow());
        return out.empty();
    }
}
