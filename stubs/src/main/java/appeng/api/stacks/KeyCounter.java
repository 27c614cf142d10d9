// Stand-in for the Applied Energistics 2 API, written from the mod's calls.
package appeng.api.stacks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import appeng.api.config.FuzzyMode;
import it.unimi.dsi.fastutil.objects.Object2LongLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2LongMap;

/** Amounts per key, in insertion order. */
public final class KeyCounter implements Iterable<Object2LongMap.Entry<AEKey>> {
    private final Object2LongLinkedOpenHashMap<AEKey> amounts = new Object2LongLinkedOpenHashMap<>();

    public long get(AEKey key) { return amounts.getLong(key); }

    public void add(AEKey key, long amount) {
        long next = amounts.getLong(key) + amount;
        if (next == 0) amounts.removeLong(key);
        else amounts.put(key, next);
    }

    public void remove(AEKey key, long amount) { add(key, -amount); }

    public boolean isEmpty() { return amounts.isEmpty(); }

    public int size() { return amounts.size(); }

    @Override public Iterator<Object2LongMap.Entry<AEKey>> iterator() { return amounts.object2LongEntrySet().fastIterator(); }

    /** The entries whose key equals the given one up to the fuzzy mode. */
    public Collection<Object2LongMap.Entry<AEKey>> findFuzzy(AEKey key, FuzzyMode mode) {
        Collection<Object2LongMap.Entry<AEKey>> found = new ArrayList<>();
        for (Object2LongMap.Entry<AEKey> e : amounts.object2LongEntrySet())
            if (key.fuzzyEquals(e.getKey(), mode)) found.add(e);
        return found;
    }
}
