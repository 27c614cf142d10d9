// Stand-in for NeoForge 21.11 (the loader), written from the mod's calls.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;

/** A config layout: values at dotted paths, read from and written to one TOML file. */
public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private CommentedConfig config;
    private Path file;

    ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
        for (ConfigValue<?> value : values) value.spec = this;
    }

    public boolean isLoaded() {
        return config != null;
    }

    /**
     * Reads the file; a number out of its range is clamped to the nearest bound, a missing entry or one of
     * the wrong type takes its default, and the file is then (re)written.
     */
    public void load(Path file) {
        // NeoForge's own spec has no load(Path); there the loader reads the TOML file and hands
        // the spec its loaded config.
        CommentedConfig read = Files.exists(file) ? TomlFormat.instance().createParser().parse(file, FileNotFoundAction.THROW_ERROR) : null;
        CommentedConfig out = TomlFormat.newConfig(LinkedHashMap::new);
        boolean rewrite = read == null;
        for (ConfigValue<?> value : values) {
            Object raw = read == null ? null : read.get(value.path);
            Object accepted = raw == null ? null : value.correct(raw);
            if (accepted == null) accepted = value.defaultValue;
            if (!accepted.equals(raw)) rewrite = true;
            out.set(value.path, accepted);
            if (value.comment != null) out.setComment(value.path, value.comment);
            value.cached = null;
        }
        this.config = out;
        this.file = file;
        if (rewrite) save();
    }

    /** Writes the current values to the loaded file. */
    public void save() {
        if (file == null) return;
        try {
            if (file.getParent() != null) Files.createDirectories(file.getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        TomlFormat.instance().createWriter().write(config, file, WritingMode.REPLACE);
    }

    public static class ConfigValue<T> implements Supplier<T> {
        final List<String> path;
        final T defaultValue;
        final Predicate<Object> validator;
        final Function<Object, T> converter;
        final String comment;
        ModConfigSpec spec;
        T cached;

        ConfigValue(String path, T defaultValue, Predicate<Object> validator, Function<Object, T> converter, String comment) {
            this.path = List.of(path.split("\\."));
            this.defaultValue = defaultValue;
            this.validator = validator;
            this.converter = converter;
            this.comment = comment;
        }

        private CommentedConfig loaded() {
            if (spec == null || spec.config == null)
                throw new IllegalStateException("Config value " + String.join(".", path) + " used before its config was loaded");
            return spec.config;
        }

        /** The value read from the file, or null when it is not valid (the default is then used). */
        T correct(Object raw) {
            return validator.test(raw) ? converter.apply(raw) : null;
        }

        @Override
        public T get() {
            if (cached == null) cached = converter.apply(loaded().get(path));
            return cached;
        }

        public T getDefault() {
            return defaultValue;
        }

        public void set(T value) {
            loaded().set(path, value);
            cached = null;
        }

        public void save() {
            loaded();
            spec.save();
        }

        public void clearCache() {
            cached = null;
        }

        public List<String> getPath() {
            return path;
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min, max;

        IntValue(String path, int defaultValue, int min, int max, String comment) {
            super(path, defaultValue, o -> o instanceof Integer || o instanceof Long, o -> ((Number) o).intValue(), comment);
            this.min = min;
            this.max = max;
        }

        @Override
        Integer correct(Object raw) {
            return validator.test(raw) ? Math.clamp(((Number) raw).longValue(), min, max) : null;
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min, max;

        DoubleValue(String path, double defaultValue, double min, double max, String comment) {
            super(path, defaultValue, o -> o instanceof Number, o -> ((Number) o).doubleValue(), comment);
            this.min = min;
            this.max = max;
        }

        @Override
        Double correct(Object raw) {
            return validator.test(raw) ? Math.clamp(((Number) raw).doubleValue(), min, max) : null;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue, String comment) {
            super(path, defaultValue, o -> o instanceof Boolean, o -> (Boolean) o, comment);
        }
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        /** Changes to these values take effect on the next world load; the stand-in reads them live. */
        public Builder worldRestart() {
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = null;
            return value;
        }

        private String withRange(String range) {
            return comment == null ? range : comment + "\n" + range;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return define(path, defaultValue, o -> true);
        }

        @SuppressWarnings("unchecked")
        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            Class<?> type = defaultValue.getClass();
            return add(new ConfigValue<>(path, defaultValue, o -> type.isInstance(o) && validator.test(o), o -> (T) o, comment));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path, defaultValue, comment));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(path, defaultValue, min, max, withRange("Range: " + min + " ~ " + max)));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(path, defaultValue, min, max, withRange("Range: " + min + " ~ " + max)));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }
    }
}
