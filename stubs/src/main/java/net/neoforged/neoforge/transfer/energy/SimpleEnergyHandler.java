// Stand-in for NeoForge 21.11 (the loader), written from the mod's calls.
package net.neoforged.neoforge.transfer.energy;

import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/** An energy buffer; insert/extract respect capacity and limits, set does not clamp. */
public class SimpleEnergyHandler implements EnergyHandler {
    protected int capacity, maxInsert, maxExtract;
    protected int energy;
    private final SnapshotJournal<Integer> journal = new SnapshotJournal<>() {
        @Override protected Integer createSnapshot() { return energy; }
        @Override protected void revertToSnapshot(Integer snapshot) { energy = snapshot; }
        @Override protected void onRootCommit(Integer original) {
            if (original != energy) onEnergyChanged(original);
        }
    };

    public SimpleEnergyHandler(int capacity, int maxInsert, int maxExtract) {
        this.capacity = capacity;
        this.maxInsert = maxInsert;
        this.maxExtract = maxExtract;
    }

    public SimpleEnergyHandler(int capacity) { this(capacity, capacity, capacity); }

    public void set(int amount) {
        int previous = energy;
        energy = amount;
        if (previous != amount) onEnergyChanged(previous);
    }

    protected void onEnergyChanged(int previousAmount) {}

    @Override public long getAmountAsLong() { return energy; }

    @Override public long getCapacityAsLong() { return capacity; }

    @Override public int insert(int amount, TransactionContext transaction) {
        int moved = (int) Math.max(0, Math.min(Math.min(amount, maxInsert), (long) capacity - energy));
        if (moved > 0) {
            journal.updateSnapshots(transaction);
            energy += moved;
        }
        return moved;
    }

    @Override public int extract(int amount, TransactionContext transaction) {
        int moved = Math.max(0, Math.min(Math.min(amount, maxExtract), energy));
        if (moved > 0) {
            journal.updateSnapshots(transaction);
            energy -= moved;
        }
        return moved;
    }
}
