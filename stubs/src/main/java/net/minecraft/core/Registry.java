// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.core;

import java.util.*;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Registry<T> extends HolderLookup.RegistryLookup<T>, Iterable<T> {
    Identifier getKey(T value);
    Optional<ResourceKey<T>> getResourceKey(T value);
    int getId(T value);
    T byId(int id);
    T getValue(Identifier id);
    Optional<Holder.Reference<T>> get(Identifier id);
    Set<Identifier> keySet();
    Set<Map.Entry<ResourceKey<T>, T>> entrySet();
    Stream<HolderSet.Named<T>> getTags();
    Holder<T> wrapAsHolder(T value);
    Holder.Reference<T> createIntrusiveHolder(T value);
    int size();
    /** Stand-in: adds an entry (what the game's writable registry does). */
    Holder.Reference<T> registerValue(Identifier id, T value);

    default T getValue(ResourceKey<T> key) { return getValue(key.identifier()); }
    default Optional<T> getOptional(Identifier id) { return get(id).map(Holder::value); }
    default Optional<T> getOptional(ResourceKey<T> key) { return getOptional(key.identifier()); }
    default boolean containsKey(Identifier id) { return get(id).isPresent(); }
    default Stream<T> stream() { return listElements().map(Holder::value); }
    default Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) { return get(tag).<Iterable<Holder<T>>>map(s -> s).orElse(List.of()); }

    static <T> T register(Registry<? super T> registry, String id, T value) { return register(registry, Identifier.parse(id), value); }
    @SuppressWarnings("unchecked")
    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) { registry.registerValue(id, value); return value; }
    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) { registry.registerValue(key.identifier(), value); return value; }
}
