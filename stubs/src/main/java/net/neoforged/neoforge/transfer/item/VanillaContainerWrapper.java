// Stand-in for NeoForge 21.11 (the loader), written from the mod's calls.
package net.neoforged.neoforge.transfer.item;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.Container;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/**
 * A handler over a Container's slots (for a WorldlyContainer seen from a side: the slots of that
 * face, with its place/take checks). Insertion asks canPlaceItem and the container's stack limit;
 * slot writes go through setItem and are undone on abort; setChanged runs on root commit. One
 * wrapper per container (and side) is kept while it is in use.
 */
public class VanillaContainerWrapper implements ResourceHandler<ItemResource> {
    private static final Map<Container, Map<Object, WeakReference<VanillaContainerWrapper>>> WRAPPERS = new WeakHashMap<>();
    private static final Object UNSIDED = new Object();
    private final Container container;
    private final Direction side;
    private SlotJournal[] journals = new SlotJournal[0];

    protected VanillaContainerWrapper(Container container, Direction side) {
        this.container = container;
        this.side = side;
    }

    public static ResourceHandler<ItemResource> of(Container container) { return wrap(container, null); }

    private static synchronized VanillaContainerWrapper wrap(Container container, Direction side) {
        Map<Object, WeakReference<VanillaContainerWrapper>> bySide = WRAPPERS.computeIfAbsent(container, k -> new java.util.HashMap<>());
        Object key = side == null ? UNSIDED : side;
        WeakReference<VanillaContainerWrapper> ref = bySide.get(key);
        VanillaContainerWrapper wrapper = ref == null ? null : ref.get();
        if (wrapper == null) {
            wrapper = new VanillaContainerWrapper(container, side);
            bySide.put(key, new WeakReference<>(wrapper));
        }
        return wrapper;
    }

    /**
     * The item handler NeoForge gives the game's own container blocks (chests as a whole double
     * chest, sided containers per face); null for other block entities.
     */
    public static ResourceHandler<ItemResource> forVanillaBlock(Level level, BlockPos pos, BlockState state, BlockEntity blockEntity, Direction side) {
        Identifier type = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(blockEntity.getType());
        if (type == null || !type.getNamespace().equals("minecraft")) return null;
        if (state.getBlock() instanceof ChestBlock chest) {
            Container whole = ChestBlock.getContainer(chest, state, level, pos, true);
            return whole == null ? null : wrap(whole, null);
        }
        if (blockEntity instanceof WorldlyContainer worldly && side != null) return wrap(worldly, side);
        return blockEntity instanceof Container container ? wrap(container, null) : null;
    }

    public Container getContainer() { return container; }

    private int[] faceSlots() { return ((WorldlyContainer) container).getSlotsForFace(side); }

    private int slot(int index) {
        if (side == null) return index;
        int[] slots = faceSlots();
        return index >= 0 && index < slots.length ? slots[index] : -1;
    }

    @Override public int size() { return side == null ? container.getContainerSize() : faceSlots().length; }

    @Override public ItemResource getResource(int index) { return ItemResource.of(container.getItem(slot(index))); }

    @Override public long getAmountAsLong(int index) { return container.getItem(slot(index)).getCount(); }

    @Override public long getCapacityAsLong(int index, ItemResource resource) {
        return resource.isEmpty() ? container.getMaxStackSize() : container.getMaxStackSize(resource.toStack());
    }

    @Override public boolean isValid(int index, ItemResource resource) {
        int slot = slot(index);
        return !resource.isEmpty() && slot >= 0 && container.canPlaceItem(slot, resource.toStack())
                && (side == null || ((WorldlyContainer) container).canPlaceItemThroughFace(slot, resource.toStack(), side));
    }

    @Override public int insert(int index, ItemResource resource, int amount, TransactionContext transaction) {
        int slot = slot(index);
        if (resource.isEmpty() || amount <= 0 || slot < 0 || slot >= container.getContainerSize()) return 0;
        ItemStack held = container.getItem(slot);
        if (!held.isEmpty() && !resource.matches(held)) return 0;
        ItemStack offered = resource.toStack(amount);
        if (!container.canPlaceItem(slot, offered)) return 0;
        if (side != null && !((WorldlyContainer) container).canPlaceItemThroughFace(slot, offered, side)) return 0;
        int limit = container.getMaxStackSize(resource.toStack());
        int moved = Math.max(0, Math.min(amount, limit - held.getCount()));
        if (moved > 0) write(slot, resource.toStack(held.getCount() + moved), transaction);
        return moved;
    }

    @Override public int extract(int index, ItemResource resource, int amount, TransactionContext transaction) {
        int slot = slot(index);
        if (resource.isEmpty() || amount <= 0 || slot < 0 || slot >= container.getContainerSize()) return 0;
        ItemStack held = container.getItem(slot);
        if (held.isEmpty() || !resource.matches(held)) return 0;
        if (side != null && !((WorldlyContainer) container).canTakeItemThroughFace(slot, held, side)) return 0;
        int moved = Math.min(amount, held.getCount());
        write(slot, held.getCount() == moved ? ItemStack.EMPTY : held.copyWithCount(held.getCount() - moved), transaction);
        return moved;
    }

    private void write(int slot, ItemStack stack, TransactionContext transaction) {
        if (slot >= journals.length) journals = Arrays.copyOf(journals, Math.max(slot + 1, container.getContainerSize()));
        if (journals[slot] == null) journals[slot] = new SlotJournal(slot);
        journals[slot].updateSnapshots(transaction);
        container.setItem(slot, stack);
    }

    private final class SlotJournal extends SnapshotJournal<ItemStack> {
        private final int slot;

        SlotJournal(int slot) { this.slot = slot; }

        @Override protected ItemStack createSnapshot() { return container.getItem(slot).copy(); }

        @Override protected void revertToSnapshot(ItemStack snapshot) { container.setItem(slot, snapshot); }

        @Override protected void onRootCommit(ItemStack original) { container.setChanged(); }
    }
}
