// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.core;

import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();
    boolean is(TagKey<T> tag);
    Stream<TagKey<T>> tags();
    Optional<ResourceKey<T>> unwrapKey();

    default boolean isBound() { return true; }
    default boolean is(Identifier id) { return unwrapKey().map(k -> k.identifier().equals(id)).orElse(false); }
    default boolean is(ResourceKey<T> key) { return unwrapKey().map(key::equals).orElse(false); }
    default boolean is(Holder<T> other) { return value() == other.value(); }

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    record Direct<T>(T value) implements Holder<T> {
        public boolean is(TagKey<T> tag) { return false; }
        public Stream<TagKey<T>> tags() { return Stream.empty(); }
        public Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }
    }

    /** A registry entry; bound to its key and value when registered. */
    final class Reference<T> implements Holder<T> {
        final MappedRegistry<T> owner;
        ResourceKey<T> key;
        T value;

        Reference(MappedRegistry<T> owner, ResourceKey<T> key, T value) { this.owner = owner; this.key = key; this.value = value; }

        public ResourceKey<T> key() {
            if (key == null) throw new IllegalStateException("Unregistered holder " + value);
            return key;
        }
        @Override public T value() {
            if (value == null) throw new IllegalStateException("Unbound holder " + key);
            return value;
        }
        @Override public boolean isBound() { return key != null && value != null; }
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.ofNullable(key); }
        /**
         * Tag membership is taken from the owning registry, which loads tag files on first use;
         * the game's holders use tags bound at reload and throw while none are bound.
         */
        @Override public boolean is(TagKey<T> tag) { return value != null && owner.tagMembers(tag).contains(value); }
        @Override public Stream<TagKey<T>> tags() { return value == null ? Stream.empty() : owner.tagsOf(value); }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
