/*
 * Holds one storage channel's contents: a 54-slot item container and a single fluid tank, both
 * calling the supplied dirty callback when they change. Automation reaches the items through a
 * resource-handler view over the same container, so writes from either side land in one place.
 * snapshot and restore convert the live contents to and from an immutable Snapshot, whose codec
 * lets callers persist the data.
 */
package dev.valdavik;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.fluid.FluidStacksResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.VanillaContainerWrapper;

public final class StorageContents {
    /**
     * Slot count used both to size the container and to bound the snapshot and restore loops.
     */
    public static final int SLOTS = 54;
    public static final int CAPACITY = 32_000;

    /**
     * Persisted form of one channel; items is a positional list where slot i maps to index i, and
     * empty stacks are kept so positions survive encoding.
     */
    public record Snapshot(List<ItemStack> items, FluidStack fluid) {
        public static final Codec<Snapshot> CODEC = RecordCodecBuilder.create(i -> i.group(
                ItemStack.OPTIONAL_CODEC.listOf().fieldOf("items").forGetter(Snapshot::items),
                FluidStack.OPTIONAL_CODEC.fieldOf("fluid").forGetter(Snapshot::fluid)).apply(i, Snapshot::new));
    }

    public final SimpleContainer items;
    public final ResourceHandler<ItemResource> itemHandler;
    public final FluidStacksResourceHandler fluids;

    public StorageContents(Runnable dirty) {
        // Overriding setChanged routes every container mutation, including setItem, through the
        // dirty callback so the owner knows to save.
        items = new SimpleContainer(SLOTS) { @Override public void setChanged() { super.setChanged(); dirty.run(); } };
        itemHandler = VanillaContainerWrapper.of(items);
        fluids = new FluidStacksResourceHandler(1, CAPACITY) {
            // The tank's capacity is read from ModConfig on each query, so the CAPACITY passed to
            // the constructor is not what limits inserts.
            @Override protected int getCapacity(int index, FluidResource resource) {
                return ModConfig.storageTankCapacity();
            }
            @Override protected void onContentsChanged(int index, FluidStack previous) { dirty.run(); }
        };
    }

    /**
     * Items are copied so later edits to the live container cannot alter the snapshot.
     */
    public Snapshot snapshot() {
        return new Snapshot(IntStream.range(0, SLOTS).mapToObj(i -> items.getItem(i).copy()).toList(),
                fluids.getResource(0).toStack((int) fluids.getAmountAsLong(0)));
    }

    public void restore(Snapshot snapshot) {
        for (int i = 0; i < SLOTS; i++) {
            // A shorter saved list leaves the remaining slots empty; entries past SLOTS are
            // ignored.
            items.setItem(i, i < snapshot.items().size() ? snapshot.items().get(i).copy() : ItemStack.EMPTY);
        }
        // The amount is written directly with set rather than inserted, and a negative saved
        // amount is clamped to zero.
        fluids.set(0, FluidResource.of(snapshot.fluid()), Math.max(0, snapshot.fluid().getAmount()));
    }
}
