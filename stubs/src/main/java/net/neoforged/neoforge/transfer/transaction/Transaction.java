// Stand-in for NeoForge 21.11 (the loader), written from the mod's calls.
package net.neoforged.neoforge.transfer.transaction;

import java.util.ArrayList;
import java.util.List;

/** A thread-confined transaction; nested ones fold their journals into the parent on commit. */
public final class Transaction implements TransactionContext, AutoCloseable {
    private static final ThreadLocal<Transaction> CURRENT = new ThreadLocal<>();
    private final Transaction parent;
    private final int depth;
    final List<SnapshotJournal<?>> journals = new ArrayList<>();
    private boolean open = true;

    private Transaction(Transaction parent) {
        this.parent = parent;
        this.depth = parent == null ? 0 : parent.depth + 1;
        CURRENT.set(this);
    }

    public static Transaction openRoot() {
        if (CURRENT.get() != null) throw new IllegalStateException("A transaction is already open on this thread");
        return new Transaction(null);
    }

    public static Transaction open(TransactionContext parent) {
        if (parent == null) return openRoot();
        Transaction p = (Transaction) parent;
        if (CURRENT.get() != p) throw new IllegalStateException("Only the innermost open transaction can be nested");
        return new Transaction(p);
    }

    @Override public int depth() { return depth; }

    void check() {
        if (!open || CURRENT.get() != this) throw new IllegalStateException("Transaction is not the innermost open one");
    }

    public void commit() { finish(true); }

    @Override public void close() { if (open) finish(false); }

    private void finish(boolean commit) {
        check();
        open = false;
        try {
            for (int i = journals.size() - 1; i >= 0; i--) journals.get(i).close(this, parent, commit);
        } finally {
            CURRENT.set(parent);
        }
        if (commit && parent == null) {
            for (SnapshotJournal<?> j : journals) j.rootCommitted();
        }
    }
}
