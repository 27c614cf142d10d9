// Stand-in for NeoForge 21.11 (the loader), written from the mod's calls.
package net.neoforged.neoforge.transfer;

import java.util.function.Supplier;

import net.neoforged.neoforge.transfer.resource.Resource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

public class DelegatingResourceHandler<T extends Resource> implements ResourceHandler<T> {
    protected final Supplier<? extends ResourceHandler<T>> delegate;

    public DelegatingResourceHandler(ResourceHandler<T> delegate) { this(() -> delegate); }

    public DelegatingResourceHandler(Supplier<? extends ResourceHandler<T>> delegate) { this.delegate = delegate; }

    public ResourceHandler<T> getDelegate() { return delegate.get(); }

    @Override public int size() { return getDelegate().size(); }
    @Override public T getResource(int index) { return getDelegate().getResource(index); }
    @Override public long getAmountAsLong(int index) { return getDelegate().getAmountAsLong(index); }
    @Override public long getCapacityAsLong(int index, T resource) { return getDelegate().getCapacityAsLong(index, resource); }
    @Override public boolean isValid(int index, T resource) { return getDelegate().isValid(index, resource); }
    @Override public int insert(int index, T resource, int amount, TransactionContext tx) { return getDelegate().insert(index, resource, amount, tx); }
    @Override public int extract(int index, T resource, int amount, TransactionContext tx) { return getDelegate().extract(index, resource, amount, tx); }
    @Override public int insert(T resource, int amount, TransactionContext tx) { return getDelegate().insert(resource, amount, tx); }
    @Override public int extract(T resource, int amount, TransactionContext tx) { return getDelegate().extract(resource, amount, tx); }
}
