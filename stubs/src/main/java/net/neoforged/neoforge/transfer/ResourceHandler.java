// Stand-in for NeoForge 21.11 (the loader), written from the mod's calls.
package net.neoforged.neoforge.transfer;

import net.neoforged.neoforge.transfer.resource.Resource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/** Indexed storage of resources; changes happen inside a transaction. */
public interface ResourceHandler<T extends Resource> {
    int size();

    T getResource(int index);

    long getAmountAsLong(int index);

    long getCapacityAsLong(int index, T resource);

    boolean isValid(int index, T resource);

    int insert(int index, T resource, int amount, TransactionContext transaction);

    int extract(int index, T resource, int amount, TransactionContext transaction);

    /** Fills indices already holding the resource first, then empty ones. */
    default int insert(T resource, int amount, TransactionContext transaction) {
        int done = 0;
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < size() && done < amount; i++) {
                T held = getResource(i);
                if (pass == 0 ? !held.isEmpty() && held.equals(resource) : held.isEmpty())
                    done += insert(i, resource, amount - done, transaction);
            }
        }
        return done;
    }

    default int extract(T resource, int amount, TransactionContext transaction) {
        int done = 0;
        for (int i = 0; i < size() && done < amount; i++) {
            if (getResource(i).equals(resource)) done += extract(i, resource, amount - done, transaction);
        }
        return done;
    }
}
