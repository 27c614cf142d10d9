// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.core;

import java.util.*;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;

/** Plain registry: entries by id in insertion order; tags loaded lazily from data/<ns>/tags/<dir>/. */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Identifier defaultKey;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final List<Holder.Reference<T>> byIndex = new ArrayList<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<T, Integer> indexOf = new IdentityHashMap<>();
    private Map<TagKey<T>, HolderSet.Named<T>> tags;
    private Map<TagKey<T>, Set<T>> tagSets;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this(key, null); }

    /** defaultKey: the entry answered for unknown ids/values (air for blocks and items). */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Identifier defaultKey) { this.key = key; this.defaultKey = defaultKey; }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    /**
     * This stub keeps no frozen state, so registering succeeds at any time, unlike the game, which
     * throws once a registry is frozen.
     */
    @Override public synchronized Holder.Reference<T> registerValue(Identifier id, T value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + key.identifier());
        Holder.Reference<T> ref = byValue.get(value);
        if (ref != null && ref.key != null) throw new IllegalStateException("Value already registered as " + ref.key + ": " + id);
        if (ref == null) { ref = new Holder.Reference<>(this, null, value); byValue.put(value, ref); }
        ref.key = ResourceKey.create(key, id);
        byId.put(id, ref);
        indexOf.put(value, byIndex.size());
        byIndex.add(ref);
        tags = null;
        tagSets = null;
        return ref;
    }

    /**
     * Creates a holder for any value, where the game throws for registries that do not use
     * intrusive holders.
     */
    @Override public Holder.Reference<T> createIntrusiveHolder(T value) {
        return byValue.computeIfAbsent(value, v -> new Holder.Reference<>(this, null, v));
    }

    @Override public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.direct(value);
    }

    private T defaultValue() {
        Holder.Reference<T> d = defaultKey == null ? null : byId.get(defaultKey);
        return d == null ? null : d.value;
    }

    @Override public Identifier getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null && ref.key != null ? ref.key.identifier() : defaultKey;
    }
    @Override public Optional<ResourceKey<T>> getResourceKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? Optional.empty() : Optional.ofNullable(ref.key);
    }
    /**
     * Unknown values give -1 even when a default key is set, while the game's defaulted registries
     * give the id of the default entry.
     */
    @Override public int getId(T value) { Integer i = indexOf.get(value); return i == null ? -1 : i; }
    @Override public T byId(int id) { return id >= 0 && id < byIndex.size() ? byIndex.get(id).value : defaultValue(); }
    @Override public T getValue(Identifier id) {
        Holder.Reference<T> ref = id == null ? null : byId.get(id);
        return ref != null ? ref.value : defaultValue();
    }
    @Override public Optional<Holder.Reference<T>> get(Identifier id) { return Optional.ofNullable(byId.get(id)); }
    @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> key) { return get(key.identifier()); }
    @Override public Set<Identifier> keySet() { return Collections.unmodifiableSet(byId.keySet()); }
    @Override public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Map<ResourceKey<T>, T> m = new LinkedHashMap<>();
        for (Holder.Reference<T> r : byIndex) m.put(r.key, r.value);
        return m.entrySet();
    }
    @Override public int size() { return byIndex.size(); }
    @Override public Stream<Holder.Reference<T>> listElements() { return List.copyOf(byIndex).stream(); }
    @Override public Iterator<T> iterator() { return byIndex.stream().map(r -> r.value).toList().iterator(); }

    // ---- tags ----
    private synchronized Map<TagKey<T>, HolderSet.Named<T>> tags() {
        if (tags == null) {
            Map<TagKey<T>, HolderSet.Named<T>> named = new LinkedHashMap<>();
            Map<TagKey<T>, Set<T>> sets = new HashMap<>();
            TagLoader.load(this).forEach((tag, values) -> {
                List<Holder<T>> holders = new ArrayList<>();
                Set<T> set = Collections.newSetFromMap(new IdentityHashMap<>());
                for (T v : values) if (set.add(v)) holders.add(wrapAsHolder(v));
                named.put(tag, new HolderSet.Named<>(tag, List.copyOf(holders)));
                sets.put(tag, set);
            });
            tagSets = sets;
            tags = named;
        }
        return tags;
    }

    /** Stand-in: the values in a tag (empty when no tag file names it). */
    public Set<T> tagMembers(TagKey<T> tag) { tags(); return tagSets.getOrDefault(tag, Set.of()); }

    public Stream<TagKey<T>> tagsOf(T value) {
        tags();
        return tagSets.entrySet().stream().filter(e -> e.getValue().contains(value)).map(Map.Entry::getKey);
    }

    @Override public Optional<HolderSet.Named<T>> get(TagKey<T> tag) { return Optional.ofNullable(tags().get(tag)); }
    @Override public Stream<HolderSet.Named<T>> getTags() { return List.copyOf(tags().values()).stream(); }

    @Override public String toString() { return "Registry[" + key.identifier() + "]"; }
}
