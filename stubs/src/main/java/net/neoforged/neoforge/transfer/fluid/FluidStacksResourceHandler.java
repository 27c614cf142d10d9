// Stand-in for NeoForge 21.11 (the loader), written from the mod's calls.
package net.neoforged.neoforge.transfer.fluid;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/** Fluid tanks held as FluidStacks, one per index, each with a capacity. */
public class FluidStacksResourceHandler implements ResourceHandler<FluidResource> {
    protected final FluidStack[] stacks;
    protected final int capacity;
    private final TankJournal[] journals;

    public FluidStacksResourceHandler(int size, int capacity) {
        this.stacks = new FluidStack[size];
        Arrays.fill(stacks, FluidStack.EMPTY);
        this.capacity = capacity;
        this.journals = new TankJournal[size];
    }

    protected int getCapacity(int index, FluidResource resource) { return capacity; }

    protected void onContentsChanged(int index, FluidStack previousContents) {}

    /** Replaces the contents directly, without a transaction and without clamping. */
    public void set(int index, FluidResource resource, int amount) {
        FluidStack previous = stacks[index];
        stacks[index] = resource.toStack(amount);
        onContentsChanged(index, previous);
    }

    @Override public int size() { return stacks.length; }

    @Override public FluidResource getResource(int index) { return FluidResource.of(stacks[index]); }

    @Override public long getAmountAsLong(int index) { return stacks[index].getAmount(); }

    @Override public long getCapacityAsLong(int index, FluidResource resource) { return getCapacity(index, resource); }

    @Override public boolean isValid(int index, FluidResource resource) { return true; }

    @Override public int insert(int index, FluidResource resource, int amount, TransactionContext transaction) {
        if (resource.isEmpty() || amount <= 0 || !isValid(index, resource)) return 0;
        FluidStack held = stacks[index];
        if (!held.isEmpty() && !held.is(resource.getFluid())) return 0;
        int moved = (int) Math.max(0, Math.min(amount, (long) getCapacity(index, resource) - held.getAmount()));
        if (moved > 0) {
            journal(index).updateSnapshots(transaction);
            stacks[index] = resource.toStack(held.getAmount() + moved);
        }
        return moved;
    }

    @Override public int extract(int index, FluidResource resource, int amount, TransactionContext transaction) {
        FluidStack held = stacks[index];
        if (resource.isEmpty() || amount <= 0 || held.isEmpty() || !held.is(resource.getFluid())) return 0;
        int moved = Math.min(amount, held.getAmount());
        journal(index).updateSnapshots(transaction);
        stacks[index] = held.copyWithAmount(held.getAmount() - moved);
        return moved;
    }

    public void serialize(ValueOutput output) {
        output.store("fluids", FluidStack.OPTIONAL_CODEC.listOf(), List.of(stacks));
    }

    public void deserialize(ValueInput input) {
        List<FluidStack> saved = input.read("fluids", FluidStack.OPTIONAL_CODEC.listOf()).orElse(List.of());
        for (int i = 0; i < stacks.length; i++) stacks[i] = i < saved.size() ? saved.get(i).copy() : FluidStack.EMPTY;
    }

    private TankJournal journal(int index) {
        if (journals[index] == null) journals[index] = new TankJournal(index);
        return journals[index];
    }

    private final class TankJournal extends SnapshotJournal<FluidStack> {
        private final int index;

        TankJournal(int index) { this.index = index; }

        @Override protected FluidStack createSnapshot() { return stacks[index]; }

        @Override protected void revertToSnapshot(FluidStack snapshot) { stacks[index] = snapshot; }

        @Override protected void onRootCommit(FluidStack original) { onContentsChanged(index, original); }
    }
}
