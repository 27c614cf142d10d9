// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.util.context;

import java.util.HashMap;
import java.util.Map;

/** Typed values by ContextKey. */
public final class ContextMap {
    private final Map<ContextKey<?>, Object> values;

    private ContextMap(Map<ContextKey<?>, Object> values) { this.values = values; }

    @SuppressWarnings("unchecked")
    public <T> T getOptional(ContextKey<T> key) { return (T) values.get(key); }

    public static final class Builder {
        private final Map<ContextKey<?>, Object> values = new HashMap<>();
        public <T> Builder withOptionalParameter(ContextKey<T> key, T value) { if (value != null) values.put(key, value); return this; }
        /**
         * In this stub, create checks no required keys; the game's create takes a key set and
         * throws when a required key is missing.
         */
        public ContextMap create() { return new ContextMap(new HashMap<>(values)); }
    }
}
