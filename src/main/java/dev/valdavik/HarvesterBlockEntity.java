/*
 * Harvests mature crops and nether wart and replants them, plants seeds on empty cells and tills
 * soil, all within a square plot aligned to the harvester's chunk, paying energy for each
 * operation. On each server tick, tickWork rechecks cached crop cells and scans a bounded run of
 * cells. It then picks one harvest or planting, records it in the pending fields through prepare,
 * and runs it with operate once progress reaches operationTicks. operate makes the block changes
 * and inventory moves inside a transaction, fires break and place events through a shared fake
 * player, and restores block snapshots when it does not commit. The 34 slots hold upgrades, seeds,
 * output and a hoe; the sided handlers and the WorldlyContainer methods let automation insert only
 * seeds and extract only output, while the plot side is synced to clients through the update tag.
 */
package dev.valdavik;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.transfer.DelegatingResourceHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.energy.SimpleEnergyHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.VanillaContainerWrapper;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

public final class HarvesterBlockEntity extends BlockEntity implements WorldlyContainer, MenuProvider {
    /**
     * Slot layout is 0 to 5 upgrades, 6 to 14 seeds, 15 to 32 output and 33 the hoe; OUTPUT_END is
     * exclusive and equals HOE_SLOT, so every output loop stops just before the hoe.
     */
    public static final int SLOTS = 34, SEED_START = 6, OUTPUT_START = 15, OUTPUT_END = 33, HOE_SLOT = 33;
    /**
     * Status codes stored in status; loadAdditional clamps a loaded value into STOPPED..NEEDS_HOE,
     * so the codes must stay contiguous with NEEDS_HOE as the highest.
     */
    public static final int STOPPED = 0, RUNNING = 1, NO_POWER = 2, OUTPUT_FULL = 3, UNLOADED = 4, WAITING = 5,
            PROTECTED = 6, NO_SEEDS = 7, NEEDS_HOE = 8;
    private static final int[] INPUT_SLOTS = IntStream.range(SEED_START, OUTPUT_START).toArray();
    private static final int[] OUTPUT_SLOTS = IntStream.range(OUTPUT_START, OUTPUT_END).toArray();
    /**
     * Seed and output slots together (6 to 32), without upgrades or the hoe, for faces that allow
     * both input and output.
     */
    private static final int[] ALL_SLOTS = IntStream.range(SEED_START, HOE_SLOT).toArray();
    private static final int[] NO_SLOTS = new int[0];
    private final NonNullList<ItemStack> items = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
    /**
     * cursor is the cell being worked or last worked, scanCursor the next cell to scan in
     * row-major order, progress the speed credit that each operation spends operationTicks of, and
     * idleReadiness credit saved while idle; the three last* counters are zeroed at the start of
     * every tick.
     */
    private int cursor, scanCursor, progress, idleReadiness, status, lastChunkRequests, lastScanSteps, lastCropRechecks;
    /**
     * clientPlotSide is set only on the client from the update tag; lastSentPlotSide starts at -1
     * so the first server setChanged syncs the size without resetting work.
     */
    private int clientPlotSide, lastSentPlotSide = -1;
    /**
     * Counts ticks that reach the work stage, not game time; crop recheck due times are measured
     * against it and it restarts at 0 on load together with the emptied cache.
     */
    private long workTicks;
    /**
     * Maps a cell index to the workTicks value at which it is due for a recheck; insertion order
     * gives both the recheck order and the eviction order, oldest first.
     */
    private final LinkedHashMap<Integer, Long> cropChecks = new LinkedHashMap<>();
    private boolean enabled;
    private final HarvesterGrowthModules growthModules = new HarvesterGrowthModules(this);
    /**
     * pendingCursor -1 means no plan. pendingSeedSlot is the slot to take the planting seed from,
     * -1 when no slot extraction is needed, and -2 when a needed seed was not found in the slots,
     * which tickWork reports as NO_SEEDS.
     */
    private int pendingCursor = -1, pendingSeedSlot = -1;
    /**
     * pendingState is the block expected at the cell and pendingNext the block to put there;
     * pendingSoil and pendingTilled are the block below before and after tilling and are both null
     * unless the plan tills.
     */
    private BlockState pendingState, pendingNext, pendingSoil, pendingTilled;
    private List<ItemStack> pendingDrops = List.of();
    /**
     * pendingReservedSeed is one seed taken out of the harvest drops for replanting; when no
     * replant happens, harvestDrops hands it back with the other drops.
     */
    private ItemStack pendingSeed = ItemStack.EMPTY, pendingReservedSeed = ItemStack.EMPTY;
    /**
     * Marks a mature-crop plan loaded from an older save whose reservation refreshPending must
     * rebuild.
     */
    private boolean pendingLegacyReserved;
    /**
     * Every handler below delegates to this wrapper over the container, so slot changes made
     * through it go through setItem and its limits.
     */
    private final ResourceHandler<ItemResource> inventory = VanillaContainerWrapper.of(this);
    /**
     * itemInput only inserts seeds into seed slots, itemOutput only extracts from output slots,
     * and combined does both; itemHandler chooses among them per side.
     */
    public final ResourceHandler<ItemResource> itemInput = access(true, false);
    public final ResourceHandler<ItemResource> itemOutput = access(false, true);
    private final ResourceHandler<ItemResource> combined = access(true, true);
    /**
     * Built with zero capacity and limits; capacity is read from config on every query and insert
     * instead of being fixed at construction.
     */
    public final SimpleEnergyHandler energy = new SimpleEnergyHandler(0, 0, 0) {
        @Override
        public long getCapacityAsLong() {
            return cfg("energyCapacity");
        }

        @Override
        public int insert(int amount, TransactionContext tx) {
            // Refreshes capacity and the insert limit before delegating, so super.insert uses the
            // current config; one insert may fill the whole buffer.
            capacity = cfg("energyCapacity");
            maxInsert = capacity;
            return super.insert(amount, tx);
        }

        @Override
        protected void onEnergyChanged(int previous) {
            // Energy is saved state, so any change marks the block entity dirty.
            HarvesterBlockEntity.this.setChanged();
        }
    };

    public HarvesterBlockEntity(BlockPos pos, BlockState state) {
        super(ValdaVik.HARVESTER_ENTITY.get(), pos, state);
    }

    private static int cfg(String key) {
        return ModConfig.value("harvester." + key);
    }

    public static boolean inputSide(Direction side) {
        return ModConfig.allowedSide("harvester.inputAccess", side);
    }

    public static boolean outputSide(Direction side) {
        return ModConfig.allowedSide("harvester.outputAccess", side);
    }

    /**
     * Returns null for a side that allows neither direction, so that side offers no item handler.
     */
    public ResourceHandler<ItemResource> itemHandler(Direction side) {
        boolean input = inputSide(side), output = outputSide(side);
        return input && output ? combined : input ? itemInput : output ? itemOutput : null;
    }

    /**
     * Each handler filters the shared wrapper by slot range and by the two flags captured here.
     */
    private ResourceHandler<ItemResource> access(boolean input, boolean output) {
        return new DelegatingResourceHandler<>(inventory) {
            @Override
            public boolean isValid(int index, ItemResource resource) {
                // Seed slots are valid only when input is allowed and the item plants; output
                // slots are valid for any item when output is allowed, though the insert override
                // below still refuses them.
                return index >= SEED_START && index < OUTPUT_START ? input && isSeed(resource.toStack()) :
                        index >= OUTPUT_START && index < OUTPUT_END && output;
            }

            @Override
            public long getCapacityAsLong(int index, ItemResource resource) {
                // A non-empty resource that the slot would refuse reports zero capacity, so
                // capacity queries agree with insert; an empty resource still gets the delegated
                // capacity.
                return !resource.isEmpty() && !isValid(index, resource) ? 0 : super.getCapacityAsLong(index, resource);
            }

            @Override
            public int insert(int index, ItemResource resource, int amount,
                              TransactionContext tx) {
                // Only seed slots take inserts; output slots may report valid, but outside inserts
                // into them return 0.
                return input && index >= SEED_START && index < OUTPUT_START && isSeed(resource.toStack()) ?
                        super.insert(index, resource, amount, tx) : 0;
            }

            @Override
            public int insert(ItemResource resource, int amount,
                              TransactionContext tx) {
                // Fills seed slots in order with what is still left; for example, 64 offered where
                // slot 6 takes 10 and slot 7 takes 54 stops after slot 7.
                int inserted = 0;
                for (int i = SEED_START; i < OUTPUT_START && inserted < amount; i++)
                    inserted += insert(i, resource, amount - inserted, tx);
                return inserted;
            }

            @Override
            public int extract(int index, ItemResource resource, int amount,
                               TransactionContext tx) {
                // Extraction only ever reaches output slots, never seeds, upgrades or the hoe.
                return output && index >= OUTPUT_START && index < OUTPUT_END ? super.extract(index, resource,
                        amount, tx) : 0;
            }

            @Override
            public int extract(ItemResource resource, int amount,
                               TransactionContext tx) {
                // Drains output slots in order until the amount is met or the range ends.
                int extracted = 0;
                for (int i = OUTPUT_START; i < OUTPUT_END && extracted < amount; i++)
                    extracted += extract(i, resource, amount - extracted, tx);
                return extracted;
            }
        };
    }

    /**
     * Maps a seed item to the crop state it plants, or null. Any block item of a CropBlock is
     * handled first; the explicit list after it also covers nether wart, which is not a CropBlock.
     */
    private static BlockState plant(ItemStack seed) {
        if (seed.getItem() instanceof BlockItem item && item.getBlock() instanceof CropBlock crop) {
            // A plant progression that creates a block entity or fluid state requires state-aware operation.
            BlockState young = crop.getStateForAge(0);
            return !young.hasBlockEntity() && young.getFluidState().isEmpty() ? young : null;
        }
        if (seed.is(Items.WHEAT_SEEDS)) return Blocks.WHEAT.defaultBlockState();
        if (seed.is(Items.CARROT)) return Blocks.CARROTS.defaultBlockState();
        if (seed.is(Items.POTATO)) return Blocks.POTATOES.defaultBlockState();
        if (seed.is(Items.BEETROOT_SEEDS)) return Blocks.BEETROOTS.defaultBlockState();
        if (seed.is(Items.NETHER_WART)) return Blocks.NETHER_WART.defaultBlockState();
        return null;
    }

    /**
     * A seed is any non-empty stack that plant accepts; slot checks use it, and harvest routing
     * uses it to send seed drops to the seed slots first.
     */
    public static boolean isSeed(ItemStack seed) {
        return !seed.isEmpty() && plant(seed) != null;
    }

    /**
     * Any item in the hoes tag with at least one use left; items that cannot take damage always
     * qualify.
     */
    public static boolean isHoe(ItemStack stack) {
        return !stack.isEmpty() && stack.is(ItemTags.HOES) &&
                (!stack.isDamageableItem() || stack.getDamageValue() < stack.getMaxDamage());
    }

    /**
     * With requireHoe off, a missing hoe never stops work, though tilling still checks for a hoe
     * separately in prepare and operate.
     */
    private boolean hoeAvailable() {
        return !ModConfig.flag("harvester.requireHoe") || isHoe(items.get(HOE_SLOT));
    }

    /**
     * Applies the configured damage once per successful operation without a player; if the hoe
     * broke down to an empty stack, the slot is reset to the shared EMPTY.
     */
    private void damageHoe(ServerLevel server) {
        ItemStack hoe = items.get(HOE_SLOT);
        int damage = cfg("hoeDamagePerOperation");
        if (isHoe(hoe) && damage > 0)
            hoe.hurtAndBreak(damage, server, (ServerPlayer) null, ignored -> {
            });
        if (hoe.isEmpty()) items.set(HOE_SLOT, ItemStack.EMPTY);
    }

    /**
     * Age-zero state of a harvested crop for replanting, or null for any other block; nether wart
     * keeps its other properties.
     */
    private static BlockState replanted(BlockState state) {
        if (state.getBlock() instanceof CropBlock crop) return crop.getStateForAge(0);
        return state.is(Blocks.NETHER_WART) ? state.setValue(NetherWartBlock.AGE, 0) : null;
    }

    /**
     * Looks for one seed that plants the same block as the crop: first the pick-block item, then
     * the drops, then the seed slots. If the pick item already fits, the drops are never
     * consulted; EMPTY means no source fits.
     */
    private ItemStack seedFor(ServerLevel server, BlockPos pos, BlockState state, List<ItemStack> drops) {
        ItemStack clone = state.getCloneItemStack(server, pos, false);
        BlockState next = plant(clone);
        if (next != null && next.is(state.getBlock())) return clone.copyWithCount(1);
        for (ItemStack drop : drops) {
            next = plant(drop);
            if (next != null && next.is(state.getBlock())) return drop.copyWithCount(1);
        }
        for (int i = SEED_START; i < OUTPUT_START; i++) {
            // Match by the crop block rather than by its exact state.
            next = plant(items.get(i));
            if (next != null && next.is(state.getBlock()))
                return items.get(i).copyWithCount(1);
        }
        return ItemStack.EMPTY;
    }

    /**
     * Mature means final age; states with a block entity or fluid are excluded, matching what
     * plant refuses. Nether wart counts as mature at age 3.
     */
    private static boolean mature(BlockState state) {
        if (state.hasBlockEntity() || !state.getFluidState().isEmpty()) return false;
        return state.getBlock() instanceof CropBlock crop ? crop.isMaxAge(state) :
                state.is(Blocks.NETHER_WART) && state.getValue(NetherWartBlock.AGE) == 3;
    }

    /**
     * Only these five upgrade families are accepted; upgradeSlotLimit and canPlaceItem refuse
     * every other family.
     */
    public static boolean acceptsUpgrade(ItemStack stack) {
        int family = ValdaVik.upgradeFamily(stack);
        return family == 3 || family == 4 || family == 5 || family == 48 || family == 49;
    }

    /**
     * Sums the family's count across all six upgrade slots and caps it at the family limit, so
     * extra items add nothing.
     */
    public int upgradeCount(int family) {
        int count = 0;
        for (int i = 0; i < SEED_START; i++)
            if (ValdaVik.upgradeFamily(items.get(i)) == family) count += items.get(i).getCount();
        return Math.min(count, upgradeCap(family));
    }

    /**
     * Reads the tier from the first upgrade slot holding that family; later slots are not
     * consulted and a negative tier counts as 0.
     */
    public int upgradeTier(int family) {
        for (int i = 0; i < SEED_START; i++)
            if (ValdaVik.upgradeFamily(items.get(i)) == family)
                return Math.max(0, ValdaVik.upgradeTier(items.get(i), family));
        return 0;
    }

    private static int upgradeCap(int family) {
        // Families 48 and 49 are capped at one item; an unknown family gets 0.
        return family == 3 ? cfg("areaUpgradeLimit") : family == 4 ? cfg("speedUpgradeLimit") :
                family == 5 ? cfg("efficiencyUpgradeLimit") : family == 48 || family == 49 ? 1 : 0;
    }

    /**
     * Returns how many of stack may sit in index: 0 outside the upgrade slots or for a refused
     * family, and 0 when another slot holds a different item of the same family. Otherwise it is
     * the cap minus the family count in other slots, bounded by the stack size; for example a cap
     * of 4 with 3 already elsewhere gives 1.
     */
    public int upgradeSlotLimit(int index, ItemStack stack) {
        if (index < 0 || index >= SEED_START || !acceptsUpgrade(stack)) return 0;
        int family = ValdaVik.upgradeFamily(stack), other = 0;
        for (int i = 0; i < SEED_START; i++) {
            if (i == index || ValdaVik.upgradeFamily(items.get(i)) != family) continue;
            if (!ItemStack.isSameItemSameComponents(items.get(i), stack)) return 0;
            other += items.get(i).getCount();
        }
        return Math.max(0, Math.min(stack.getMaxStackSize(), upgradeCap(family) - other));
    }

    /**
     * Family 3 items, which set the plot size, cannot be taken out while running; anything else
     * can.
     */
    public boolean mayRemoveUpgrade(int index) {
        return !enabled || ValdaVik.upgradeFamily(items.get(index)) != 3;
    }

    /**
     * Plot side in blocks. With no family 3 items or tier 0, it is the base side plus count times
     * step, clamped to 1 and the base maximum. Otherwise it is whole chunks: 16 times the tier
     * base plus count times chunks per upgrade, clamped to 1 and maxAreaChunks; for example base
     * 1, one per upgrade and two upgrades give 48.
     */
    public int plotSide() {
        // On the client, use the plot side sent by the server once it is known.
        if (level != null && level.isClientSide() && clientPlotSide > 0) return clientPlotSide;
        int count = upgradeCount(3), tier = upgradeTier(3);
        if (count == 0 || tier == 0)
            return Math.clamp(cfg("basePlotSide") + count * cfg("baseAreaStep"), 1,
                    Math.max(1, cfg("maxBasePlotSide")));
        // The tier picks the config key for the base chunk count; index 0 is not reached here
        // because tier 0 returned above.
        String name = new String[]{"base", "iron", "gold", "diamond", "netherite"}[tier];
        return 16 * Math.clamp(cfg(name + "AreaBaseChunks") + count * cfg("areaChunksPerUpgrade"), 1,
                cfg("maxAreaChunks"));
    }

    /**
     * Area at the base side, ignoring upgrades; static, so it works from a position alone.
     */
    public static ChunkArea initialArea(BlockPos pos) {
        return areaFor(pos, Math.clamp(cfg("basePlotSide"), 1, Math.max(1, cfg("maxBasePlotSide"))));
    }

    /**
     * Sides up to 16 are centred on the chunk middle: side 5 in chunk 0 gives x 6 to 10. Larger
     * sides are whole chunks shifted back by half the chunk count: side 48 in chunk 0 gives x -16
     * to 31, and side 32 covers the previous chunk and this one.
     */
    private static ChunkArea areaFor(BlockPos pos, int side) {
        int chunkX = Math.floorDiv(pos.getX(), 16), chunkZ = Math.floorDiv(pos.getZ(), 16), x, z;
        if (side <= 16) {
            x = chunkX * 16 + 8 - side / 2;
            z = chunkZ * 16 + 8 - side / 2;
        } else {
            int chunks = side / 16;
            x = (chunkX - chunks / 2) * 16;
            z = (chunkZ - chunks / 2) * 16;
        }
        return new ChunkArea(x, z, x + side - 1, z + side - 1);
    }

    public ChunkArea area() {
        return areaFor(worldPosition, plotSide());
    }

    /**
     * Row-major: index mod side is the x offset and index divided by side the z row, with floorMod
     * keeping any index inside the square. With side 5, index 7 becomes x offset 2 and z offset 1,
     * and every cell is at the harvester's own height.
     */
    public BlockPos cell(int index) {
        ChunkArea a = area();
        int side = plotSide();
        return new BlockPos(a.minX() + Math.floorMod(index, side), worldPosition.getY(),
                a.minZ() + Math.floorMod(index / side, side));
    }

    public int cursor() {
        return cursor;
    }

    public int progress() {
        return progress;
    }

    public int status() {
        return status;
    }

    public int lastChunkRequests() {
        return lastChunkRequests;
    }

    public int lastScanSteps() {
        return lastScanSteps;
    }

    public int lastCropRechecks() {
        return lastCropRechecks;
    }

    public int cachedCropCount() {
        return cropChecks.size();
    }

    public boolean running() {
        return enabled;
    }

    public int operationTicks() {
        return cfg("operationTicks");
    }

    /**
     * One unit plus family 4 count times the bonus for the tier; tier 0 reads the base bonus key.
     */
    public int speedUnits() {
        int tier = upgradeTier(4);
        return 1 + upgradeCount(4) * cfg(new String[]{"base", "iron", "gold", "diamond", "netherite"}[tier] + "SpeedBonus");
    }

    /**
     * Reduction is count times the per-upgrade reduction times 2 to the tier, computed in long.
     * The floor is the smaller of base and minimum, so a minimum set above base cannot raise the
     * cost; base 100, minimum 20, two upgrades of 10 at tier 2 give 100 minus 80, then max(20, 20)
     * = 20.
     */
    public int energyCost() {
        int base = cfg("energyCost");
        int floor = Math.min(base, cfg("minimumEnergyCost"));
        long reduction = (long) upgradeCount(5) * cfg("efficiencyReduction") * (1L << upgradeTier(5));
        return (int) Math.max(floor, base - reduction);
    }

    /**
     * Stopping clears the growth modules; starting sets RUNNING at once, and tickWork refines the
     * status on the next tick.
     */
    public void setRunning(boolean next) {
        if (!next) growthModules.clear();
        enabled = next;
        state(next ? RUNNING : STOPPED);
        setChanged();
    }

    /**
     * Marks changed only when the status really differs.
     */
    private void state(int next) {
        if (status != next) {
            status = next;
            setChanged();
        }
    }

    /**
     * Resets every plan field to its no-plan value, with pendingSeedSlot back to -1.
     */
    private void clearPending() {
        pendingCursor = -1;
        pendingState = pendingNext = pendingSoil = pendingTilled = null;
        pendingDrops = List.of();
        pendingSeed = pendingReservedSeed = ItemStack.EMPTY;
        pendingSeedSlot = -1;
        pendingLegacyReserved = false;
    }

    /**
     * Confirms the planned seed can still be taken from a slot. If the remembered slot no longer
     * holds the same item and components, it searches by item alone and adopts that slot's stack;
     * -2 marks a seed that cannot be found.
     */
    private boolean suppliedSeedAvailable() {
        if (pendingSeed.isEmpty()) {
            pendingSeedSlot = -2;
            return false;
        }
        if (pendingSeedSlot >= SEED_START && pendingSeedSlot < OUTPUT_START
                && !items.get(pendingSeedSlot).isEmpty()
                && ItemStack.isSameItemSameComponents(items.get(pendingSeedSlot), pendingSeed))
            return true;
        pendingSeedSlot = findSeed(pendingSeed.getItem());
        if (pendingSeedSlot < 0) {
            pendingSeedSlot = -2;
            return false;
        }
        pendingSeed = items.get(pendingSeedSlot).copyWithCount(1);
        return true;
    }

    /**
     * Matches by item only, ignoring components; the first seed slot wins.
     */
    private int findSeed(Item seed) {
        for (int i = SEED_START; i < OUTPUT_START; i++)
            if (items.get(i).is(seed)) return i;
        return -1;
    }

    /**
     * Rechecks and updates the plan just before it runs and returns false when it cannot go ahead.
     * Mature crops are harvests, a non-null pendingSoil means tilling, and anything else is a
     * planting.
     */
    private boolean refreshPending(ServerLevel server, BlockPos pos) {
        if (mature(pendingState)) {
            if (pendingLegacyReserved) {
                // Rebuild the seed reservation for an operation saved in the older format.
                BlockState candidate = plant(pendingSeed);
                pendingReservedSeed = candidate != null && candidate.is(pendingState.getBlock()) ?
                        pendingSeed.copyWithCount(1) : seedFor(server, pos, pendingState, pendingDrops);
                pendingLegacyReserved = false;
            }
            // Defaults to harvesting into air; it replants only if the young state is plain,
            // survives here, and a seed is reserved from the drops or found in a slot.
            BlockState young = replanted(pendingState);
            pendingNext = Blocks.AIR.defaultBlockState();
            if (!pendingReservedSeed.isEmpty()) {
                // A reserved seed replants without taking anything from a slot, hence -1.
                pendingSeed = pendingReservedSeed.copy();
                pendingSeedSlot = -1;
            } else if (pendingSeed.isEmpty()) pendingSeed = seedFor(server, pos, pendingState, pendingDrops);
            if (young != null && !young.hasBlockEntity() && young.getFluidState().isEmpty() &&
                    young.canSurvive(server, pos) && (!pendingReservedSeed.isEmpty() || suppliedSeedAvailable()))
                pendingNext = young;
            else if (pendingReservedSeed.isEmpty()) pendingSeedSlot = -2;
            return true;
        }
        if (pendingSoil != null) {
            // For tilling, no seed is chosen here; operate picks one only after the soil has
            // changed.
            pendingNext = Blocks.AIR.defaultBlockState();
            pendingSeed = ItemStack.EMPTY;
            pendingSeedSlot = -1;
            return true;
        }
        // A planting needs its seed still available, still planting the same state, and able to
        // survive here.
        if (!suppliedSeedAvailable()) return false;
        BlockState next = plant(pendingSeed);
        return next != null && next.equals(pendingNext) && next.canSurvive(server, pos);
    }

    /**
     * Without a replant, the reserved seed goes back out with the drops; with one, it is used up
     * by the planting.
     */
    private List<ItemStack> harvestDrops() {
        if (!pendingNext.isAir() || pendingReservedSeed.isEmpty()) return pendingDrops;
        ArrayList<ItemStack> drops = new ArrayList<>(pendingDrops);
        drops.add(pendingReservedSeed);
        return drops;
    }

    /**
     * Builds a plan for the cell from its current state and returns false with the plan cleared
     * when there is nothing to do. Mature crops become harvests checked by refreshPending; air is
     * planted with the first seed that survives, or else the soil below is tilled.
     */
    private boolean prepare(ServerLevel server, BlockPos pos, BlockState state, int index) {
        clearPending();
        pendingCursor = index;
        pendingState = state;
        if (mature(state)) {
            BlockState young = replanted(state);
            ArrayList<ItemStack> drops = new ArrayList<>();
            // Drops are computed for the fake player with no tool and copied, so the reservation
            // below shrinks only the plan's own stacks.
            for (ItemStack drop : Block.getDrops(state, server, pos, null,
                    FakePlayerFactory.getMinecraft(server), ItemStack.EMPTY))
                drops.add(drop.copy());
            // Reserve one harvested seed before output planning or execution.
            ItemStack seedStack = seedFor(server, pos, state, drops);
            if (!seedStack.isEmpty()) {
                // Takes one drop matching the seed as the reservation; when no drop matches
                // because the seed came from a slot, -2 makes refreshPending look it up in the
                // slots.
                for (ItemStack drop : drops)
                    if (drop.is(seedStack.getItem()) && !drop.isEmpty()) {
                        pendingReservedSeed = drop.copyWithCount(1);
                        drop.shrink(1);
                        break;
                    }
                pendingSeed = seedStack.copyWithCount(1);
                pendingSeedSlot = pendingReservedSeed.isEmpty() ? -2 : -1;
            }
            // Drops emptied by the reservation are removed.
            pendingDrops = drops.stream().filter(stack -> !stack.isEmpty()).toList();
            pendingNext = young;
            return refreshPending(server, pos);
        }
        if (state.isAir()) {
            // Seed slots are tried in order, and the first seed that can survive at this cell
            // wins.
            for (int i = SEED_START; i < OUTPUT_START; i++) {
                BlockState next = plant(items.get(i));
                if (next != null && next.canSurvive(server, pos)) {
                    pendingSeedSlot = i;
                    pendingSeed = items.get(i).copyWithCount(1);
                    pendingNext = next;
                    return true;
                }
            }
            BlockState soil = server.getBlockState(pos.below());
            // Tilling is tried only when no seed fits, the soil is not farmland, and a usable hoe
            // is in its slot, whatever requireHoe says.
            if (!soil.is(Blocks.FARMLAND) && isHoe(items.get(HOE_SLOT))) {
                BlockState tilled = tillState(server, pos.below(), soil);
                // Only a tilled state that really changes the soil and has no block entity or
                // fluid is accepted.
                if (tilled != null && !tilled.equals(soil) && !tilled.hasBlockEntity() &&
                        tilled.getFluidState().isEmpty()) {
                    pendingSoil = soil;
                    pendingTilled = tilled;
                    // The crop cell keeps its current air state unless operate finds a seed after
                    // tilling.
                    pendingNext = state;
                    // Tilling rooted dirt into dirt yields hanging roots.
                    if (soil.is(Blocks.ROOTED_DIRT) && tilled.is(Blocks.DIRT))
                        pendingDrops = List.of(Items.HANGING_ROOTS.getDefaultInstance());
                    return true;
                }
            }
        }
        clearPending();
        return false;
    }

    /**
     * Asks the soil what tilling with a copy of the hoe would give, in simulate mode, with the
     * shared fake player placed above it; its held item and position are put back in finally
     * because other callers use the same player.
     */
    private BlockState tillState(ServerLevel server, BlockPos soilPos, BlockState soil) {
        FakePlayer fake = FakePlayerFactory.getMinecraft(server);
        ItemStack held = fake.getMainHandItem().copy();
        Vec3 oldPos = fake.position();
        fake.setPos(soilPos.getX() + 0.5, soilPos.getY() + 1, soilPos.getZ() + 0.5);
        fake.setItemInHand(InteractionHand.MAIN_HAND, items.get(HOE_SLOT).copy());
        try {
            UseOnContext context = new UseOnContext(fake, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(soilPos).add(0,
                            0.5, 0), Direction.UP, soilPos, false));
            return soil.getToolModifiedState(context, ItemAbilities.HOE_TILL, true);
        } finally {
            fake.setItemInHand(InteractionHand.MAIN_HAND, held);
            fake.setPos(oldPos);
        }
    }

    /**
     * Dry run of where the harvest items would go, on copies of every slot, so an operation starts
     * only when everything fits. The planting seed is taken out first, in the same order operate
     * uses.
     */
    private boolean outputRoom() {
        ArrayList<ItemStack> plan = new ArrayList<>();
        for (ItemStack stack : items) plan.add(stack.copy());
        if (!pendingNext.isAir() && pendingSeedSlot >= 0) plan.get(pendingSeedSlot).shrink(1);
        for (ItemStack drop : harvestDrops()) {
            int remaining = drop.getCount();
            // Seeds return to the supply slots before overflow is considered to avoid replant starvation.
            if (isSeed(drop)) remaining = planInsert(plan, drop, remaining, SEED_START, OUTPUT_START);
            remaining = planInsert(plan, drop, remaining, OUTPUT_START, OUTPUT_END);
            if (remaining != 0) return false;
        }
        return true;
    }

    /**
     * Two passes, first topping up matching stacks and then filling empty slots, returning what is
     * left. For example, 10 drops with a 60 of 64 stack take 4 there and 6 in the next empty slot,
     * leaving 0.
     */
    private int planInsert(List<ItemStack> plan, ItemStack drop, int remaining, int start, int end) {
        for (int i = start; i < end && remaining > 0; i++) {
            ItemStack stored = plan.get(i);
            if (stored.isEmpty() || !ItemStack.isSameItemSameComponents(stored, drop)) continue;
            int add = Math.min(remaining, Math.max(0, getMaxStackSize(stored) - stored.getCount()));
            stored.grow(add);
            remaining -= add;
        }
        for (int i = start; i < end && remaining > 0; i++) {
            if (!plan.get(i).isEmpty()) continue;
            int add = Math.min(remaining, getMaxStackSize(drop));
            plan.set(i, drop.copyWithCount(add));
            remaining -= add;
        }
        return remaining;
    }

    /**
     * Real counterpart of planInsert, going through the wrapper inside tx so a later failure rolls
     * back these inserts; it keeps the same two-pass order so results match the plan.
     */
    private int insertHarvest(ItemStack drop, int remaining, int start, int end, TransactionContext tx) {
        ItemResource resource = ItemResource.of(drop);
        for (int i = start; i < end && remaining > 0; i++)
            if (!items.get(i).isEmpty() && ItemStack.isSameItemSameComponents(items.get(i), drop))
                remaining -= inventory.insert(i, resource, remaining, tx);
        for (int i = start; i < end && remaining > 0; i++)
            if (items.get(i).isEmpty()) remaining -= inventory.insert(i, resource, remaining, tx);
        return remaining;
    }

    /**
     * Carries out the pending plan and returns true only after committing; every early false
     * return leaves the commit undone, and the inner finally restores changed blocks. The fake
     * player holds a copy of the hoe for permission checks and events.
     */
    private boolean operate(ServerLevel server, BlockPos pos) {
        FakePlayer fake = FakePlayerFactory.getMinecraft(server);
        ItemStack held = fake.getMainHandItem().copy();
        Vec3 oldPos = fake.position();
        fake.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        fake.setItemInHand(InteractionHand.MAIN_HAND,
                items.get(HOE_SLOT).copy());
        try {
            // Snapshots are taken before any change so an attempt that fails can put the blocks
            // back.
            BlockSnapshot snapshot = BlockSnapshot.create(server.dimension(), server, pos);
            BlockPos soilPos = pos.below();
            BlockSnapshot soilSnapshot = pendingSoil == null ? null :
                    BlockSnapshot.create(server.dimension(), server, soilPos);
            // The locals hold the plan as loaded; nextState is updated after the refresh and after
            // seed selection.
            BlockState oldState = pendingState, nextState = pendingNext, oldSoil = pendingSoil,
                    nextSoil = pendingTilled;
            boolean committed = false;
            try {
                // Checks interaction at the crop cell, using the seed when planting and the held
                // hoe otherwise, and at the soil when tilling; a refusal disables the harvester.
                if (!server.mayInteract(fake, pos) || !fake.mayUseItemAt(pos, Direction.UP,
                        !pendingNext.isAir() && !pendingSeed.isEmpty() ?
                                pendingSeed : fake.getMainHandItem()) || oldSoil != null &&
                        (!server.mayInteract(fake, soilPos) || !fake.mayUseItemAt(soilPos,
                                Direction.UP, fake.getMainHandItem()))) {
                    enabled = false;
                    state(PROTECTED);
                    return false;
                }
                // Protection mods can cancel the fake player's break events.
                if (!oldState.isAir() && CommonHooks.fireBlockBreak(server, GameType.SURVIVAL, fake, pos,
                        oldState).isCanceled()) {
                    enabled = false;
                    state(PROTECTED);
                    return false;
                }
                if (oldSoil != null && CommonHooks.fireBlockBreak(server, GameType.SURVIVAL, fake, soilPos,
                        oldSoil).isCanceled()) {
                    enabled = false;
                    state(PROTECTED);
                    return false;
                }
                // If the world changed since planning or the plan can no longer run, it waits
                // instead of disabling.
                if (!server.getBlockState(pos).equals(oldState) ||
                        oldSoil != null && !server.getBlockState(soilPos).equals(oldSoil) ||
                        !refreshPending(server, pos)) {
                    state(WAITING);
                    return false;
                }
                nextState = pendingNext;
                // Stop if the required hoe is missing or was removed.
                if (!hoeAvailable() || oldSoil != null && !isHoe(items.get(HOE_SLOT))) {
                    state(NEEDS_HOE);
                    return false;
                }
                // Simulates tilling again; a different result than planned means the soil no
                // longer tills the same way.
                if (oldSoil != null && !nextSoil.equals(tillState(server, soilPos, oldSoil))) {
                    state(WAITING);
                    return false;
                }
                // The transaction covers inventory moves only; block writes inside it are undone
                // by the snapshot restore in finally when nothing commits.
                try (Transaction tx = Transaction.openRoot()) {
                    // Checks that the soil write really took.
                    if (oldSoil != null && (!server.setBlock(soilPos, nextSoil, 16)
                            || !server.getBlockState(soilPos).equals(nextSoil))) {
                        state(WAITING);
                        return false;
                    }

                    // After tilling, pick a seed that can survive on the new soil.
                    if (oldSoil != null && (!nextSoil.is(Blocks.DIRT) || !oldSoil.is(Blocks.COARSE_DIRT) &&
                            !oldSoil.is(Blocks.ROOTED_DIRT))) {
                        for (int i = SEED_START; i < OUTPUT_START; i++) {
                            BlockState next = plant(items.get(i));
                            if (next != null && next.canSurvive(server, pos)) {
                                pendingSeedSlot = i;
                                pendingSeed = items.get(i).copyWithCount(1);
                                pendingNext = nextState = next;
                                break;
                            }
                        }
                    }
                    // Rechecks permission with the seed that was just chosen.
                    if (!nextState.isAir() && !fake.mayUseItemAt(pos, Direction.UP, pendingSeed)) {
                        enabled = false;
                        state(PROTECTED);
                        return false;
                    }
                    // Only a seed planned from a slot is extracted; -1 and -2 skip extraction.
                    if (pendingSeedSlot >= 0 &&
                            inventory.extract(pendingSeedSlot, ItemResource.of(pendingSeed), 1, tx) != 1) {
                        state(NO_SEEDS);
                        return false;
                    }
                    // Uses the same routing as outputRoom; a drop that does not fit ends with
                    // OUTPUT_FULL, and the uncommitted transaction undoes the inserts already
                    // made.
                    for (ItemStack drop : harvestDrops()) {
                        int remaining = drop.getCount();
                        if (isSeed(drop))
                            remaining = insertHarvest(drop, remaining, SEED_START, OUTPUT_START, tx);
                        remaining = insertHarvest(drop, remaining, OUTPUT_START, OUTPUT_END, tx);
                        if (remaining != 0) {
                            state(OUTPUT_FULL);
                            return false;
                        }
                    }

                    // Checks survival before writing the crop.
                    if (!nextState.isAir() && !nextState.canSurvive(server, pos)) {
                        state(WAITING);
                        return false;
                    }
                    // A harvest without replant writes air; a tilling with no planting has equal
                    // states, so the crop cell is not written.
                    if (!oldState.equals(nextState) && (!server.setBlock(pos, nextState, 16)
                            || !server.getBlockState(pos).equals(nextState))) {
                        state(WAITING);
                        return false;
                    }

                    // Fire place events for the tilled soil and the planted crop before the transaction commits.
                    if (soilSnapshot != null && NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(
                            soilSnapshot, server.getBlockState(soilPos.below()), fake)).isCanceled()) {
                        enabled = false;
                        state(PROTECTED);
                        return false;
                    }
                    if (!nextState.isAir()) {
                        // The fake player holds the seed, or the crop's pick item when no seed was
                        // recorded, so place listeners see what was planted.
                        fake.setItemInHand(InteractionHand.MAIN_HAND,
                                pendingSeed.isEmpty() ?
                                        nextState.getCloneItemStack(server, pos, false) :
                                        pendingSeed.copy());
                        if (NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(snapshot,
                                server.getBlockState(soilPos), fake)).isCanceled()) {
                            enabled = false;
                            state(PROTECTED);
                            return false;
                        }
                    }
                    // Listeners may have changed blocks, so the final states are checked again
                    // before committing.
                    if (!server.getBlockState(pos).equals(nextState) || oldSoil != null &&
                            !server.getBlockState(soilPos).equals(nextSoil) || !nextState.isAir() &&
                            !nextState.canSurvive(server, pos)) {
                        state(WAITING);
                        return false;
                    }
                    // Energy is checked last, just before commit, and is drawn only after the
                    // commit.
                    if (energy.getAmountAsLong() < energyCost()) {
                        state(NO_POWER);
                        return false;
                    }
                    tx.commit();
                    committed = true;
                }
            } finally {
                // Restores only the blocks that differ from their old states.
                if (!committed) {
                    if (soilSnapshot != null && !server.getBlockState(soilPos).equals(oldSoil))
                        soilSnapshot.restore();
                    if (!server.getBlockState(pos).equals(oldState)) snapshot.restore();
                }
            }
            // Neighbour and client updates for both blocks are sent only after a commit.
            if (oldSoil != null)
                server.markAndNotifyBlock(soilPos, server.getChunkAt(soilPos),
                        oldSoil, nextSoil, 3, 512);
            if (!oldState.equals(nextState))
                server.markAndNotifyBlock(pos, server.getChunkAt(pos), oldState, nextState, 3, 512);
            // Costs after commit: hoe damage, energy, and one operation's worth of progress; then
            // the plan is cleared.
            damageHoe(server);
            energy.set((int) energy.getAmountAsLong() - energyCost());
            progress -= operationTicks();
            clearPending();
            state(RUNNING);
            setChanged();
            return true;
        } finally {
            fake.setItemInHand(InteractionHand.MAIN_HAND, held);
            fake.setPos(oldPos);
        }
    }

    public int lastFertilizerScanSteps() {
        return growthModules.lastScans();
    }

    public int lastFertilizerAttempts() {
        return growthModules.lastAttempts();
    }

    public boolean irrigationActive() {
        return growthModules.irrigationActive();
    }

    /**
     * Runs on the server only, with work before the growth modules.
     */
    public void tick() {
        if (!(level instanceof ServerLevel server)) return;
        tickWork(server);
        growthModules.tick(server);
    }

    /**
     * Order per tick: auto output, which runs even when stopped, then the hoe gate, cache
     * rechecks, a bounded scan, and the operation loop.
     */
    private void tickWork(ServerLevel server) {
        lastCropRechecks = lastScanSteps = lastChunkRequests = 0;
        if (ModConfig.flag("harvester.autoOutput")) outputToNeighbors(server);
        if (!enabled) return;
        if (!hoeAvailable()) {
            state(NEEDS_HOE);
            return;
        }
        workTicks++;
        // Cursors are wrapped into the current cell count so they stay valid after a plot size
        // change.
        int side = plotSide(), cells = side * side;
        cursor = Math.floorMod(cursor, cells);
        scanCursor = Math.floorMod(scanCursor, cells);
        // Drops a pending plan whose cell or soil no longer matches; a plan in an unloaded chunk
        // is kept.
        if (pendingCursor >= 0) {
            BlockPos pos = cell(pendingCursor);
            if (server.hasChunkAt(pos) && (!server.getBlockState(pos).equals(pendingState) ||
                    pendingSoil != null && !server.getBlockState(pos.below()).equals(pendingSoil)))
                clearPending();
        }
        LinkedHashSet<Integer> harvests = new LinkedHashSet<>(), plantings = new LinkedHashSet<>();
        // Rechecks at most cropRechecksPerTick entries, oldest first, and stops at the first entry
        // not yet due instead of skipping past it.
        int rechecks = Math.min(cropChecks.size(), cfg("cropRechecksPerTick"));
        for (int i = 0; i < rechecks && !cropChecks.isEmpty(); i++) {
            // A new iterator is taken each round because rememberCrop changes the map.
            Iterator<Map.Entry<Integer, Long>> iterator = cropChecks.entrySet().iterator();
            Map.Entry<Integer, Long> entry = iterator.next();
            if (entry.getValue() > workTicks) break;
            int index = entry.getKey();
            iterator.remove();
            BlockPos pos = cell(index);
            // An entry in an unloaded chunk is dropped; a later scan adds it again.
            if (!server.hasChunkAt(pos)) continue;
            lastCropRechecks++;
            BlockState crop = server.getBlockState(pos);
            rememberCrop(index, crop);
            if (mature(crop)) harvests.add(index);
        }
        boolean unloaded = false;
        // Scan a bounded number of cells per tick for harvests and empty planting sites.
        for (int step = 0; step < Math.min(cells, cfg("scanStepsPerTick")); step++) {
            int index = scanCursor;
            BlockPos pos = cell(index);
            int cx = Math.floorDiv(pos.getX(), 16), cz = Math.floorDiv(pos.getZ(), 16);
            if (server.getChunkSource().getChunkNow(cx, cz) == null) {
                // Unloaded chunks are skipped unless the config allows loading them.
                if (!ModConfig.flag("harvester.loadTargetChunks")) {
                    // scanCursor is row-major. All cells in the current eastward run share the unloaded chunk.
                    // Skip that entire run; otherwise a fully unloaded square still costs plotSide² scan steps.
                    scanCursor = (scanCursor + Math.min(side - Math.floorMod(scanCursor, side),
                            16 - Math.floorMod(pos.getX(), 16))) % cells;
                    continue;
                }
                // Chunk loads are capped per tick; once the cap is reached, the scan stops at this
                // cell and the tick may end UNLOADED.
                if (lastChunkRequests >= cfg("newChunksPerTick")) {
                    unloaded = true;
                    break;
                }
                server.getChunk(cx, cz);
                lastChunkRequests++;
            }
            lastScanSteps++;
            BlockState crop = server.getBlockState(pos);
            rememberCrop(index, crop);
            if (mature(crop)) harvests.add(index);
            else if (crop.isAir()) plantings.add(index);
            scanCursor = (scanCursor + 1) % cells;
        }
        // A pending planting gives way to a newly found harvest.
        if (pendingCursor >= 0 && pendingState.isAir() && !harvests.isEmpty()) clearPending();

        // Repeats pending or newly selected work until a check fails, progress runs out, or the
        // operation cap is reached.
        boolean credited = false;
        int operations = 0;
        while (pendingCursor >= 0 || selectWork(server, harvests, plantings)) {
            // cursor shows the cell now being worked.
            cursor = pendingCursor;
            BlockPos pos = cell(cursor);
            if (!server.hasChunkAt(pos)) {
                state(UNLOADED);
                break;
            }
            if (pendingSoil != null && !server.getBlockState(pos.below()).equals(pendingSoil)) {
                state(WAITING);
                break;
            }
            if (!refreshPending(server, pos)) {
                // -2 from the seed lookup means the seed is missing rather than the plan merely
                // waiting.
                state(pendingSeedSlot == -2 ? NO_SEEDS : WAITING);
                break;
            }
            if (!outputRoom()) {
                state(OUTPUT_FULL);
                break;
            }
            if (energy.getAmountAsLong() < energyCost()) {
                state(NO_POWER);
                break;
            }
            state(RUNNING);
            if (!credited) {
                // Credit speed once per tick; a harvest also spends the readiness built up while idle.
                long credit = speedUnits() + (mature(pendingState) ? idleReadiness : 0);
                idleReadiness = 0;
                progress = (int) Math.min((long) cfg("maximumOperationsPerTick") * operationTicks(), progress + credit);
                credited = true;
            }
            // With too little progress, the plan is kept and the method returns before the idle
            // branch, so the plan resumes next tick.
            if (progress < operationTicks()) {
                setChanged();
                return;
            }
            // operate has already subtracted operationTicks from progress on success.
            if (operate(server, pos)) {
                cursor = (cursor + 1) % cells;
                operations++;
            } else break;
            if (!hoeAvailable()) {
                state(NEEDS_HOE);
                break;
            }
            // Per-tick cap on operations.
            if (operations >= cfg("maximumOperationsPerTick")) break;
        }
        // Runs only when no plan is left; with no operations done, cursor follows the scan and the
        // status becomes UNLOADED or WAITING.
        if (pendingCursor < 0) {
            if (operations == 0) {
                cursor = scanCursor;
                state(unloaded ? UNLOADED : WAITING);
            }
            // Build up idle readiness while powered and no work was credited.
            if (!credited && energy.getAmountAsLong() >= energyCost())
                idleReadiness = (int) Math.min(operationTicks(), (long) idleReadiness + speedUnits());
        }
        setChanged();
    }

    /**
     * Keeps cropChecks in step with the world: non-crops are removed, cached crops keep their due
     * time, and new crops evict the oldest entries until there is room, then become due
     * cropRecheckTicks from now.
     */
    private void rememberCrop(int index, net.minecraft.world.level.block.state.BlockState crop) {
        growthModules.observe(index, crop);
        if (!(crop.getBlock() instanceof CropBlock) && !crop.is(Blocks.NETHER_WART)) {
            cropChecks.remove(index);
            return;
        }
        if (cropChecks.containsKey(index)) return;
        while (cropChecks.size() >= cfg("cropCacheSize")) {
            Iterator<Integer> iterator = cropChecks.keySet().iterator();
            iterator.next();
            iterator.remove();
        }
        cropChecks.put(index, workTicks + cfg("cropRecheckTicks"));
    }

    /**
     * Takes candidates out of the sets as it tries them, so a rejected cell is not retried this
     * tick; all harvests are tried before any planting.
     */
    private boolean selectWork(ServerLevel server, Set<Integer> harvests, Set<Integer> plantings) {
        // Simplified farmer-style priority: eligible harvests before eligible plantings.
        for (Set<Integer> candidates : List.of(harvests, plantings)) {
            Iterator<Integer> iterator = candidates.iterator();
            while (iterator.hasNext()) {
                int index = iterator.next();
                iterator.remove();
                BlockPos pos = cell(index);
                if (server.hasChunkAt(pos) && prepare(server, pos, server.getBlockState(pos), index))
                    return true;
            }
        }
        return false;
    }

    /**
     * Every outputInterval ticks, offset by position, pushes up to outputLimit items in total to
     * neighbours on allowed sides through itemOutput, so only output slots drain; Direction order
     * decides which neighbour is served first.
     */
    private void outputToNeighbors(ServerLevel server) {
        int interval = cfg("outputInterval");
        // Stagger harvesters by position so they do not all push on the same tick.
        if (Math.floorMod(server.getGameTime() + worldPosition.asLong(), interval) != 0) return;
        boolean any = false;
        // Skips capability lookups when every output slot is empty.
        for (int i = OUTPUT_START; i < OUTPUT_END; i++) if (!items.get(i).isEmpty()) {
            any = true;
            break;
        }

        if (!any) return;
        int remaining = cfg("outputLimit");
        for (Direction side : Direction.values()) {
            if (!outputSide(side) || remaining <= 0) continue;
            BlockPos neighbor = worldPosition.relative(side);
            // Only query neighbors in loaded chunks.
            if (!server.hasChunkAt(neighbor)) continue;
            var target = server.getCapability(Capabilities.Item.BLOCK, neighbor, side.getOpposite());
            if (target != null)
                remaining -= AutomationTransfer.push(itemOutput, target, remaining, null);
        }
    }

    /**
     * Takes only the stored energy from the portable data and discards any plan and progress.
     */
    public void restorePortable(CompoundTag data) {
        energy.set(Math.max(0, data.getIntOr("stored_fe", 0)));
        clearPending();
        progress = 0;
        setChanged();
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        ContainerHelper.saveAllItems(out, items);
        out.putInt("stored_fe", (int) energy.getAmountAsLong());
        out.putInt("cursor", cursor);
        out.putInt("scan_cursor", scanCursor);
        out.putInt("progress", progress);
        out.putInt("idle_readiness", idleReadiness);
        out.putInt("status", status);
        out.putBoolean("enabled", enabled);
        out.putInt("work_plot_side", plotSide());
        out.putInt("work_min_x", area().minX());
        out.putInt("work_min_z", area().minZ());
        out.putInt("pending_cursor", pendingCursor);
        out.putInt("pending_seed_slot", pendingSeedSlot);
        out.store("pending_seed", ItemStack.OPTIONAL_CODEC, pendingSeed);
        out.store("pending_drops", ItemStack.CODEC.listOf(), pendingDrops);
        // Version 1 is written for every plan except a legacy one that has not been rebuilt yet.
        out.putInt("pending_seed_plan_version", pendingLegacyReserved ? 0 : 1);
        // The version marker tells an intentionally empty reservation apart from an older save without one.
        out.store("pending_reserved_seed", ItemStack.OPTIONAL_CODEC, pendingReservedSeed);
        // Null block states are left out and read back as null.
        if (pendingState != null) out.store("pending_state", BlockState.CODEC, pendingState);
        if (pendingNext != null) out.store("pending_next", BlockState.CODEC, pendingNext);
        if (pendingSoil != null) out.store("pending_soil", BlockState.CODEC, pendingSoil);
        if (pendingTilled != null) out.store("pending_tilled", BlockState.CODEC, pendingTilled);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        // The client reads only the plot side, defaulting to 2 and clamped to 1 through 16 times
        // maxAreaChunks.
        if (level != null && level.isClientSide()) {
            clientPlotSide = Math.clamp(in.getIntOr("plot_side", 2), 1, 16 * cfg("maxAreaChunks"));
            return;
        }
        // Items are loaded before anything that calls plotSide or area, since both depend on the
        // upgrade slots.
        growthModules.clear();
        super.loadAdditional(in);
        items.clear();
        ContainerHelper.loadAllItems(in, items);
        energy.set(Math.max(0, in.getIntOr("stored_fe", 0)));
        // Cursors are wrapped into the current plot; progress and idle readiness are clamped to
        // their valid ranges.
        cursor = Math.floorMod(in.getIntOr("cursor", 0), plotSide() * plotSide());
        progress = Math.clamp(in.getIntOr("progress", 0), 0, cfg("maximumOperationsPerTick") * operationTicks());
        status = Math.clamp(in.getIntOr("status", STOPPED), STOPPED, NEEDS_HOE);
        enabled = in.getBooleanOr("enabled", false);
        // The scan cursor defaults to the cursor when it is missing.
        scanCursor = Math.floorMod(in.getIntOr("scan_cursor", cursor), plotSide() * plotSide());
        idleReadiness = Math.clamp(in.getIntOr("idle_readiness", 0), 0, operationTicks());
        // The crop cache is not saved; later scans rebuild it.
        cropChecks.clear();
        workTicks = 0;
        pendingCursor = in.getIntOr("pending_cursor", -1);
        pendingSeedSlot = in.getIntOr("pending_seed_slot", -1);
        // A slot index outside the seed range, other than the -1 and -2 markers, is reset to -1.
        if (pendingSeedSlot != -2 && pendingSeedSlot != -1 &&
                (pendingSeedSlot < SEED_START || pendingSeedSlot >= OUTPUT_START))
            pendingSeedSlot = -1;
        pendingSeed = in.read("pending_seed", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY);
        pendingDrops = in.read("pending_drops", ItemStack.CODEC.listOf()).orElse(List.of());
        pendingState = in.read("pending_state", BlockState.CODEC).orElse(null);
        pendingNext = in.read("pending_next", BlockState.CODEC).orElse(null);
        pendingReservedSeed = in.read("pending_reserved_seed", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY);
        // A legacy plan is an older-version mature crop due for replanting with no slot seed;
        // refreshPending rebuilds its reservation.
        pendingLegacyReserved = in.getIntOr("pending_seed_plan_version", 0) < 1 && pendingState != null &&
                mature(pendingState) && pendingSeedSlot == -1 && pendingNext != null && !pendingNext.isAir();
        pendingSoil = in.read("pending_soil", BlockState.CODEC).orElse(null);
        pendingTilled = in.read("pending_tilled", BlockState.CODEC).orElse(null);
        // Plans with a cursor outside the plot, a missing state, or only half of the tilling pair
        // are dropped.
        if (pendingCursor < 0 || pendingCursor >= plotSide() * plotSide() || pendingState == null ||
                pendingNext == null || (pendingSoil == null) != (pendingTilled == null)) clearPending();
        ChunkArea currentArea = area();
        // If the saved area differs from the one computed now, the work state is reset; missing
        // keys default to current values, so saves without them keep their state.
        if (in.getIntOr("work_plot_side", plotSide()) != plotSide() ||
                in.getIntOr("work_min_x", currentArea.minX()) != currentArea.minX() ||
                in.getIntOr("work_min_z", currentArea.minZ()) != currentArea.minZ())
            resetAreaWork();
    }

    /**
     * The update tag carries only the plot side, read by the client branch of loadAdditional.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("plot_side", plotSide());
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void setChanged() {
        // On the server, every change checks whether the plot side moved; if so it resets area
        // work, except on the first record, and sends a block update so clients get the new update
        // tag.
        if (level != null && !level.isClientSide()) {
            int side = plotSide();
            if (lastSentPlotSide != side) {
                // Reset area work when the plot size changes, then sync the new size to clients.
                if (lastSentPlotSide > 0) resetAreaWork();
                lastSentPlotSide = side;
                level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
            }
        }
        super.setChanged();
    }

    @Override
    public void setRemoved() {
        growthModules.clear();
        super.setRemoved();
    }

    @Override
    public void onChunkUnloaded() {
        growthModules.clear();
        super.onChunkUnloaded();
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Drop the inventory when the block is removed.
        if (level != null && !level.isClientSide()) Containers.dropContents(level, pos, this);
        super.preRemoveSideEffects(pos, state);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.valdavik.harvester");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new HarvesterMenu(id, inventory, this);
    }

    @Override
    public int getContainerSize() {
        return SLOTS;
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack stack : items) if (!stack.isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack getItem(int index) {
        return items.get(index);
    }

    @Override
    public ItemStack removeItem(int index, int amount) {
        // Only upgrade slots affect area work. Avoid an item-component lookup per ordinary seed, output, or
        // hoe operation while a hopper streams through the harvester.
        int family = index < SEED_START ? ValdaVik.upgradeFamily(items.get(index)) : -1;
        ItemStack result = ContainerHelper.removeItem(items, index, amount);
        if (!result.isEmpty()) {
            if (family == 3) resetAreaWork();
            if (family == 49) growthModules.stopIrrigation();
            setChanged();
        }
        return result;
    }

    @Override
    public ItemStack removeItemNoUpdate(int index) {
        // Same side effects as removeItem, but without marking changed.
        int family = index < SEED_START ? ValdaVik.upgradeFamily(items.get(index)) : -1;
        ItemStack result = ContainerHelper.takeItem(items, index);
        if (family == 3) resetAreaWork();
        if (family == 49) growthModules.stopIrrigation();
        return result;
    }

    /**
     * Cell indexes refer to the old area, so all cell-based work is forgotten.
     */
    private void resetAreaWork() {
        growthModules.clear();
        idleReadiness = progress = scanCursor = cursor = 0;
        cropChecks.clear();
        clearPending();
    }

    @Override
    public void setItem(int index, ItemStack stack) {
        // Trims the incoming stack in place: upgrades to upgradeSlotLimit, the hoe slot to one hoe
        // or nothing, and other slots to the container maximum. Area work resets when a family 3
        // item enters or leaves.
        int oldFamily = index < SEED_START ? ValdaVik.upgradeFamily(items.get(index)) : -1;
        if (index < SEED_START) stack.limitSize(upgradeSlotLimit(index, stack));
        else if (index == HOE_SLOT) stack.limitSize(isHoe(stack) ? 1 : 0);
        else stack.limitSize(getMaxStackSize(stack));

        items.set(index, stack);
        if (index < SEED_START &&
                (oldFamily == 3 || ValdaVik.upgradeFamily(stack) == 3)) resetAreaWork();
        if (oldFamily == 49) growthModules.stopIrrigation();
        setChanged();
    }

    @Override
    public boolean canPlaceItem(int index, ItemStack stack) {
        // Output slots accept any item here, unlike the face checks, which only let seeds in.
        return index == HOE_SLOT ? isHoe(stack) :
                index < SEED_START ? upgradeSlotLimit(index, stack) > 0 :
                index < OUTPUT_START ? isSeed(stack) :
                        index < OUTPUT_END;
    }

    @Override
    public boolean stillValid(Player player) {
        return Container.stillValidBlockEntity(this, player);
    }

    @Override
    public void clearContent() {
        // Clearing the contents also stops the harvester and resets its status.
        items.clear();
        resetAreaWork();
        enabled = false;
        status = STOPPED;
        setChanged();
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        // Sides allowed both ways get seeds and output, input-only sides get seeds, output-only
        // sides get output, and other sides get none.
        return inputSide(side) ? outputSide(side) ? ALL_SLOTS : INPUT_SLOTS :
                outputSide(side) ? OUTPUT_SLOTS : NO_SLOTS;
    }

    @Override
    public boolean canPlaceItemThroughFace(int index, ItemStack stack, Direction side) {
        return index >= SEED_START && index < OUTPUT_START && inputSide(side) && isSeed(stack);
    }

    @Override
    public boolean canTakeItemThroughFace(int index, ItemStack stack, Direction side) {
        return index >= OUTPUT_START && index < OUTPUT_END && outputSide(side);
    }
}
