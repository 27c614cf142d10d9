/*
 * Runs a machine that walks a shape card's grid one cell at a time and either places building
 * blocks taken from adjacent item inventories or breaks blocks and pushes their drops into those
 * inventories. tick() is the driver: it resolves the next target through gridIndex and target,
 * checks chunks, occupancy, inventories, materials and energy, counts progress, and then calls
 * build or reclaim, which act through a fake player inside a transaction and deduct energy only
 * after a commit. The cursor, progress, pending drops and incremental inventory scan positions
 * persist between ticks, so long scans spread over many ticks under per-tick budgets from
 * ModConfig. Changing the card, mode, facing or shape stops the machine and resets that state.
 * Slot 0 holds the card, slots 1 to 6 hold upgrades, and the sided-container methods expose no
 * slots to any face.
 */
package dev.valdavik;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.DropExperienceBlock;
import net.minecraft.world.level.block.HalfTransparentBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.BlockCapabilityCache;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.energy.SimpleEnergyHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

public final class BuilderBlockEntity extends BlockEntity implements WorldlyContainer, MenuProvider {
    /**
     * Container layout: slot 0 is the shape card and UPGRADE_SLOTS slots starting at UPGRADE_START
     * hold upgrades, so SLOTS is 1 + 6.
     */
    public static final int SLOTS = 7;
    public static final int UPGRADE_START = 1;
    public static final int UPGRADE_SLOTS = 6;
    /**
     * Work modes: BUILD fills empty cells and RECLAIM removes blocks; setMode and loading clamp
     * any other value into this range.
     */
    public static final int BUILD = 0;
    public static final int RECLAIM = 1;
    /**
     * Status codes shown to the player; loading clamps a stored status into STOPPED..NO_INVENTORY,
     * so a new code must stay inside that range or the clamp bound must move.
     */
    public static final int STOPPED = 0;
    public static final int RUNNING = 1;
    public static final int NO_POWER = 2;
    public static final int OUTPUT_FULL = 3;
    public static final int UNLOADED = 4;
    public static final int NO_MATERIALS = 5;
    public static final int PROTECTED = 6;
    public static final int COMPLETE = 7;
    public static final int NO_CARD = 8;
    public static final int NO_INVENTORY = 9;

    private static final int[] NO_SLOTS = new int[0];
    /**
     * Upper bound on how many remembered output slots survive between ticks, which keeps the retry
     * list from growing with large inventories.
     */
    private static final int MAX_OUTPUT_PLAN_SLOTS = 256;

    private final NonNullList<ItemStack> items = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
    private int mode;
    /**
     * Index of the next cell in work order; it runs from 0 to the shape volume, and reaching the
     * volume means the job is complete.
     */
    private int cursor;
    /**
     * Ticks of work accumulated toward the next operation; an operation fires once it reaches
     * operationTicks() and then subtracts that amount.
     */
    private int progress;
    private int status;
    /**
     * Per-tick counters reset at the start of every tick(); they enforce newChunksPerTick and
     * inventoryScanSlotsPerTick across all steps of one tick.
     */
    private int lastChunkRequests;
    private int lastInventoryInspections;
    /**
     * Operation length that progress was last measured against; -1 means not yet known, so the
     * first syncTiming records a value without rescaling.
     */
    private int workOperationTicks = -1;
    private boolean enabled;
    /**
     * Snapshot of the card settings and facing taken when work starts or resets; tick() stops the
     * job if the live values drift from these.
     */
    private ShapeCardData workSettings;
    /**
     * Shape received from the server's update tag, used only on the client so previews do not
     * depend on the card stack.
     */
    private ShapeCardData clientSettings;
    private Direction workFacing;
    /**
     * The reclaim target whose drops were computed: the cursor, its block state and the drop list;
     * pendingCursor -1 means nothing is prepared.
     */
    private int pendingCursor = -1;
    private BlockState pendingState;
    private List<ItemStack> pendingDrops = List.of();
    /**
     * Output slots that accepted items recently, retried first on the next insertDrops before any
     * fresh scanning.
     */
    private final List<SlotRef> outputCandidates = new ArrayList<>();
    /**
     * One capability cache per side, created lazily; their invalidation listener wipes the
     * inventory plans so stale slot references are not reused.
     */
    private final EnumMap<Direction, BlockCapabilityCache<ResourceHandler<ItemResource>, Direction>> inventoryCaches = new EnumMap<>(Direction.class);
    private List<Neighbor> materialNeighbors = List.of();
    private List<Neighbor> outputNeighbors = List.of();
    /**
     * Incremental state of the material search: next flat slot index to inspect, number of
     * eligible slots seen so far, the current pick, and whether the full pass has finished.
     */
    private long materialScanCursor;
    private long materialEligible;
    private long outputScanCursor;
    private Material materialChoice;
    private boolean materialReady;
    /**
     * true while insertDrops is in its first phase, merging drops only into matching stacks; false
     * during the second phase, which may fill any slot.
     */
    private boolean outputMerging = true;

    /**
     * Energy store whose capacity and insert limit come from config on each query and insert, so a
     * config change takes effect without rebuilding the handler.
     */
    public final SimpleEnergyHandler energy = new SimpleEnergyHandler(0, 0, 0) {
        @Override public long getCapacityAsLong() { return cfg("energyCapacity"); }
        // Capacity and maxInsert are refreshed before delegating, so the base class checks against
        // the current configured capacity.
        @Override public int insert(int amount, TransactionContext tx) {
            capacity = cfg("energyCapacity");
            maxInsert = capacity;
            return super.insert(amount, tx);
        }
        @Override protected void onEnergyChanged(int previous) { BuilderBlockEntity.this.setChanged(); }
    };

    public BuilderBlockEntity(BlockPos pos, BlockState state) {
        super(ValdaVik.BUILDER_ENTITY.get(), pos, state);
    }

    private static int cfg(String key) { return ModConfig.value("builder." + key); }
    public ItemStack card() { return items.get(0); }
    /**
     * Client side prefers the synced clientSettings; the server, or a client that has not yet
     * received an update, reads the card in slot 0.
     */
    public ShapeCardData settings() {
        return level != null && level.isClientSide() && clientSettings != null ? clientSettings : ShapeCardData.read(card());
    }
    public Direction facing() { return getBlockState().getValue(BuilderBlock.FACING); }
    public int mode() { return mode; }
    public int cursor() { return cursor; }
    public int progress() { return progress; }
    public int status() { return status; }
    public int upgradeCount(int family) { return MachineUpgradeInventory.count(this, UPGRADE_START, UPGRADE_SLOTS, "builder", family); }
    public int upgradeTier(int family) { return MachineUpgradeInventory.tier(this, UPGRADE_START, UPGRADE_SLOTS, family); }
    public int upgradeSlotLimit(int index, ItemStack stack) {
        return MachineUpgradeInventory.limit(this, UPGRADE_START, UPGRADE_SLOTS, "builder", index, stack);
    }
    /** Ticks per operation, adjusted by the installed upgrades. */
    public int operationTicks() {
        return MachineUpgradeInventory.recipeTicks(this, UPGRADE_START, UPGRADE_SLOTS, "builder", cfg("operationTicks"));
    }
    public int energyCost() { return MachineUpgradeInventory.energyCost(this, UPGRADE_START, UPGRADE_SLOTS, "builder", cfg("energyCost")); }

    /**
     * Compares the current upgrade-adjusted length with the recorded one and, if both are known
     * and differ, asks MachineUpgradeInventory to rescale progress to the new length. Returns
     * whether a rescale happened so callers can mark the entity changed. Because setChanged calls
     * this too, every inventory change re-measures timing.
     */
    private boolean syncTiming() {
        int next = operationTicks();
        boolean changed = workOperationTicks > 0 && workOperationTicks != next;
        if (changed) progress = MachineUpgradeInventory.rescaleProgress(progress, workOperationTicks, next);
        workOperationTicks = next;
        return changed;
    }
    public int lastChunkRequests() { return lastChunkRequests; }
    public int lastInventoryInspections() { return lastInventoryInspections; }
    public boolean running() { return enabled; }

    /**
     * Starting without a shape card fails with NO_CARD and leaves the machine disabled. A start or
     * stop also re-snapshots settings and facing, which tick() later compares against.
     */
    public void setRunning(boolean next) {
        if (next && !card().is(ValdaVik.SHAPE_CARD.get())) {
            enabled = false;
            state(NO_CARD);
            return;
        }
        // A finished job, or a cursor already past the volume, restarts from cell 0 instead of
        // completing immediately again.
        if (next && (status == COMPLETE || cursor >= settings().volume())) resetWork();
        enabled = next;
        workSettings = settings();
        workFacing = facing();
        state(next ? RUNNING : STOPPED);
        setChanged();
    }

    public void setMode(int next) {
        // Out-of-range values clamp to BUILD or RECLAIM; switching mode discards all progress
        // because the work order and meaning of each cell change.
        next = Math.clamp(next, BUILD, RECLAIM);
        if (mode == next) return;
        mode = next;
        stopAndReset();
        sendPreview();
    }

    /**
     * Ignored while running or without a card; otherwise the new settings are written onto the
     * card, the job resets, and clients get an update so previews redraw.
     */
    public void applySettings(ShapeCardData next) {
        if (enabled || !card().is(ValdaVik.SHAPE_CARD.get())) return;
        next.write(card());
        stopAndReset();
        sendPreview();
    }

    /**
     * Neighbor pairs a side with its item handler and the slot count seen when listed; SlotRef
     * addresses one slot by side and index; Material is a chosen source slot with its item.
     */
    private record Neighbor(Direction side, ResourceHandler<ItemResource> handler, int size) {}
    private record SlotRef(Direction side, int index) {}
    private record Material(SlotRef slot, ItemResource resource) {}

    private void state(int next) {
        if (status != next) {
            status = next;
            setChanged();
        }
    }

    /**
     * Reset helpers are layered: clearMaterial forgets the material search, clearInventoryPlans
     * adds the output plan, clearPending adds the reclaim target, resetWork adds cursor and
     * progress.
     */
    private void clearMaterial() {
        materialNeighbors = List.of();
        materialEligible = 0L;
        materialScanCursor = 0L;
        materialChoice = null;
        materialReady = false;
    }

    private void clearInventoryPlans() {
        outputCandidates.clear();
        outputNeighbors = List.of();
        outputScanCursor = 0L;
        outputMerging = true;
        clearMaterial();
    }

    private void clearPending() {
        pendingCursor = -1;
        pendingState = null;
        pendingDrops = List.of();
        clearInventoryPlans();
    }

    /**
     * Moves the job back to cell 0 with no progress and no cached plans.
     */
    private void resetWork() {
        progress = 0;
        cursor = 0;
        clearPending();
    }

    /**
     * Full stop used whenever the card, mode, facing or shape changes: disables work, resets the
     * job and re-snapshots settings and facing so the next start compares against the new values.
     */
    private void stopAndReset() {
        enabled = false;
        resetWork();
        workSettings = settings();
        workFacing = facing();
        state(STOPPED);
        setChanged();
    }

    /**
     * Server-only block update; it makes the client fetch getUpdateTag and refresh clientSettings
     * and mode.
     */
    private void sendPreview() {
        if (level != null && !level.isClientSide()) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    /**
     * Moves past one cell and drops any per-cell state; passing the last cell disables the machine
     * with COMPLETE and zero progress.
     */
    private void advance() {
        cursor++;
        clearPending();
        if (cursor >= settings().volume()) {
            enabled = false;
            progress = 0;
            state(COMPLETE);
        }
        setChanged();
    }

    /**
     * BUILD keeps the cursor as the grid index. RECLAIM keeps the position within a layer but
     * reverses the layers, working from the top down. Example: width 3, length 3, height 2 gives
     * plane 9; cursor 0 maps to (2 - 1 - 0) * 9 + 0 = 9, the first top-layer cell, and cursor 10
     * maps to (2 - 1 - 1) * 9 + 1 = 1.
     */
    public int gridIndex(int workCursor) {
        ShapeCardData shape = settings();
        int plane = shape.width() * shape.length();
        return mode == RECLAIM ? (shape.height() - 1 - workCursor / plane) * plane + workCursor % plane : workCursor;
    }

    public BlockPos target(int workCursor) {
        return settings().target(worldPosition, facing(), gridIndex(workCursor));
    }

    /**
     * Lists adjacent item handlers with at least one slot, in Direction order, skipping sides
     * disallowed by config and sides in unloaded chunks; the list is rebuilt every tick and
     * compared by value against cached plans.
     */
    private List<Neighbor> neighbors(ServerLevel server) {
        ArrayList<Neighbor> result = new ArrayList<>(Direction.values().length);
        // Caches are bound to one level; if the entity now sits in another, they and all
        // slot-based plans are dropped before rebuilding.
        if (!inventoryCaches.isEmpty() && inventoryCaches.values().iterator().next().level() != server) {
            inventoryCaches.clear();
            clearInventoryPlans();
        }
        for (Direction side : Direction.values()) {
            if (!ModConfig.allowedSide("builder.inventoryAccess", side)) continue;
            BlockPos pos = worldPosition.relative(side);
            if (!server.hasChunkAt(pos)) continue;
            // The cache queries the neighbor from the face pointing back at this machine, stays
            // valid only while this entity is live and in the same level, and clears inventory
            // plans on invalidation.
            BlockCapabilityCache<ResourceHandler<ItemResource>, Direction> cache = inventoryCaches.computeIfAbsent(side, key -> BlockCapabilityCache.create(
                    Capabilities.Item.BLOCK, server, pos, key.getOpposite(), () -> !isRemoved() && level == server, this::clearInventoryPlans));
            ResourceHandler<ItemResource> handler = cache.getCapability();
            if (handler != null && handler.size() > 0) result.add(new Neighbor(side, handler, handler.size()));
        }
        return result;
    }

    /**
     * Resolves a slot reference to its handler only when that side is still present and the index
     * is within the handler's current size; otherwise null, which callers treat as a stale plan.
     */
    private static ResourceHandler<ItemResource> handler(List<Neighbor> neighbors, SlotRef slot) {
        for (Neighbor neighbor : neighbors) {
            if (neighbor.side() == slot.side() && slot.index() >= 0 && slot.index() < neighbor.handler().size())
                return neighbor.handler();
        }
        return null;
    }

    /**
     * Total slot count across all neighbors; used as the end bound for the flat scan cursors.
     */
    private static long slots(List<Neighbor> neighbors) {
        long total = 0L;
        for (Neighbor n : neighbors) total += n.size();
        return total;
    }

    /**
     * Maps a flat index across the neighbors in list order. Example: sizes 9 then 27, index 12
     * skips the first 9 and returns slot 3 of the second neighbor. An index past the total returns
     * null.
     */
    private static SlotRef slotAt(List<Neighbor> neighbors, long index) {
        for (Neighbor n : neighbors) {
            if (index < n.size()) return new SlotRef(n.side(), (int) index);
            index -= n.size();
        }
        return null;
    }

    /**
     * Reservoir-sampling step: the n-th eligible slot replaces the current pick with probability
     * 1/n, so after a full pass each eligible slot is equally likely to be chosen. Example: the
     * third eligible slot wins with chance 1/3. The first always wins.
     */
    private static boolean replaceMaterial(RandomSource random, long eligible) {
        if (eligible == 1L) return true;
        if (eligible <= Integer.MAX_VALUE) return random.nextInt((int) eligible) == 0;
        long bits;
        long value;
        do {
            // For counts beyond int range a non-negative long is drawn and draws from the
            // incomplete top range are rejected, so value is uniform in 0..eligible-1.
            bits = random.nextLong() >>> 1;
            value = bits % eligible;
        } while (bits - value + (eligible - 1L) < 0L);
        return value == 0L;
    }

    /**
     * A filler must be a plain block item of one of a few simple block classes, without stored block state,
     * block entity or fluid.
     */
    public static boolean isBuildingMaterial(ItemStack stack) {
        // Exact class comparisons exclude subclasses, so blocks that extend these types are not
        // treated as plain fillers.
        if (stack.isEmpty() || stack.getItem().getClass() != BlockItem.class) return false;
        if (stack.has(DataComponents.BLOCK_ENTITY_DATA) || stack.has(DataComponents.BLOCK_STATE)) return false;
        var block = ((BlockItem) stack.getItem()).getBlock();
        BlockState state = block.defaultBlockState();
        if (state.hasBlockEntity() || !state.getFluidState().isEmpty()) return false;
        return block.getClass() == Block.class || block.getClass() == RotatedPillarBlock.class
                || block.getClass() == SlabBlock.class || block.getClass() == StairBlock.class
                || block.getClass() == HalfTransparentBlock.class || block.getClass() == DropExperienceBlock.class;
    }

    /**
     * The remembered choice stays valid only if its slot still exists and still holds a non-zero
     * amount of the same item.
     */
    private boolean materialStillAvailable(List<Neighbor> neighbors, Material material) {
        ResourceHandler<ItemResource> source = handler(neighbors, material.slot());
        return source != null && source.getAmountAsLong(material.slot().index()) > 0L
                && material.resource().equals(source.getResource(material.slot().index()));
    }

    /**
     * Searches the neighbors for a random building material, inspecting at most
     * inventoryScanSlotsPerTick slots per tick and resuming from materialScanCursor on later
     * ticks. It returns null while a pass is unfinished, and after a pass it returns the pick or
     * null if none remains. A finished pass is reused until its pick disappears, and then the
     * search starts over.
     */
    private Material findMaterial(ServerLevel server, List<Neighbor> neighbors) {
        // Any change in the neighbor list invalidates flat indices, so the scan restarts against a
        // fresh copy.
        if (!neighbors.equals(materialNeighbors)) {
            clearMaterial();
            materialNeighbors = List.copyOf(neighbors);
        }
        // A completed pass whose pick is gone triggers a new pass from slot 0 in the same call.
        if (materialReady) {
            if (materialChoice != null && materialStillAvailable(neighbors, materialChoice)) return materialChoice;
            clearMaterial();
            materialNeighbors = List.copyOf(neighbors);
        }
        long total = slots(neighbors);
        // The inspection counter is shared with insertDrops within one tick, so both draw from one
        // per-tick budget.
        while (lastInventoryInspections < cfg("inventoryScanSlotsPerTick") && materialScanCursor < total) {
            SlotRef slot = slotAt(neighbors, materialScanCursor++);
            // A null slot or handler means the inventories changed size mid-pass; the search
            // resets and reports nothing this tick.
            if (slot == null) {
                clearMaterial();
                return null;
            }
            ResourceHandler<ItemResource> source = handler(neighbors, slot);
            if (source == null) {
                clearMaterial();
                return null;
            }
            lastInventoryInspections++;
            ItemResource resource = source.getResource(slot.index());
            if (resource.isEmpty() || source.getAmountAsLong(slot.index()) <= 0L || !isBuildingMaterial(resource.toStack())) continue;
            // The transaction closes without a commit, so the one-item extract is only a probe of
            // whether the slot will give an item and nothing is actually removed.
            try (Transaction tx = Transaction.openRoot()) {
                if (source.extract(slot.index(), resource, 1, tx) != 1) continue;
            }
            if (replaceMaterial(server.getRandom(), ++materialEligible)) materialChoice = new Material(slot, resource);
        }
        // Budget ran out before the end: report nothing yet and continue next tick from
        // materialScanCursor.
        if (materialScanCursor < total) return null;
        materialReady = true;
        if (materialChoice != null && materialStillAvailable(neighbors, materialChoice)) return materialChoice;
        clearMaterial();
        return null;
    }

    /**
     * Journal that records the block at one position when joined to a transaction and puts it back
     * if that transaction is rolled back.
     */
    private SnapshotJournal<BlockSnapshot> worldJournal(ServerLevel server, BlockPos pos) {
        return new SnapshotJournal<>() {
            @Override protected BlockSnapshot createSnapshot() {
                return BlockSnapshot.create(server.dimension(), server, pos);
            }

            @Override protected void revertToSnapshot(BlockSnapshot snapshot) {
                // The level's restoring flag is set around the restore and then put back to its
                // previous value, even if the restore throws.
                var previous = server.restoringBlockSnapshots;
                server.restoringBlockSnapshots = true;
                try {
                    snapshot.restore(18);
                } finally {
                    server.restoringBlockSnapshots = previous;
                }
            }
        };
    }

    /**
     * Places one item of the chosen material at pos as the fake player, returning true only when
     * the block was placed and the item was taken. Failures that may clear on retry report
     * NO_MATERIALS and keep running; protection, unexpected placement results or exceptions
     * disable the machine with PROTECTED. On success energy and progress are charged for one
     * operation.
     */
    private boolean build(ServerLevel server, BlockPos pos, List<Neighbor> neighbors, Material material) {
        ResourceHandler<ItemResource> source = handler(neighbors, material.slot());
        if (source == null) return false;
        FakePlayer fake = FakePlayerFactory.getMinecraft(server);
        // The fake player is shared, so its held item, position, rotation and creative flag are
        // saved here and restored in the finally block.
        ItemStack held = fake.getMainHandItem().copy();
        var oldPos = fake.position();
        var yaw = fake.getYRot();
        var pitch = fake.getXRot();
        var creative = fake.getAbilities().instabuild;
        // Refuse to place while the level is already capturing block snapshots.
        if (server.captureBlockSnapshots || !server.capturedBlockSnapshots.isEmpty()) {
            enabled = false;
            state(PROTECTED);
            return false;
        }
        // Stand the fake player on the machine facing its direction so direction-dependent
        // placement, such as stairs, follows the machine's facing.
        fake.setPos(worldPosition.getX() + 0.5, worldPosition.getY(), worldPosition.getZ() + 0.5);
        fake.setYRot(facing().toYRot());
        fake.setXRot(0);
        // With creative building turned off the placement consumes the held item, which the check
        // that the stack ended up empty relies on.
        fake.getAbilities().instabuild = false;
        ItemStack one = material.resource().toStack();
        one.setCount(1);
        fake.setItemInHand(InteractionHand.MAIN_HAND, one);
        // The extract and world snapshot share this root transaction; an early return or exception
        // closes it without commit, returning the item to its inventory and restoring the block at
        // pos.
        try (Transaction tx = Transaction.openRoot()) {
            if (!server.getBlockState(pos).isAir()
                    || source.extract(material.slot().index(), material.resource(), 1, tx) != 1) {
                state(NO_MATERIALS);
                return false;
            }
            if (!server.mayInteract(fake, pos) || !fake.mayUseItemAt(pos, Direction.UP, one)) {
                enabled = false;
                state(PROTECTED);
                return false;
            }
            var context = new UseOnContext(server, fake, InteractionHand.MAIN_HAND, one,
                    new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
            var placement = new BlockPlaceContext(context);
            // A clicked position other than pos would mean placement is redirected elsewhere, so
            // such a case is treated as unplaceable.
            if (!placement.getClickedPos().equals(pos) || !placement.canPlace()) {
                state(NO_MATERIALS);
                return false;
            }
            Block block = ((BlockItem) one.getItem()).getBlock();
            BlockState next = block.getStateForPlacement(placement);
            if (next == null || next.hasBlockEntity() || !next.getFluidState().isEmpty()
                    || !next.canSurvive(server, pos)) {
                state(NO_MATERIALS);
                return false;
            }
            // onPlaceItemIntoWorld owns the normal place/multi-place effects, but only this block's single
            // position is eligible to be restored by an enclosing transaction.
            worldJournal(server, pos).updateSnapshots(tx);
            InteractionResult result = CommonHooks.onPlaceItemIntoWorld(context);
            BlockState placed = server.getBlockState(pos);
            // Success requires the exact block at pos, no block entity, no fluid, and the held
            // stack fully consumed; anything else is treated as interference and stops the
            // machine.
            if (!result.consumesAction() || !placed.is(block) || placed.hasBlockEntity()
                    || !placed.getFluidState().isEmpty() || !one.isEmpty()) {
                enabled = false;
                state(PROTECTED);
                return false;
            }
            tx.commit();
        } catch (RuntimeException failure) {
            System.getLogger(BuilderBlockEntity.class.getName()).log(System.Logger.Level.WARNING,
                    "Builder placement failed at " + pos, failure);
            enabled = false;
            state(PROTECTED);
            return false;
        } finally {
            // Clears any snapshot capture left behind by the placement hook so it cannot leak into
            // later world changes.
            server.captureBlockSnapshots = false;
            server.capturedBlockSnapshots.clear();
            fake.setItemInHand(InteractionHand.MAIN_HAND, held);
            fake.setPos(oldPos);
            fake.setYRot(yaw);
            fake.setXRot(pitch);
            fake.getAbilities().instabuild = creative;
        }
        // Energy is charged only after the commit, so failed attempts cost nothing.
        energy.set((int) energy.getAmountAsLong() - energyCost());
        // Subtracting instead of zeroing keeps any surplus progress toward the next operation.
        progress -= operationTicks();
        state(RUNNING);
        return true;
    }

    /**
     * Blocks that are air, have a block entity, hold fluid, are unbreakable (negative destroy
     * speed) or are doors, double plants or beds are never reclaimed.
     */
    private static boolean reclaimable(ServerLevel server, BlockPos pos, BlockState state) {
        return !state.isAir() && !state.hasBlockEntity() && state.getFluidState().isEmpty()
                && state.getDestroySpeed(server, pos) >= 0.0F && !(state.getBlock() instanceof DoorBlock)
                && !(state.getBlock() instanceof DoublePlantBlock) && !(state.getBlock() instanceof BedBlock);
    }

    /**
     * Computes the drops for the current cell once and keeps them while the cursor and block state
     * are unchanged, so the drop list is not recomputed on every waiting tick. A new target clears
     * the old plans first. Drops are computed as the fake player with an empty tool.
     */
    private void prepareReclaim(ServerLevel server, BlockPos pos, BlockState state) {
        if (pendingCursor == cursor && state.equals(pendingState)) return;
        clearPending();
        pendingCursor = cursor;
        pendingState = state;
        ArrayList<ItemStack> drops = new ArrayList<>();
        for (ItemStack drop : Block.getDrops(state, server, pos, null, FakePlayerFactory.getMinecraft(server), ItemStack.EMPTY)) {
            if (!drop.isEmpty()) drops.add(drop.copy());
        }
        pendingDrops = List.copyOf(drops);
        setChanged();
    }

    private static boolean complete(int[] remaining) {
        for (int count : remaining) if (count > 0) return false;
        return true;
    }

    /**
     * Tries to put each still-owed drop into one slot, lowering remaining[i] by what was accepted.
     * With existingOnly, a drop goes only into a slot already holding the same item. discovery
     * counts the slot against the inspection budget. Returns whether anything was accepted.
     */
    private boolean insertAt(List<Neighbor> neighbors, SlotRef slot, int[] remaining,
                             TransactionContext tx, boolean discovery, boolean existingOnly) {
        ResourceHandler<ItemResource> receiver = handler(neighbors, slot);
        if (receiver == null) return false;
        if (discovery) lastInventoryInspections++;
        boolean used = false;
        for (int i = 0; i < remaining.length; i++) {
            if (remaining[i] <= 0) continue;
            ItemResource resource = ItemResource.of(pendingDrops.get(i));
            if (existingOnly && (receiver.getAmountAsLong(slot.index()) <= 0L
                    || !resource.equals(receiver.getResource(slot.index())))) continue;
            int accepted = receiver.insert(slot.index(), resource, remaining[i], tx);
            remaining[i] -= accepted;
            used |= accepted > 0;
        }
        return used;
    }

    /**
     * Replaces the remembered output slots with keep in iteration order, holding at most
     * MAX_OUTPUT_PLAN_SLOTS entries.
     */
    private void rememberOutputs(Collection<SlotRef> keep) {
        outputCandidates.clear();
        int count = 0;
        var iterator = keep.iterator();
        if (keep.size() > MAX_OUTPUT_PLAN_SLOTS) iterator.next();
        while (iterator.hasNext() && count++ < MAX_OUTPUT_PLAN_SLOTS) outputCandidates.add(iterator.next());
    }

    /**
     * Tries to fit every pending drop into the neighbors within the given transaction, returning
     * true only if all fit. It runs in two phases that persist across ticks: a merge phase that
     * only tops up matching stacks, then a fill phase that may use empty or other slots.
     * Remembered slots are tried before scanning, and scanning resumes from outputScanCursor under
     * the shared per-tick inspection budget.
     */
    private boolean insertDrops(List<Neighbor> neighbors, TransactionContext tx) {
        // One counter per pending drop, in the same order as pendingDrops, which insertAt uses to
        // look up each item.
        int[] remaining = pendingDrops.stream().mapToInt(ItemStack::getCount).toArray();
        if (complete(remaining)) return true;
        int budget = cfg("inventoryScanSlotsPerTick");
        long total = slots(neighbors);
        if (total == 0L) return false;
        // Neighbors changed, so slot indices from the old list are meaningless; the plan restarts
        // in the merge phase.
        if (!neighbors.equals(outputNeighbors)) {
            outputCandidates.clear();
            outputScanCursor = 0L;
            outputMerging = true;
            outputNeighbors = List.copyOf(neighbors);
        }
        List<SlotRef> previous = List.copyOf(outputCandidates);
        LinkedHashSet<SlotRef> keep = new LinkedHashSet<>();
        HashSet<SlotRef> merged = new HashSet<>();
        // Remembered output slots are tried first, merging only into matching stacks.
        for (SlotRef slot : previous) {
            if (insertAt(neighbors, slot, remaining, tx, false, true)) {
                keep.add(slot);
                merged.add(slot);
            }
            if (complete(remaining)) return true;
        }
        // Merge scan: slots already merged into this tick still use budget but are not re-tried.
        while (outputMerging && lastInventoryInspections < budget && outputScanCursor < total) {
            SlotRef slot = slotAt(neighbors, outputScanCursor++);
            if (slot == null) break;
            if (merged.contains(slot)) {
                lastInventoryInspections++;
                continue;
            }
            if (insertAt(neighbors, slot, remaining, tx, true, true)) keep.add(slot);
            if (complete(remaining)) return true;
        }
        // A merge pass that reached the end switches to the fill phase from slot 0.
        if (outputMerging && outputScanCursor >= total) {
            outputMerging = false;
            outputScanCursor = 0L;
        }
        // Still merging with budget exhausted: remember useful slots and report that not
        // everything fit, so the caller rolls back and retries next tick.
        if (outputMerging) {
            keep.addAll(previous);
            rememberOutputs(keep);
            return false;
        }
        // Fill phase first retries remembered slots that did not just take merged items, now
        // allowing any slot contents.
        for (SlotRef slot : previous) {
            if (keep.contains(slot)) continue;
            if (insertAt(neighbors, slot, remaining, tx, false, false)) keep.add(slot);
            if (complete(remaining)) return true;
        }
        // Fill scan of fresh slots; each skipped or tried slot counts against the budget.
        while (lastInventoryInspections < budget && outputScanCursor < total) {
            SlotRef slot = slotAt(neighbors, outputScanCursor++);
            if (slot == null) break;
            if (keep.contains(slot)) {
                lastInventoryInspections++;
                continue;
            }
            if (insertAt(neighbors, slot, remaining, tx, true, false)) keep.add(slot);
            if (complete(remaining)) return true;
        }
        // A full fill pass also ends the cycle, returning to the merge phase for the next attempt.
        if (outputScanCursor >= total) {
            outputMerging = true;
            outputScanCursor = 0L;
        }
        rememberOutputs(keep);
        return false;
    }

    /**
     * Breaks the prepared block at pos and stores its pending drops, returning true only when the
     * block became air and all drops were inserted. Protection, a cancelled break event or a
     * failed block removal disable the machine with PROTECTED; full outputs give OUTPUT_FULL and
     * keep running. The fake player's held item and position are restored in the finally block.
     */
    private boolean reclaim(ServerLevel server, BlockPos pos, List<Neighbor> neighbors) {
        FakePlayer fake = FakePlayerFactory.getMinecraft(server);
        ItemStack held = fake.getMainHandItem().copy();
        var oldPos = fake.position();
        fake.setPos(worldPosition.getX() + 0.5, worldPosition.getY(), worldPosition.getZ() + 0.5);
        fake.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        try {
            // The break event is fired with the prepared state so other handlers can cancel the
            // removal before anything changes.
            if (!server.mayInteract(fake, pos)
                    || CommonHooks.fireBlockBreak(server, GameType.SURVIVAL, fake, pos, pendingState).isCanceled()) {
                enabled = false;
                state(PROTECTED);
                return false;
            }
            // A block that changed since prepareReclaim fails quietly; tick() will prepare the new
            // state on its next step.
            if (!server.getBlockState(pos).equals(pendingState) || !reclaimable(server, pos, pendingState)) return false;
            try (Transaction tx = Transaction.openRoot()) {
                // Drops are inserted before the block is removed, and both are in one transaction,
                // so a failure at either point undoes the other.
                if (!insertDrops(neighbors, tx)) {
                    state(OUTPUT_FULL);
                    return false;
                }
                worldJournal(server, pos).updateSnapshots(tx);
                if (!server.setBlock(pos, Blocks.AIR.defaultBlockState(),
                        Block.UPDATE_ALL) || !server.getBlockState(pos).isAir()) {
                    enabled = false;
                    state(PROTECTED);
                    return false;
                }
                tx.commit();
            }
        } finally {
            fake.setItemInHand(InteractionHand.MAIN_HAND, held);
            fake.setPos(oldPos);
        }
        // As in build, charging happens only after the commit and surplus progress is kept.
        energy.set((int) energy.getAmountAsLong() - energyCost());
        progress -= operationTicks();
        state(RUNNING);
        return true;
    }

    /**
     * Server-only driver. It checks the card and the work snapshot, then walks up to
     * scanStepsPerTick cells: empty, out-of-range and already-occupied cells are skipped at no
     * cost, while a workable cell waits for inventories, materials, energy and progress before an
     * operation runs. Loading a chunk, missing inputs, or progress still below operationTicks()
     * end the tick, and after maximumOperationsPerTick operations the tick also ends.
     */
    public void tick() {
        if (!(level instanceof ServerLevel server)) return;
        // Timing is synced and budgets reset even while stopped, so upgrade changes rescale
        // progress whenever they happen.
        if (syncTiming()) setChanged();
        lastInventoryInspections = 0;
        lastChunkRequests = 0;
        if (!enabled) return;
        if (!card().is(ValdaVik.SHAPE_CARD.get())) {
            enabled = false;
            state(NO_CARD);
            return;
        }
        ShapeCardData shape = settings();
        // Any edit of the card's shape or turn of the machine since the snapshot invalidates the
        // cursor, so the job resets and clients get a fresh preview.
        if (!shape.equals(workSettings) || facing() != workFacing) {
            stopAndReset();
            sendPreview();
            return;
        }
        List<Neighbor> neighbors = neighbors(server);
        boolean credited = false;
        int operations = 0;
        for (int step = 0; step < cfg("scanStepsPerTick"); step++) {
            if (cursor >= shape.volume()) {
                enabled = false;
                state(COMPLETE);
                progress = 0;
                clearPending();
                setChanged();
                return;
            }
            int grid = gridIndex(cursor);
            // Cells outside the shape, such as the inside of a hollow shape, are skipped without
            // spending progress.
            if (!shape.hasCell(grid)) {
                advance();
                continue;
            }
            BlockPos pos = shape.target(worldPosition, facing(), grid);
            // Skip the machine's own position and positions outside the build height.
            if (pos.equals(worldPosition) || pos.getY() < server.getMinY() || pos.getY() > server.getMaxY()) {
                advance();
                continue;
            }
            // Chunk coordinates use floor division so negative block coordinates map correctly;
            // for example x = -1 is chunk -1, not 0.
            int cx = Math.floorDiv(pos.getX(), 16);
            int cz = Math.floorDiv(pos.getZ(), 16);
            if (server.getChunkSource().getChunkNow(cx, cz) == null) {
                // An unloaded target either waits with UNLOADED or, when config allows and the
                // per-tick limit is not used up, is loaded synchronously.
                if (!ModConfig.flag("builder.loadTargetChunks") || lastChunkRequests >= cfg("newChunksPerTick")) {
                    state(UNLOADED);
                    return;
                }
                server.getChunk(cx, cz);
                lastChunkRequests++;
            }
            BlockState state = server.getBlockState(pos);
            // In BUILD a cell counts as done if it has any block or fluid; in RECLAIM, if nothing
            // reclaimable is there.
            boolean occupied = mode == BUILD ? (!state.isAir() || !state.getFluidState().isEmpty())
                    : !reclaimable(server, pos, state);
            if (occupied) {
                advance();
                continue;
            }
            if (neighbors.isEmpty()) {
                state(NO_INVENTORY);
                return;
            }
            Material material = null;
            if (mode == BUILD) {
                material = findMaterial(server, neighbors);
                if (material == null) {
                    state(NO_MATERIALS);
                    return;
                }
            } else {
                prepareReclaim(server, pos, state);
            }
            if (energy.getAmountAsLong() < energyCost()) {
                state(NO_POWER);
                return;
            }
            if (!credited && progress < operationTicks()) {
                // At most one progress tick is credited per block tick, even if several cursors
                // are resolved within it.
                ++progress;
                credited = true;
                setChanged();
            }
            // Not enough progress yet: stay RUNNING and wait; the cursor is unchanged so the same
            // cell is retried next tick.
            if (progress < operationTicks()) {
                state(RUNNING);
                return;
            }
            boolean success = mode == BUILD ? build(server, pos, neighbors, material) : reclaim(server, pos, neighbors);
            if (!success) {
                // A failed build forgets the chosen material so the next attempt searches again
                // instead of reusing a slot that failed.
                if (mode == BUILD) clearMaterial();
                return;
            }
            advance();
            // The step loop continues after a success only while fewer than
            // maximumOperationsPerTick operations have run this tick.
            if (++operations >= cfg("maximumOperationsPerTick")) return;
        }
        setChanged();
    }

    /** Restores the stored energy carried from a broken block and leaves the machine stopped. */
    public void restorePortable(CompoundTag tag) {
        // Negative stored values are raised to 0; the reset keeps a placed block from resuming any
        // earlier job.
        energy.set(Math.max(0, tag.getIntOr("stored_fe", 0)));
        stopAndReset();
    }

    @Override protected void saveAdditional(ValueOutput out) {
        // Syncing first makes the saved operation_ticks match the length progress is measured
        // against.
        syncTiming();
        super.saveAdditional(out);
        ContainerHelper.saveAllItems(out, items);
        out.putInt("stored_fe", (int) energy.getAmountAsLong());
        out.putInt("mode", mode);
        out.putInt("cursor", cursor);
        out.putInt("progress", progress);
        out.putInt("operation_ticks", workOperationTicks);
        out.putInt("status", status);
        out.putBoolean("enabled", enabled);
        // The work snapshot is saved so loading can detect a card or facing changed while
        // unloaded; with no snapshot the current values are saved instead.
        out.putInt("work_facing", (workFacing == null ? facing() : workFacing).get3DDataValue());
        out.putInt("pending_cursor", pendingCursor);
        ShapeCardData shape = workSettings == null ? settings() : workSettings;
        out.putInt("work_shape", shape.shape().ordinal());
        out.putBoolean("work_hollow", shape.hollow());
        out.putInt("work_width", shape.width());
        out.putInt("work_height", shape.height());
        out.putInt("work_length", shape.length());
        out.putInt("work_offset_x", shape.offsetX());
        out.putInt("work_offset_y", shape.offsetY());
        out.putInt("work_offset_z", shape.offsetZ());
        if (pendingState != null) out.store("pending_state", BlockState.CODEC, pendingState);
        out.store("pending_drops", ItemStack.CODEC.listOf(), pendingDrops);
    }

    @Override protected void loadAdditional(ValueInput in) {
        // On the client only the preview fields from getUpdateTag are read; the shape ordinal is
        // clamped into 0..4 before indexing the enum, and missing fields default to a 3 by 3 by 3
        // shape.
        if (level != null && level.isClientSide()) {
            mode = Math.clamp(in.getIntOr("mode", BUILD), BUILD, RECLAIM);
            clientSettings = new ShapeCardData(ShapeCardData.Shape.values()[Math.clamp(in.getIntOr("shape", 0), 0, 4)],
                    in.getBooleanOr("hollow", false), in.getIntOr("width", 3), in.getIntOr("height", 3),
                    in.getIntOr("length", 3), in.getIntOr("offset_x", 0), in.getIntOr("offset_y", 0),
                    in.getIntOr("offset_z", 0));
            return;
        }
        super.loadAdditional(in);
        items.clear();
        ContainerHelper.loadAllItems(in, items);
        energy.set(Math.max(0, in.getIntOr("stored_fe", 0)));
        // The stored operation length is at least 1, so progress clamping and later rescaling
        // always have a positive range.
        workOperationTicks = Math.max(1, in.getIntOr("operation_ticks", operationTicks()));
        mode = Math.clamp(in.getIntOr("mode", BUILD), BUILD, RECLAIM);
        // The cursor is clamped against the loaded card's volume, and progress against the stored
        // length before syncTiming rescales it to the current length.
        cursor = Math.clamp(in.getIntOr("cursor", 0), 0, settings().volume());
        progress = Math.clamp(in.getIntOr("progress", 0), 0, workOperationTicks);
        syncTiming();
        status = Math.clamp(in.getIntOr("status", STOPPED), STOPPED, NO_INVENTORY);
        enabled = in.getBooleanOr("enabled", false);
        workSettings = settings();
        workFacing = Direction.from3DDataValue(in.getIntOr("work_facing", facing().get3DDataValue()));
        pendingCursor = in.getIntOr("pending_cursor", -1);
        pendingState = in.read("pending_state", BlockState.CODEC).orElse(null);
        pendingDrops = in.read("pending_drops", ItemStack.CODEC.listOf()).orElse(List.of());
        outputCandidates.clear();
        // Pending reclaim data is kept only if it belongs to the current cursor in RECLAIM mode
        // with a known state; otherwise it is dropped and recomputed.
        if (pendingCursor != cursor || mode != RECLAIM || pendingState == null) clearPending();
        ShapeCardData shape = settings();
        // If the saved facing or any saved shape field differs from the card now in slot 0, the
        // job is stopped and reset rather than continued on a different shape.
        if (workFacing != facing() || in.getIntOr("work_shape", shape.shape().ordinal()) != shape.shape().ordinal()
                || in.getBooleanOr("work_hollow", shape.hollow()) != shape.hollow()
                || in.getIntOr("work_width", shape.width()) != shape.width()
                || in.getIntOr("work_height", shape.height()) != shape.height()
                || in.getIntOr("work_length", shape.length()) != shape.length()
                || in.getIntOr("work_offset_x", shape.offsetX()) != shape.offsetX()
                || in.getIntOr("work_offset_y", shape.offsetY()) != shape.offsetY()
                || in.getIntOr("work_offset_z", shape.offsetZ()) != shape.offsetZ()) stopAndReset();
    }

    /**
     * Sends only mode and shape fields, which are all the client needs to draw the preview;
     * loadAdditional reads these keys on the client.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
        ShapeCardData shape = settings();
        CompoundTag tag = new CompoundTag();
        tag.putInt("mode", mode);
        tag.putInt("shape", shape.shape().ordinal());
        tag.putBoolean("hollow", shape.hollow());
        tag.putInt("width", shape.width());
        tag.putInt("height", shape.height());
        tag.putInt("length", shape.length());
        tag.putInt("offset_x", shape.offsetX());
        tag.putInt("offset_y", shape.offsetY());
        tag.putInt("offset_z", shape.offsetZ());
        return tag;
    }
    @Override public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
    /**
     * Dropping the caches and slot plans prevents invalidation callbacks or stale handlers from
     * being used after removal.
     */
    @Override public void setRemoved() {
        inventoryCaches.clear();
        clearInventoryPlans();
        super.setRemoved();
    }
    @Override public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Card and upgrades are dropped into the world only on the server before the block entity
        // goes away.
        if (level != null && !level.isClientSide()) Containers.dropContents(level, pos, this);
        super.preRemoveSideEffects(pos, state);
    }

    @Override public Component getDisplayName() { return Component.translatable("block.valdavik.builder_reclaimer"); }
    @Override public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new BuilderMenu(id, inventory, this);
    }
    @Override public int getContainerSize() { return SLOTS; }
    @Override public boolean isEmpty() { for (ItemStack stack : items) if (!stack.isEmpty()) return false; return true; }
    @Override public ItemStack getItem(int index) { return items.get(index); }
    /**
     * Removing the card stops and resets the job and updates the preview; taking from an upgrade
     * slot only marks the entity changed, and setChanged resyncs timing.
     */
    @Override public ItemStack removeItem(int index, int amount) {
        syncTiming();
        ItemStack result = ContainerHelper.removeItem(items, index, amount);
        if (!result.isEmpty()) {
            if (index == 0) { stopAndReset(); sendPreview(); } else setChanged();
        }
        return result;
    }
    @Override public ItemStack removeItemNoUpdate(int index) {
        syncTiming();
        ItemStack result = ContainerHelper.takeItem(items, index);
        if (!result.isEmpty()) {
            if (index == 0) { stopAndReset(); sendPreview(); } else setChanged();
        }
        return result;
    }
    @Override public void setItem(int index, ItemStack stack) {
        // Out-of-range indices are ignored silently.
        if (index < 0 || index >= SLOTS) return;
        syncTiming();
        if (index == 0) {
            // Slot 0 accepts only a shape card or an empty stack, capped at one item, and any
            // change resets the job.
            if (!stack.isEmpty() && !stack.is(ValdaVik.SHAPE_CARD.get())) return;
            stack.limitSize(1);
            items.set(index, stack);
            stopAndReset();
            sendPreview();
            return;
        }
        // Upgrade stacks are capped at the per-slot limit; a non-empty stack with limit 0 is
        // refused, leaving the slot unchanged.
        int limit = upgradeSlotLimit(index, stack);
        if (!stack.isEmpty() && limit <= 0) return;
        stack.limitSize(limit);
        items.set(index, stack);
        setChanged();
    }
    /**
     * Every change notification resyncs timing first, so upgrade changes rescale progress before
     * the state is saved.
     */
    @Override public void setChanged() {
        syncTiming();
        super.setChanged();
    }
    @Override public boolean canPlaceItem(int index, ItemStack stack) {
        // The card can only be inserted while stopped; upgrade slots accept what upgradeSlotLimit
        // allows.
        return index == 0 ? !enabled && stack.is(ValdaVik.SHAPE_CARD.get()) : upgradeSlotLimit(index, stack) > 0;
    }
    @Override public boolean stillValid(Player player) { return Container.stillValidBlockEntity(this, player); }
    @Override public void clearContent() { items.clear(); stopAndReset(); sendPreview(); }
    /**
     * No face exposes any slot, so sided automation cannot insert or extract; only the menu and
     * direct container calls reach the items.
     */
    public int[] getSlotsForFace(Direction side) { return NO_SLOTS; }
    public boolean canPlaceItemThroughFace(int index, ItemStack stack, Direction side) { return false; }
    public boolean canTakeItemThroughFace(int index, ItemStack stack, Direction side) { return false; }
}
