// Stand-in for NeoForge 21.11 (the loader), written from the mod's calls.
package net.neoforged.neoforge.transfer.transaction;

import java.util.ArrayList;

/** Takes a snapshot at the first change within each transaction level, restores it on abort. */
public abstract class SnapshotJournal<T> {
    private final ArrayList<T> snapshots = new ArrayList<>();
    private T rootOriginal;
    private boolean rootPending;

    protected abstract T createSnapshot();

    protected abstract void revertToSnapshot(T snapshot);

    protected void onRootCommit(T originalState) {}

    public void updateSnapshots(TransactionContext context) {
        Transaction tx = (Transaction) context;
        tx.check();
        int d = tx.depth();
        while (snapshots.size() <= d) snapshots.add(null);
        if (snapshots.get(d) == null) {
            snapshots.set(d, createSnapshot());
            tx.journals.add(this);
        }
    }

    final void close(Transaction tx, Transaction parent, boolean commit) {
        int d = tx.depth();
        T snapshot = snapshots.set(d, null);
        if (!commit) {
            revertToSnapshot(snapshot);
        } else if (parent != null) {
            if (snapshots.get(d - 1) == null) {
                snapshots.set(d - 1, snapshot);
                parent.journals.add(this);
            }
        } else {
            rootOriginal = snapshot;
            rootPending = true;
        }
    }

    final void rootCommitted() {
        if (!rootPending) return;
        T original = rootOriginal;
        rootPending = false;
        rootOriginal = null;
        onRootCommit(original);
    }
}
