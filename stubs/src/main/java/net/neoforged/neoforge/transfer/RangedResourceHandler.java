// Stand-in for NeoForge 21.11 (the loader), written from the mod's calls.
package net.neoforged.neoforge.transfer;

import net.neoforged.neoforge.transfer.resource.Resource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/** A view of indices [start, end) of another handler, renumbered from 0. */
public class RangedResourceHandler<T extends Resource> implements ResourceHandler<T> {
    private final ResourceHandler<T> handler;
    private final int start, end;

    public RangedResourceHandler(ResourceHandler<T> handler, int start, int end) {
        this.handler = handler;
        this.start = start;
        this.end = end;
    }

    public static <T extends Resource> RangedResourceHandler<T> of(ResourceHandler<T> handler, int start, int end) {
        return new RangedResourceHandler<>(handler, start, end);
    }

    public static <T extends Resource> RangedResourceHandler<T> ofSingleIndex(ResourceHandler<T> handler, int index) {
        return new RangedResourceHandler<>(handler, index, index + 1);
    }

    private int at(int index) {
        if (index < 0 || index >= size()) throw new IndexOutOfBoundsException(index);
        return start + index;
    }

    @Override public int size() { return end - start; }
    @Override public T getResource(int index) { return handler.getResource(at(index)); }
    @Override public long getAmountAsLong(int index) { return handler.getAmountAsLong(at(index)); }
    @Override public long getCapacityAsLong(int index, T resource) { return handler.getCapacityAsLong(at(index), resource); }
    @Override public boolean isValid(int index, T resource) { return handler.isValid(at(index), resource); }
    @Override public int insert(int index, T resource, int amount, TransactionContext tx) { return handler.insert(at(index), resource, amount, tx); }
    @Override public int extract(int index, T resource, int amount, TransactionContext tx) { return handler.extract(at(index), resource, amount, tx); }
}
