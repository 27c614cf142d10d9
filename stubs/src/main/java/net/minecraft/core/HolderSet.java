// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    List<Holder<T>> contents();

    default Stream<Holder<T>> stream() { return contents().stream(); }
    default int size() { return contents().size(); }
    default Holder<T> get(int index) { return contents().get(index); }
    /**
     * Compares by value identity, so a direct holder and a registry reference to the same value
     * both match, while the game's direct sets compare the holders themselves.
     */
    default boolean contains(Holder<T> holder) { return contents().stream().anyMatch(h -> h.value() == holder.value()); }
    @Override default Iterator<Holder<T>> iterator() { return contents().iterator(); }

    @SafeVarargs static <T> HolderSet<T> direct(Holder<T>... holders) { return direct(List.of(holders)); }
    static <T> HolderSet<T> direct(List<? extends Holder<T>> holders) { List<Holder<T>> l = List.copyOf(holders); return () -> l; }

    /** A tag's members, as loaded from the tag JSON. */
    record Named<T>(TagKey<T> key, List<Holder<T>> contents) implements HolderSet<T> {}
}
