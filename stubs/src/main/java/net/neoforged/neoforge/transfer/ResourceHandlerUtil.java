// Stand-in for NeoForge 21.11 (the loader), written from the mod's calls.
package net.neoforged.neoforge.transfer;

import java.util.function.Predicate;

import net.neoforged.neoforge.transfer.resource.Resource;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

public final class ResourceHandlerUtil {
    private ResourceHandlerUtil() {}

    /**
     * Moves up to maxAmount of the source's resources (those passing the filter) into the target,
     * which stacks them onto matching contents first. A null transaction moves at once.
     */
    public static <T extends Resource> int moveStacking(ResourceHandler<T> source, ResourceHandler<T> target,
            Predicate<T> filter, int maxAmount, TransactionContext transaction) {
        try (Transaction outer = transaction == null ? Transaction.openRoot() : Transaction.open(transaction)) {
            int moved = 0;
            for (int i = 0; i < source.size() && moved < maxAmount; i++) {
                T resource = source.getResource(i);
                if (resource.isEmpty() || !filter.test(resource)) continue;
                int want = (int) Math.min(source.getAmountAsLong(i), maxAmount - moved);
                while (want > 0) {
                    try (Transaction tx = Transaction.open(outer)) {
                        int taken = source.extract(i, resource, want, tx);
                        int put = taken <= 0 ? 0 : target.insert(resource, taken, tx);
                        if (put == taken) {
                            tx.commit();
                            moved += put;
                            want = 0;
                        } else {
                            want = put;
                        }
                    }
                }
            }
            outer.commit();
            return moved;
        }
    }
}
