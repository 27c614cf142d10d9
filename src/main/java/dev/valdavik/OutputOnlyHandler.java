/*
 * Wraps a resource handler so it refuses inserts: both insert overloads report 0 accepted.
 * Everything not overridden is inherited from DelegatingResourceHandler, which is built on the
 * wrapped handler.
 */
package dev.valdavik;

import net.neoforged.neoforge.transfer.DelegatingResourceHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.resource.Resource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

public final class OutputOnlyHandler<T extends Resource> extends DelegatingResourceHandler<T>
{
    public OutputOnlyHandler(ResourceHandler<T> handler) { super(handler); }
    @Override public int insert(int index, T resource, int amount, TransactionContext tx) { return 0; }
    @Override public int insert(T resource, int amount, TransactionContext tx) { return 0; }
}
