// Stand-in for NeoForge 21.11 (the loader), written from the mod's calls.
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** A registry entry known by key before it is registered; resolves on first use after registration. */
public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;
    private final ResourceKey<? extends Registry<R>> registryKey;
    private Holder<R> holder;

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, Identifier id) {
        return new DeferredHolder<>(registryKey, ResourceKey.create(registryKey, id));
    }

    protected DeferredHolder(ResourceKey<? extends Registry<R>> registryKey, ResourceKey<R> key) {
        this.registryKey = registryKey;
        this.key = key;
    }

    private Holder<R> holder() {
        if (holder == null) {
            Registry<R> registry = BuiltInRegistries.registry(registryKey);
            holder = registry.get(key.identifier()).orElseThrow(() -> new IllegalStateException("Registry entry not present: " + key));
        }
        return holder;
    }

    /**
     * A key missing from its registry throws IllegalStateException in this stub, whereas NeoForge
     * throws NullPointerException when an unbound holder is read.
     */
    @SuppressWarnings("unchecked")
    @Override public T get() { return (T) holder().value(); }
    @Override public T value() { return get(); }
    public ResourceKey<R> getKey() { return key; }
    public Identifier getId() { return key.identifier(); }
    @Override public boolean isBound() { return holder != null || BuiltInRegistries.registry(registryKey).containsKey(key.identifier()); }
    @Override public Optional<ResourceKey<R>> unwrapKey() { return Optional.of(key); }
    @Override public boolean is(TagKey<R> tag) { return holder().is(tag); }
    @Override public Stream<TagKey<R>> tags() { return holder().tags(); }
    @Override public boolean equals(Object o) { return o instanceof DeferredHolder<?, ?> h && h.key.equals(key); }
    @Override public int hashCode() { return key.hashCode(); }
    @Override public String toString() { return "DeferredHolder{" + key + "}"; }
}
