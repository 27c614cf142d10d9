/*
 * Runs a chunk-area miner block: a 44-slot container, three fluid tanks and an energy buffer,
 * driven by tick() on the server. Each tick zeroes its counters, converts and moves legacy slot
 * contents, and pushes output to neighbours. While running, prepareStart() first scans the area's
 * columns over several ticks for the highest minable block; the cursor then walks down through the
 * area cell by cell via MiningCursor, skipping empty sections, filtered blocks and unbreakable
 * blocks. Broken blocks become drops placed by planDrops() into slots 6-41, or fluid stored by
 * storeFluid(). Progress lives in cursor, startY, status and the scan fields, which are saved and
 * reloaded, and setChanged() also shrinks the area when upgrades no longer allow it.
 */
package dev.valdavik;

import it.unimi.dsi.fastutil.ints.Int2ByteOpenHashMap;

import java.util.BitSet;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.DelegatingResourceHandler;
import net.neoforged.neoforge.transfer.RangedResourceHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.energy.SimpleEnergyHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.fluid.FluidStacksResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.VanillaContainerWrapper;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

// Slots 0-5 hold upgrades and modules, 6-41 the mined output; 42-43 are legacy slots
// that are emptied by migrateLegacyUpgrades().
public final class MinerBlockEntity extends BlockEntity
        implements WorldlyContainer, MenuProvider {
        public static final int MAX_TARGET_CHUNKS_PER_TICK = 1;
        public static final int MAX_SCAN_STEPS_PER_TICK = 32_768;
        /**
         * Remembers, across ticks, which sections of the target area were found to hold only air,
         * keyed like sectionStates in tick(). It lets tick() skip such a section in a chunk that
         * is not loaded, without loading it; it is cleared when a run starts and on load.
         */
        private final BitSet targetFreeSections = new BitSet();
        /**
         * Per-tick work counters, zeroed at the start of tick() and read through the package-level
         * accessors below; topTarget() also adds its own section checks to lastSectionChecks.
         */
        private int lastTargetChunkVisits;
        private int lastSectionChecks;
        private int lastScanSteps;
        private int lastFilterChecks;
        int lastSectionChecks() { return lastSectionChecks; }
        int lastScanSteps() { return lastScanSteps; }
        int lastFilterChecks() { return lastFilterChecks; }
        int lastTargetChunkVisits() { return lastTargetChunkVisits; }

        public static final int ENERGY_CAPACITY = 20_000_000;

        /**
         * Writes from planDrops() replace the whole 6-41 range at once, so those slots never
         * receive a partly placed drop list.
         */
        private final NonNullList<ItemStack> items =
                NonNullList.withSize(44, ItemStack.EMPTY);
        public static final int TANK_CAPACITY = 32_000;
        /**
         * Fractional progress carried between ticks by UpgradeTuning.budget(); it is saved
         * together with the base operation ticks as its scale, so a config change rescales it on
         * load.
         */
        private int speedRemainder = 0;
        /**
         * Linear index of the next cell to examine; MiningCursor maps it to a block position below
         * startY, and cursor divided by the layer size gives the number of layers already passed.
         */
        private int cursor = 0;
        /**
         * Status code set by tick(), prepareStart(), finish() and setRunning(); for example 2 when
         * energy is short of the tick's cost, 3 when drops do not fit, 8 while the start scan is
         * still running.
         */
        private int status = 0;
        /**
         * Integer.MIN_VALUE means no start layer has been chosen; startY() then reports the
         * level's max Y, and prepareStart() picks a real one.
         */
        private int startY = Integer.MIN_VALUE;
        /**
         * Area size in chunks, at least 1 and kept at or below areaLimit() by configureArea(),
         * setChanged() and loadAdditional().
         */
        private int widthChunks = 1;
        private int depthChunks = 1;
    private boolean running = false;
        /**
         * Fluid mode in effect when cursor and startY were set; when it no longer matches
         * fluidMode() the progress is dropped, because the two modes pick different targets.
         */
        private boolean scanFluidMode = false;
        /**
         * State of the surface scan spread over ticks by prepareStart(): whether a scan is open,
         * the next chunk to visit, the highest target Y found so far and that column's horizontal
         * offset within the area.
         */
        private boolean scanning = false;
        private int scanIndex = 0;
        private int scanTop = Integer.MIN_VALUE;
        private int scanOffset = 0;



        /**
         * Three tanks whose capacity for every fluid is read from config on each query, so a
         * config change applies without rebuilding the handler.
         */
        public final FluidStacksResourceHandler tanks = new FluidStacksResourceHandler(3, 0) {
                @Override
                protected int getCapacity(int index, FluidResource resource) {
                        return ModConfig.minerTankCapacity();
                }

                @Override
                protected void onContentsChanged(int index, FluidStack previous) {
                        MinerBlockEntity.this.setChanged();
                }
        };

        /**
         * Fluid view given to neighbours: only the first unlockedTanks() tanks are visible and
         * both insert paths report 0, so automation can only drain.
         */
        public final ResourceHandler<FluidResource> fluidOutput =
                        new DelegatingResourceHandler<>(tanks) {
                                @Override
                                public int size() {
                                        return unlockedTanks();
                                }

                                @Override
                                public int insert(int index, FluidResource resource, int amount,
                                                TransactionContext tx) {
                                        return 0;
                                }

                                @Override
                                public int insert(FluidResource resource, int amount,
                                                TransactionContext tx) {
                                        return 0;
                                }

                                @Override
                                public int extract(FluidResource requested, int amount,
                                                TransactionContext tx) {
                                        // Tanks are drained in index order until the request is
                                        // met; asking for 1500 with 1000 in tank 0 and 800 in tank
                                        // 1 takes 1000 and then 500.
                                        int removed = 0;
                                        for (int i = 0; i < size() && removed < amount; i++)
                                                removed += extract(i, requested, amount - removed, tx);
                                        return removed;
                                }
                        };

        /**
         * Exposes only output slots 6 through 41, the same range as getSlotsForFace(), so
         * automation never reaches the upgrade or legacy slots.
         */
        public final ResourceHandler<ItemResource> itemOutput =
                        new OutputOnlyHandler<>(RangedResourceHandler.of(
                                        VanillaContainerWrapper.of(this),
                                        6,
                                        42));

        /**
         * Built with zero limits; capacity is reported from config, and each insert first copies
         * the configured capacity and input limit into the handler's fields before delegating, so
         * config changes take effect on the next insert.
         */
        public final SimpleEnergyHandler energy =
                        new SimpleEnergyHandler(0, 0, 0) {
                        @Override
                        public long getCapacityAsLong() {
                                return ModConfig.minerEnergyCapacity();
                        }
                        @Override
                        public int insert(int amount,
                                        TransactionContext tx) {
                                this.capacity = ModConfig.minerEnergyCapacity();
                                this.maxInsert = ModConfig.value("miner.energyInputLimit");
                                return super.insert(amount, tx);
                        }
                                @Override
                                protected void onEnergyChanged(int previous) {
                                        MinerBlockEntity.this.setChanged();
                                }
                };

        public MinerBlockEntity(BlockPos pos, BlockState state) {
                super(ValdaVik.MINER_ENTITY.get(), pos, state);
        }

        /**
         * The mined region lies in front of the miner in its facing direction and spans
         * widthChunks by depthChunks chunks, as computed by ChunkArea.inFront.
         */
        public ChunkArea area() {
                Direction facing = getBlockState().getValue(MinerBlock.FACING);
                return ChunkArea.inFront(worldPosition.getX(), worldPosition.getZ(),
                                                                 facing.getStepX(),
                                                facing.getStepZ(), widthChunks, depthChunks);
        }

        /**
         * Returns the stack in the first upgrade slot (0-5) of the given family, or EMPTY; callers
         * test the item of that one stack, so a family spread over several slots relies on
         * upgradeSlotLimit() requiring identical stacks.
         */
        public ItemStack upgrade(int family) {
                for (int i = 0; i < 6; i++)
                        if (ValdaVik.upgradeFamily(items.get(i)) == family)
                                return items.get(i);
                return ItemStack.EMPTY;
        }

        /**
         * Sums the counts of every upgrade slot of the family, so three items in one slot and two
         * in another count as 5.
         */
        public int upgradeCount(int family) {
                int total = 0;
                for (int slot = 0; slot < 6; slot++)
                        if (ValdaVik.upgradeFamily(items.get(slot)) == family)
                                total += items.get(slot).getCount();
                return total;
        }

        /**
         * Tier of the first stack of the family, with negative results clamped to 0.
         */
        public int tier(int family) {
                return Math.max(0, ValdaVik.upgradeTier(upgrade(family), family));
        }

        public boolean hasAreaUpgrade() {
                return upgradeCount(3) > 0;
        }

        /**
         * Caps the tuned limit so width × depth × 256 × height stays within Integer.MAX_VALUE,
         * keeping int cell counts and the cursor from overflowing. With height 384: 256 × 384 =
         * 98304, 2147483647 / 98304 = 21845, and its square root truncates to 147, so neither side
         * may exceed 147 chunks. Without a level a height of 384 is assumed.
         */
        public int areaLimit() {
                int tuned = UpgradeTuning.areaLimit(
                                upgradeCount(3), tier(3));
                int height = level == null ? 384 : level.getHeight();
                int heightSafe = (int) Math.sqrt(Integer.MAX_VALUE / (256L * Math.max(1, height)));
                return Math.min(tuned, Math.max(1, heightSafe));
        }

        /**
         * Counted tank expansions (family 1), limited by config; each adds one tank beyond the
         * base tank.
         */
        public int tankUpgradeCount() {
                return Math.min(ModConfig.value("miner.tankExpansionLimit"),
                                upgradeCount(1));
        }

        /**
         * Output and legacy slots use the plain limit of 64; an upgrade slot is judged against the
         * stack it currently holds.
         */
        public int upgradeSlotLimit(int slot) {
                return slot < 6 ? upgradeSlotLimit(slot, items.get(slot)) : 64;
        }

        /**
         * Returns how many of input may occupy the upgrade slot. Slots outside 0-5, stacks with a
         * negative family and families 48-50 get 0; families 1, 3, 4 and 5 have a cap from config
         * and all others a cap of 1. Other slots of the same family must hold an identical stack
         * or the answer is 0, and their counts are deducted: a cap of 8 with 5 already elsewhere
         * leaves min(max stack size, 3) = 3.
         */
        public int upgradeSlotLimit(int slot, ItemStack input) {
                if (slot < 0 || slot >= 6) return 0;
                int family = ValdaVik.upgradeFamily(input);
                if (family < 0 || family == 48
                                || family == 49
                                || family == 50) return 0;
                int cap = family == 1 ? ModConfig.value("miner.tankExpansionLimit")
                                : family == 3 ? ModConfig.value("miner.areaUpgradeLimit")
                                : family == 4 ? ModConfig.value("miner.speedUpgradeLimit")
                                : family == 5 ? ModConfig.value("miner.efficiencyUpgradeLimit") : 1;
                int existing = 0;
                for (int other = 0; other < 6; other++) {
                        if (other == slot || ValdaVik.upgradeFamily(items.get(other)) != family) continue;
                        if (!ItemStack.isSameItemSameComponents(items.get(other), input)) return 0;
                        existing += items.get(other).getCount();
                }
                return Math.min(input.getMaxStackSize(), Math.max(0, cap - existing));
        }

        /**
         * Runs on every tick and on load. Stacks that cannot be placed stay where they are and are
         * retried on the next call. It calls BlockEntity's own setChanged(), bypassing the area
         * check in the override.
         */
        private void migrateLegacyUpgrades() {
                // Legacy obsidian is turned into the same number of processors in the output slots
                // before old upgrades/modules are moved into the upgrade slots.
                for (int slot : new int[] {0, 1, 2, 3, 4, 5, 42, 43}) {
                        // Only obsidian in upgrade or legacy slots is converted, the whole stack
                        // at once into one processor drop of equal count.
                        if (!items.get(slot).is(ValdaVik.OBSIDIAN.get())) continue;
                        var planned =
                                        planDrops(List.of(new ItemStack(
                                                        ValdaVik.PROCESSOR_ITEM.get(), items.get(slot).getCount())));
                        // A null plan means the processors would not fit in the output slots; the
                        // obsidian then stays for a later attempt.
                        if (planned != null) {
                                for (int i = 6;
                                                i < 42; i++)
                                        items.set(i, planned.get(i - 6));
                                items.set(slot, ItemStack.EMPTY);
                                super.setChanged();
                        }
                }
                boolean changed = false;
                // Legacy slots 42 and 43: contents move into empty upgrade slots as far as
                // upgradeSlotLimit() allows, and the rest into the output slots.
                for (int legacy = 42; legacy < 44; legacy++) {
                        if (items.get(legacy).isEmpty()) continue;
                        // Any non-empty legacy slot marks the entity changed, even when nothing
                        // could be moved.
                        changed = true;
                        // Only empty upgrade slots are filled, so installed upgrades are never
                        // merged or replaced; a limit of 0 leaves the slot empty and the loop
                        // tries the next one.
                        for (int slot = 0; slot < 6 && !items.get(legacy).isEmpty(); slot++) {
                                if (!items.get(slot).isEmpty()) continue;
                                int inserted = Math.min(items.get(legacy).getCount(),
                                                upgradeSlotLimit(slot, items.get(legacy)));
                                if (inserted > 0) {
                                        items.set(slot, items.get(legacy).copyWithCount(inserted));
                                        items.get(legacy).shrink(inserted);
                                }
                        }
                        if (items.get(legacy).isEmpty()) continue;
                        // Whatever still does not fit as an upgrade is planned as output; if that
                        // also fails, the legacy slot keeps its contents.
                        var overflow = planDrops(List.of(items.get(legacy)));
                        if (overflow == null) continue;
                        for (int slot = 6;
                                        slot < 42; slot++)
                                items.set(slot, overflow.get(slot - 6));
                        items.set(legacy, ItemStack.EMPTY);
                }
                if (changed) super.setChanged();
        }

        public int widthChunks() {
                return widthChunks;
        }

        public int depthChunks() {
                return depthChunks;
        }

        /**
         * Changes the area only while stopped, with an area upgrade installed and both sides in
         * 1..areaLimit(); an unchanged size also returns false. A change resets progress because
         * the cursor indexes cells of the old area, and a block update with flags 3 lets clients
         * see the new size.
         */
        public boolean configureArea(int width, int depth) {
                if (running
                                || !hasAreaUpgrade()
                                || width < 1
                                || depth < 1
                                || width > areaLimit()
                                || depth > areaLimit()
                                || width == widthChunks && depth == depthChunks) return false;
                widthChunks = width;
                depthChunks = depth;
                cursor = 0;
                startY = Integer.MIN_VALUE;
                status = 0;
                setChanged();
                if (level != null)
                        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
                return true;
        }

        /**
         * Enforces the area limit on every change: if areaLimit() has fallen below the configured
         * size, for example after area upgrades are removed, both sides are clamped, the run stops
         * and progress is reset, so a 4 × 3 area under a limit of 2 becomes 2 × 2. The null check
         * covers calls made before the items field initializer has run.
         */
        @Override
        public void setChanged() {
                int limit = items == null ? 1 : areaLimit();
                if (items != null && (widthChunks > limit || depthChunks > limit)) {
                        widthChunks = Math.min(widthChunks, limit);
                        depthChunks = Math.min(depthChunks, limit);
                        cursor = 0;
                        startY = Integer.MIN_VALUE;
                        running = false;
                        status = 0;
                        if (level != null)
                                level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
                }
                super.setChanged();
        }

        public int cursor() {
                return cursor;
        }

        public int status() {
                return status;
        }

        public boolean running() {
                return running;
        }

        /**
         * Start layer with the sentinel replaced by the level's max Y, or 0 when there is no
         * level.
         */
        public int startY() {
                return startY == Integer.MIN_VALUE ? (level == null ? 0 : level.getMaxY()) : startY;
        }

        /**
         * Layer the cursor is on: startY() minus the whole layers passed, never below min Y. With
         * startY 100, a layer size of 256 and cursor 600, that is 100 − 2 = 98.
         */
        public int currentLayer() {
                return level == null ? 0 : Math.max(level.getMinY(), startY() - cursor / MiningCursor.layerSize(area()));
        }

        /**
         * Called when the cursor passes the last cell or no target remains; status becomes 5 and
         * progress is cleared, so the next start scans from the surface again.
         */
        private void finish() {
                running = false;
                status = 5;
                cursor = 0;
                startY = Integer.MIN_VALUE;
                speedRemainder = 0;
                setChanged();
        }

        /**
         * Scans up to performance.startupChunksPerTick chunks of the area per call for the highest
         * target block, continuing the same scan on later calls. Returns false while chunks remain
         * (status 8) or when no target exists (after finish()), and true once startY and cursor
         * are ready for mining.
         */
        private boolean prepareStart() {
                if (!(level instanceof ServerLevel server)) return false;
                ChunkArea target = area();
                // Progress made under the other mode is dropped because fluid mode counts fluids
                // as targets and reads a different heightmap.
                if (scanFluidMode != fluidMode()) {
                        cursor = 0;
                        startY = Integer.MIN_VALUE;
                        scanFluidMode = fluidMode();
                }
                // A new scan starts below min Y, so the first column with any target replaces it.
                if (!scanning) {
                        scanning = true;
                        scanIndex = 0;
                        scanTop = server.getMinY() - 1;
                        scanOffset = 0;
                }
                // Sizes in blocks and in chunks; the chunk counts come from dividing block widths
                // by 16, which presumes ChunkArea yields whole chunks.
                int width = target.maxX() - target.minX() + 1;
                int columns = width / 16;
                int rows = (target.maxZ() - target.minZ() + 1) / 16;
                for (int chunks = 0;
                                chunks < ModConfig.value("performance.startupChunksPerTick") && scanIndex < columns * rows;
                                chunks++) {
                        // Chunks are visited row by row: with 3 columns, scanIndex 4 is column 1
                        // of row 1.
                        int localX = scanIndex % columns;
                        int localZ = scanIndex / columns;
                        int originX = target.minX() + localX * 16;
                        int originZ = target.minZ() + localZ * 16;
                        LevelChunk chunk = server.getChunk(
                                        Math.floorDiv(originX, 16), Math.floorDiv(originZ, 16));
                        boolean fluid = fluidMode();
                        boolean floor = dirtReplacement();
                        // Per-chunk cache of section emptiness for topTarget(): 0 unknown, 1 only
                        // air, 2 has blocks, started fresh for each chunk.
                        byte[] targetSections = new byte[chunk.getSections().length];
                        BlockPos.MutableBlockPos scanPos = new BlockPos.MutableBlockPos();
                        for (int dz = 0; dz < 16; dz++) {
                                for (int dx = 0; dx < 16; dx++) {
                                        int top = topTarget(server, chunk, originX + dx, originZ + dz,
                                                        fluid, floor, targetSections, scanPos);
                                        // Row-major block offset inside the whole area; 32 blocks
                                        // wide, chunk column 1, row 0, dx 3 and dz 2 give (0 + 2)
                                        // × 32 + 16 + 3 = 83.
                                        int offset = (localZ * 16 + dz) * width + localX * 16 + dx;
                                        // A higher top wins; at equal height the smaller offset
                                        // wins, so the result does not depend on which chunk was
                                        // scanned first.
                                        if (top > scanTop || top == scanTop && offset < scanOffset) {
                                                scanTop = top;
                                                scanOffset = offset;
                                        }
                                }
                        }
                        scanIndex++;
                }
                // Scan unfinished: report status 8 and let tick() call again next tick.
                if (scanIndex < columns * rows) {
                        status = 8;
                        setChanged();
                        return false;
                }
                scanning = false;
                SurfaceScan.Result surface = new SurfaceScan.Result(scanTop, scanOffset);
                // A cursor without a start layer is taken as progress measured from max Y.
                if (startY == Integer.MIN_VALUE && cursor > 0) startY = server.getMaxY();
                // Resume only when a start layer exists, the last run did not finish, and the
                // cursor is still inside the area.
                boolean resume = startY != Integer.MIN_VALUE && status != 5
                                && cursor < MiningCursor.total(target, server.getMinY(), startY());
                // No column had a target, so the area is already mined out.
                if (surface.topY() < server.getMinY()) {
                        finish();
                        return false;
                }
                // A fresh run begins at the highest target layer and its first target cell,
                // skipping empty layers above.
                if (!resume) {
                        startY = surface.topY();
                        cursor = surface.firstOffset();
                } else if (surface.topY() < currentLayer()) {
                        cursor = (startY - surface.topY()) * MiningCursor.layerSize(target)
                                        + surface.firstOffset();
                }
                return true;
        }

        /**
         * Stopping keeps cursor and startY so a later start can resume; starting discards any open
         * scan and the empty-section memory and scans afresh. Status becomes 1 only if
         * prepareStart() completes within this call; otherwise the status it left stays, such as 8
         * while scanning or 5 when nothing remains.
         */
        public void setRunning(boolean nextRunning) {
                if (!nextRunning) {
                        running = false;
                        scanning = false;
                        status = 0;
                        setChanged();
                        return;
                }
                running = true;
                scanning = false;
                targetFreeSections.clear();
                if (prepareStart()) status = 1;
                setChanged();
        }

        /**
         * Decides whether an upgrade slot may be emptied. Families 3, 0 and 42 and above are
         * locked while running; family 0 also stays while any tank holds fluid. For tank
         * expansions the remaining tanks are 1 + tankUpgradeCount() minus this stack, at least 1,
         * and every tank past them must be empty: with 2 counted expansions all in this slot only
         * tank 0 remains, so tanks 1 and up must be empty.
         */
        public boolean mayRemoveUpgrade(int slot) {
                int family = ValdaVik.upgradeFamily(items.get(slot));
                if ((family == 3 || family == 0
                                || family >= 42)
                                && running) return false;
                if (family == 0) {
                        for (int tank = 0; tank < 3; tank++)
                                if (tanks.getAmountAsLong(tank) > 0) return false;
                }
                if (family != 1) return true;
                int retained = Math.max(1, 1 + tankUpgradeCount() - getItem(slot).getCount());
                for (int tank = retained; tank < unlockedTanks(); tank++)
                        if (tanks.getAmountAsLong(tank) > 0) return false;
                return true;
        }

        private void advance() {
                cursor++;
        }

        /**
         * Every miner.outputInterval ticks, pushes up to miner.itemOutputLimit items in total and
         * miner.fluidOutputLimit per tank into neighbouring handlers on automation sides. The
         * interval must be positive, as floorMod by zero throws.
         */
        private void outputToNeighbors(ServerLevel server) {
                if (!ModConfig.flag("miner.autoOutput")) return;
                int interval = ModConfig.value("miner.outputInterval");
                // Adding the packed position spreads different miners over different ticks of the
                // interval.
                if (Math.floorMod(server.getGameTime() + worldPosition.asLong(), interval) != 0)
                        return;
                int items = ModConfig.value("miner.itemOutputLimit");
                int fluids = ModConfig.value("miner.fluidOutputLimit");
                int[] fluidLimit = {fluids, fluids, fluids};
                var directions = Direction.values();
                // The first side tried rotates each interval: interval 20 at game time 140 gives
                // 140 / 20 = 7, and 7 mod 6 = 1, so sides start at index 1.
                int offsetStart = Math.floorMod(server.getGameTime() / interval, directions.length);
                for (int offset = 0; offset < directions.length; offset++) {
                        Direction side = directions[(offsetStart + offset) % directions.length];
                        if (!isAutomationSide(side)) continue;
                        BlockPos neighbor = worldPosition.relative(side);
                        // Neighbours in unloaded chunks are skipped rather than loaded.
                        if (!server.hasChunkAt(neighbor)) continue;
                        if (items > 0) {
                                var target = server.getCapability(Capabilities.Item.BLOCK, neighbor, side.getOpposite());
                                // The item budget shrinks by what each push reports, so one limit
                                // is shared by all sides.
                                if (target != null) items -= AutomationTransfer.push(itemOutput, target,
                                                items, null);
                        }
                        if (unlockedTanks() > 0) {
                                var target = server.getCapability(Capabilities.Fluid.BLOCK, neighbor, side.getOpposite());
                                // Each tank is pushed through its own single-index view so it
                                // spends only its own limit, which is shared across sides.
                                if (target != null)
                                        for (int tank = 0; tank < unlockedTanks(); tank++)
                                                if (fluidLimit[tank] > 0)
                                                        fluidLimit[tank] -= AutomationTransfer.push(
                                                                        RangedResourceHandler.ofSingleIndex(
                                                                                        fluidOutput, tank),
                                                                        target,
                                                                        fluidLimit[tank], null);
                        }
                }
        }

        /**
         * Server only. Migration and output run every tick even when stopped; mining happens only
         * while running, and past that point the finally block marks the entity changed on every
         * path.
         */
        public void tick() {
                if (!(level instanceof ServerLevel server)) return;
                lastTargetChunkVisits = 0;
                lastSectionChecks = 0;
                lastScanSteps = 0;
                lastFilterChecks = 0;
                migrateLegacyUpgrades();
                outputToNeighbors(server);
                if (!running) return;
                try {
                        // Mining proceeds at once when a start layer exists and no scan is
                        // pending; otherwise prepareStart() continues the scan and mining begins
                        // only on the call where it returns true.
                        if ((startY != Integer.MIN_VALUE && !scanning && status != 8)
                                        || prepareStart()) {
                                ChunkArea target = area();
                                // The fluid mode changed since progress was recorded: stop and
                                // reset rather than mine with targets chosen under the other mode.
                                if (scanFluidMode != fluidMode()) {
                                        running = false;
                                        cursor = 0;
                                        startY = Integer.MIN_VALUE;
                                        status = 0;
                                        setChanged();
                                        return;
                                }
                                if (fluidMode()) {
                                        // With pausing on full fluid enabled, full tanks hold the
                                        // miner at status 7 without spending any steps.
                                        if (ModConfig.flag("miner.pauseOnFullFluid") && allTanksFull()) {
                                                status = 7;
                                                return;
                                        }
                                        // While paused, a waiting cell that is a source fluid
                                        // which still cannot fit keeps the miner paused; otherwise
                                        // mining resumes and the cell is retried.
                                        if (ModConfig.flag("miner.pauseOnFullFluid")
                                                        && status == 7
                                                        && cursor < MiningCursor.total(
                                                                        target, server.getMinY(), startY())) {
                                                var waitingCell = MiningCursor.cell(target, startY(), cursor);
                                                var waitingState = server.getBlockState(new BlockPos(
                                                                waitingCell.x(), waitingCell.y(), waitingCell.z()));
                                                var waitingFluid = waitingState.getFluidState();
                                                if (isFluidBlock(waitingState)
                                                                && waitingFluid.isSource()
                                                                && !canStoreFluid(FluidResource.of(
                                                                                waitingFluid.getType()),
                                                                                ModConfig.value(
                                                                                                "miner.sourceFluidAmount")))
                                                        return;
                                        }
                                }
                                // Speed (family 4) and efficiency (family 5) counts and tiers
                                // decide how many blocks this tick may break and the energy cost
                                // charged once for the tick.
                                int speedUpgrades = upgradeCount(4);
                                int efficiencyUpgrades = upgradeCount(5);
                                UpgradeTuning.Budget budget =
                                                UpgradeTuning.budget(
                                                                speedUpgrades,
                                                                speedRemainder,
                                                                tier(4));
                                int unitCost =
                                                UpgradeTuning.powerDraw(
                                                                speedUpgrades,
                                                                tier(4),
                                                                efficiencyUpgrades,
                                                                tier(5));
                                int mined = 0;
                                // With no block allowed, the remainder carries forward so progress
                                // accumulates; when blocks are allowed, the new remainder is
                                // stored only once a block actually breaks.
                                if (budget.blocks() == 0) {
                                        speedRemainder = budget.remainder();
                                }
                                boolean fluid = fluidMode();
                                boolean replace = dirtReplacement();
                                BlockState replacement = ModConfig.replacementState();
                                // Filter (family 46) keeps only matching blocks; void (family 47)
                                // deletes matching drops.
                                boolean filterActive = upgradeCount(46) > 0;
                                boolean voidActive = upgradeCount(47) > 0;
                                FilterRules rules =
                                                filterActive ? moduleRules(46) : null;
                                FilterRules voidRules =
                                                voidActive ? moduleRules(47) : null;
                                // Per-tick caches: filter results by block state identity, and
                                // section emptiness by sectionKey, where 0 (the map's default for
                                // a missing key) is unknown, 1 only air and 2 has blocks.
                                IdentityHashMap<BlockState, Boolean> filterCache =
                                                new IdentityHashMap<>();
                                Int2ByteOpenHashMap sectionStates = new Int2ByteOpenHashMap();
                                // A crusher (family 44) replaces every drop with sand for the sand
                                // crusher item and gravel otherwise.
                                boolean crusher = upgradeCount(44) > 0;
                                Item crushedDrop =
                                                crusher
                                                                ? upgrade(44)
                                                                                .is(ValdaVik.SAND_CRUSHER.get())
                                                                                        ? Items.SAND
                                                                                        : Items.GRAVEL
                                                                : null;
                                // Created lazily, at most once per tick, only when a block is
                                // about to be broken.
                                ServerPlayer minerPlayer = null;
                                ItemStack tool = null;
                                // Distinct chunks loaded during this tick, capped by
                                // performance.newChunksPerTick.
                                HashSet<Long> newChunks = new HashSet<>(
                                                ModConfig.value("performance.newChunksPerTick"));
                                LevelChunk mining = null;
                                int miningChunkX = Integer.MIN_VALUE;
                                int miningChunkZ = Integer.MIN_VALUE;
                                // Local chunk counts and origin chunk of the area, used only to
                                // build sectionKey; they shadow the fields of the same names.
                                int widthChunks = (target.maxX() - target.minX() + 1) / 16;
                                int depthChunks = (target.maxZ() - target.minZ() + 1) / 16;
                                int originX = Math.floorDiv(target.minX(), 16);
                                int originZ = Math.floorDiv(target.minZ(), 16);
                                int total = MiningCursor.total(
                                                target, server.getMinY(), startY());
                                BlockPos.MutableBlockPos cursorPos = new BlockPos.MutableBlockPos();
                                // Each step examines one cell or skips one empty section, whether
                                // or not a block breaks, so the step limit bounds a tick's work
                                // even in open air.
                                for (int scan = 0; scan < ModConfig.value("performance.scanStepsPerTick"); scan++) {
                                        lastScanSteps++;
                                        if (cursor >= total) {
                                                finish();
                                                return;
                                        }
                                        var cell = MiningCursor.cell(target, startY(), cursor);
                                        cursorPos.set(cell.x(), cell.y(), cell.z());
                                        // Section index counted from min Y, matching the keys kept
                                        // across ticks.
                                        int chunkX = Math.floorDiv(cursorPos.getX(), 16);
                                        int chunkZ = Math.floorDiv(cursorPos.getZ(), 16);
                                        int sectionIndex = Math.floorDiv(
                                                        cursorPos.getY() - server.getMinY(), 16);
                                        // This key is shared by sectionStates and
                                        // targetFreeSections: section index × chunk count, plus
                                        // the chunk's row-major index in the area. In a 2 × 3
                                        // area, section 4 of relative chunk (1, 2) gives 4 × 6 + 2
                                        // × 2 + 1 = 29.
                                        int sectionKey = sectionIndex * widthChunks * depthChunks
                                                        + (chunkZ - originZ) * widthChunks
                                                        + chunkX - originX;
                                        if (chunkX != miningChunkX || chunkZ != miningChunkZ) {
                                                long packed = ChunkPos.pack(chunkX, chunkZ);
                                                LevelChunk loaded =
                                                                server.getChunkSource()
                                                                                .getChunkNow(chunkX, chunkZ);
                                                // The chunk is not loaded and an earlier tick saw
                                                // this section empty: skip the section without
                                                // loading the chunk.
                                                if (loaded == null
                                                                && targetFreeSections.get(sectionKey)) {
                                                        cursor += MiningCursor.emptySectionSpan(
                                                                        target,
                                                                        startY(), cursor,
                                                                        server.getMinY());
                                                        continue;
                                                }
                                                // New chunks may be loaded for at most
                                                // performance.newChunksPerTick distinct chunks per
                                                // tick; past that the tick ends with status 1 and
                                                // the same cell is retried next tick.
                                                if (loaded == null) {
                                                        if (!newChunks.contains(packed)
                                                                        && newChunks.size() >= ModConfig.value(
                                                                                                        "performance.newChunksPerTick")) {
                                                                status = 1;
                                                                return;
                                                        }
                                                        newChunks.add(packed);
                                                        lastTargetChunkVisits = newChunks.size();
                                                        loaded = server.getChunk(chunkX, chunkZ);
                                                }
                                                mining = loaded;
                                                miningChunkX = chunkX;
                                                miningChunkZ = chunkZ;
                                        }
                                        // The section comes from the chunk's own index so it
                                        // matches the block read below.
                                        var section = mining.getSection(mining.getSectionIndex(cursorPos.getY()));
                                        int sectionState = sectionStates.get(sectionKey);
                                        // First visit to the section in this tick: check it once
                                        // and record the answer in both caches.
                                        if (sectionState == 0) {
                                                lastSectionChecks++;
                                                boolean empty = section.hasOnlyAir();
                                                sectionState = empty ? 1 : 2;
                                                sectionStates.put(sectionKey, (byte) sectionState);
                                                targetFreeSections.set(sectionKey, empty);
                                        }
                                        // All-air section: the cursor jumps by the span
                                        // MiningCursor gives for the rest of that section.
                                        if (sectionState == 1) {
                                                cursor += MiningCursor.emptySectionSpan(
                                                                target,
                                                                startY(), cursor,
                                                                server.getMinY());
                                                continue;
                                        }
                                        var state = mining.getBlockState(cursorPos);
                                        // In replacement mode the placed floor block is passed
                                        // over so it is not mined again.
                                        if (replace && state.is(replacement.getBlock())) {
                                                advance();
                                                continue;
                                        }
                                        // Air, unbreakable blocks (negative destroy speed) and
                                        // blocks with block entities are left in place.
                                        if (state.isAir() || state.getDestroySpeed(server, cursorPos) < 0.0F
                                                        || state.hasBlockEntity()) {
                                                advance();
                                                continue;
                                        }
                                        // Only a fluid's own block counts as fluid; the filter is
                                        // not applied to it and it never yields item drops.
                                        boolean fluidClass = isFluidBlock(state);
                                        // Filter results are computed once per block state per
                                        // tick from the block's item form; a block that does not
                                        // match is left standing.
                                        if (!fluidClass && filterActive) {
                                                Boolean kept = filterCache.get(state);
                                                if (kept == null) {
                                                        lastFilterChecks++;
                                                        kept =
                                                                        rules.matches(
                                                                                        new ItemStack(state
                                                                                                        .getBlock()
                                                                                                        .asItem()),
                                                                                        state,
                                                                                        server.registryAccess());
                                                        filterCache.put(state, kept);
                                                }
                                                if (!kept) {
                                                        advance();
                                                        continue;
                                                }
                                        }
                                        // The budget and energy checks come after the skips, so
                                        // passing over cells costs nothing.
                                        if (mined >= budget.blocks()) {
                                                status = 1;
                                                return;
                                        }
                                        // Energy is checked only before the first break because
                                        // unitCost pays for the whole tick's budget and is charged
                                        // once.
                                        if (mined == 0
                                                        && energy.getAmountAsLong() < unitCost) {
                                                status = 2;
                                                return;
                                        }
                                        if (minerPlayer == null)
                                                minerPlayer = FakePlayerFactory.getMinecraft(server);
                                        // A protected position or a cancelled break event stops
                                        // the miner with status 6 instead of skipping the block.
                                        if (!server.mayInteract(minerPlayer, cursorPos)
                                                        || NeoForge.EVENT_BUS.post(
                                                                        new BreakBlockEvent(
                                                                                        server,
                                                                                        cursorPos.immutable(),
                                                                                        state,
                                                                                        minerPlayer))
                                                                        .isCanceled()) {
                                                running = false;
                                                status = 6;
                                                setChanged();
                                                return;
                                        }
                                        FluidState fluidState = state.getFluidState();
                                        // Fluid mode: the fluid is inserted inside a transaction
                                        // that is committed only after the block is removed, and
                                        // closing it uncommitted rolls the insert back. The stored
                                        // amount must equal sourceAmount to count as fitting.
                                        if (fluid && fluidClass) {
                                                boolean discard = false;
                                                try (Transaction transaction =
                                                                Transaction.openRoot()) {
                                                        int sourceAmount =
                                                                        ModConfig.value(
                                                                                        "miner.sourceFluidAmount");
                                                        // Flowing fluid is only stored when recovery of flowing fluid is enabled.
                                                        boolean fits =
                                                                        !fluidState.isSource()
                                                                                        && !ModConfig.flag(
                                                                                                        "miner.recoverFlowingFluid")
                                                                                        || storeFluid(
                                                                                                        FluidResource.of(fluidState
                                                                                                                        .getType()),
                                                                                                        sourceAmount,
                                                                                                        transaction)
                                                                                        == sourceAmount;
                                                        // Fluid that does not fit either pauses the miner
                                                        // with status 7 or is removed without being stored.
                                                        if (!fits) {
                                                                if (ModConfig.flag("miner.pauseOnFullFluid")) {
                                                                        status = 7;
                                                                        setChanged();
                                                                        return;
                                                                }
                                                                // Tanks are full: the fluid is removed without being stored.
                                                                discard = true;
                                                        } else if (!server.setBlock(
                                                                        cursorPos,
                                                                        Blocks.AIR.defaultBlockState(),
                                                                        3)) {
                                                                running = false;
                                                                status = 6;
                                                                return;
                                                        } else transaction.commit();
                                                }
                                                // This removal happens after the transaction has
                                                // closed, so any partial insert is already rolled
                                                // back.
                                                if (discard && !server.setBlock(
                                                                cursorPos,
                                                                Blocks.AIR.defaultBlockState(),
                                                                3)) {
                                                        running = false;
                                                        status = 6;
                                                        return;
                                                }
                                        } else {
                                                // The enchanted tool is built once per tick and only
                                                // when real drops are needed.
                                                if (tool == null && !crusher && !fluidClass)
                                                        tool = miningTool(server);
                                                // Fluid blocks outside fluid mode give no drops and
                                                // are just removed; the crusher gives a fixed count
                                                // per block from config.
                                                List<ItemStack> drops = fluidClass
                                                                ? List.of()
                                                                : crusher
                                                                                ? List.of(new ItemStack(
                                                                                                crushedDrop,
                                                                                                ModConfig.value(crushedDrop == Items.SAND ? "miner.sandPerBlock"
                                                                                                                : "miner.gravelPerBlock")))
                                                                                : Block.getDrops(state, server, cursorPos, null,
                                                                                                minerPlayer, tool);
                                                if (voidActive)
                                                        drops =
                                                                        drops.stream()
                                                                                        .filter(drop -> !voidRules.matches(
                                                                                                        drop,
                                                                                                        server
                                                                                                                        .registryAccess()))
                                                                                        .toList();
                                                // Drops are placed on copies first; if they do not
                                                // all fit, the block stays intact and status 3 is
                                                // reported.
                                                var planned =
                                                                drops.isEmpty()
                                                                                ? null
                                                                                : planDrops(drops);
                                                if (!drops.isEmpty() && planned == null) {
                                                        status = 3;
                                                        return;
                                                }
                                                // The replacement floor block goes only where a
                                                // non-fluid block was mined; every other cell
                                                // becomes air.
                                                if (!server.setBlock(
                                                                cursorPos,
                                                                replace && !isFluidBlock(state)
                                                                                ? replacement
                                                                                : Blocks.AIR.defaultBlockState(),
                                                                3)) {
                                                        running = false;
                                                        status = 6;
                                                        setChanged();
                                                        return;
                                                }
                                                if (planned != null)
                                                        for (int i = 6; i < 42;
                                                                        i++)
                                                                items.set(i, planned.get(i - 6));
                                        }
                                        sectionStates.remove(sectionKey); // recount after the section changed
                                        // The first broken block of the tick pays the tick's
                                        // energy cost and commits the speed remainder.
                                        if (mined == 0) {
                                                energy.set((int) energy.getAmountAsLong() - unitCost);
                                                speedRemainder = budget.remainder();
                                        }
                                        mined++;
                                        status = 1;
                                        advance();
                                        // Reaching the last cell ends the run at once.
                                        if (cursor >= MiningCursor.total(
                                                        target, server.getMinY(), startY())) {
                                                finish();
                                                return;
                                        }
                                        // After a break in fluid mode, full tanks pause the miner
                                        // before the next cell.
                                        if (fluid
                                                        && ModConfig.flag("miner.pauseOnFullFluid")
                                                        && allTanksFull()) {
                                                status = 7;
                                                setChanged();
                                                return;
                                        }
                                }
                                // Step limit used up: finish if the cursor ended past the last
                                // cell, otherwise report that work continues.
                                if (cursor >= MiningCursor.total(target, server.getMinY(), startY())) {
                                        finish();
                                        return;
                                }
                                status = 1;
                        }
                } finally {
                        setChanged();
                }
        }

        public boolean dirtReplacement() {
                return upgradeCount(43) > 0;
        }

        /**
         * Cached filter rules for families 46 and 47 (index family − 46); rules are read again
         * only when the installed stack differs from the copy taken last time.
         */
        private final ItemStack[] ruleSnapshots = {ItemStack.EMPTY, ItemStack.EMPTY};
        private final FilterRules[] ruleCache = {new FilterRules(List.of()), new FilterRules(List.of())};

        /**
         * Valid only for families 46 and 47; any other family indexes outside the two-element
         * arrays.
         */
        private FilterRules moduleRules(int family) {
                int kind = family - 46;
                ItemStack stack = upgrade(family);
                if (!ItemStack.isSameItemSameComponents(stack, ruleSnapshots[kind])) {
                        ruleSnapshots[kind] = stack.copy();
                        ruleCache[kind] = FilterRules.read(stack);
                }
                return ruleCache[kind];
        }

        /**
         * Level taken from the family-42 item: 3, 2 or 1 for the matching fortune item, 0
         * otherwise.
         */
        public int fortuneLevel() {
                return upgrade(42).is(ValdaVik.FORTUNE_3.get()) ? 3
                     : upgrade(42).is(ValdaVik.FORTUNE_2.get()) ? 2
                     : upgrade(42).is(ValdaVik.FORTUNE_1.get()) ? 1 : 0;
        }

        /**
         * Builds a fresh netherite pickaxe for Block.getDrops, enchanted with silk touch when the
         * family-42 item is the silk touch item, otherwise with fortune at fortuneLevel() when
         * that is above 0.
         */
        public ItemStack miningTool(ServerLevel server) {
                ItemStack tool = Items.NETHERITE_PICKAXE.getDefaultInstance();
                Registry<Enchantment> enchantments = server.registryAccess()
                                .lookupOrThrow(Registries.ENCHANTMENT);
                if (upgrade(42).is(ValdaVik.SILK_TOUCH.get()))
                        tool.enchant(enchantments.getOrThrow(Enchantments.SILK_TOUCH), 1);
                else if (fortuneLevel() > 0)
                        tool.enchant(enchantments.getOrThrow(Enchantments.FORTUNE), fortuneLevel());
                return tool;
        }

        public boolean hasFluidRecovery() {
                return upgradeCount(0) > 0;
        }

        public boolean fluidMode() {
                return hasFluidRecovery();
        }

        /**
         * True only when every active tank (1 + tankUpgradeCount()) is at capacity and at least
         * one tank is unlocked; without fluid recovery and with all tanks empty it is false.
         */
        private boolean allTanksFull() {
                for (int i = 0; i < 1 + tankUpgradeCount(); i++)
                        if (tanks.getAmountAsLong(i) < ModConfig.minerTankCapacity()) return false;
                return unlockedTanks() > 0;
        }

        /**
         * A block counts as fluid only when it is the fluid's own block, so a waterlogged block,
         * whose block differs from water's, does not.
         */
        private static boolean isFluidBlock(BlockState state) {
                FluidState fluid = state.getFluidState();
                return !fluid.isEmpty() && state.getBlock() == fluid.createLegacyBlock().getBlock();
        }

        /**
         * Returns the Y of the highest target in the column, or min Y − 1 when there is none. It
         * starts at the heightmap (WORLD_SURFACE in fluid mode so fluids are included, OCEAN_FLOOR
         * otherwise), walks down, and uses the shared sections cache to skip all-air sections.
         */
        private int topTarget(ServerLevel server, LevelChunk chunk, int x, int z, boolean fluid,
                        boolean floor, byte[] sections, BlockPos.MutableBlockPos pos) {
                pos.set(x, 0, z);
                // The replacement state is consulted only when floor is true.
                var replacement = floor
                                ? ModConfig.replacementState() : Blocks.DIRT.defaultBlockState();
                int surface = chunk.getHeight(
                                fluid
                                                ? Heightmap.Types.WORLD_SURFACE
                                                : Heightmap.Types.OCEAN_FLOOR,
                                x,
                                z);
                for (int y = surface; y >= server.getMinY(); y--) {
                        int sectionIndex = chunk.getSectionIndex(y);
                        byte state = sections[sectionIndex];
                        if (state == 0) {
                                var section = chunk.getSection(sectionIndex);
                                lastSectionChecks++;
                                boolean empty = section.hasOnlyAir();
                                state = (byte) (empty ? 1 : 2);
                                sections[sectionIndex] = state;
                        }
                        if (state == 1) {
                                // Jump to the bottom of the empty section.
                                y = Math.max(
                                        server.getMinY(),
                                        Math.floorDiv(y, 16) * 16);
                                continue;
                        }
                        BlockState candidate = chunk.getBlockState(pos.setY(y));
                        // Fluids count as targets only in fluid mode; other blocks use the same
                        // skip rules as tick(): air, unbreakable blocks, block entities and the
                        // replacement floor.
                        if (fluid && isFluidBlock(candidate)) return y;
                        if (!candidate.isAir()
                                        && !isFluidBlock(candidate)
                                        && !candidate.hasBlockEntity()
                                        && candidate.getDestroySpeed(server, pos) >= 0.0F
                                        && !(floor
                                                        && candidate.is(replacement.getBlock())))
                                return y;
                }
                return server.getMinY() - 1;
        }

        /**
         * Inserts up to amount into the active tanks within the caller's transaction and returns
         * how much went in; tick() treats anything short of amount as not fitting.
         */
        private int storeFluid(FluidResource resource, int amount, TransactionContext transaction) {
                int inserted = 0;
                for (int phase = 0; phase < 2; phase++)
                        for (int i = 0; i < 1 + tankUpgradeCount() && inserted < amount; i++)
                                                                // Tanks already holding this fluid are filled before
                                                                // empty ones.
                                                                if (phase == 0
                                                                                ? tanks.getResource(i)
                                                                                                .equals(resource)
                                                                                : tanks.getResource(i)
                                                                                                .isEmpty())
                                                                        inserted += tanks.insert(
                                                                                        i,
                                                                                        resource,
                                                                                        amount - inserted,
                                                                                        transaction);
                return inserted;
        }

        /**
         * Estimates, without a transaction, whether amount fits by summing the free space of
         * active tanks that are empty or already hold this fluid.
         */
        private boolean canStoreFluid(FluidResource resource, int amount) {
                long available = 0;
                for (int i = 0; i < 1 + tankUpgradeCount(); i++) {
                        FluidResource existing = tanks.getResource(i);
                        if (existing.isEmpty() || existing.equals(resource))
                                available += Math.max(
                                                0,
                                                ModConfig.minerTankCapacity()
                                                                - tanks.getAmountAsLong(i));
                }
                return available >= amount;
        }

        /**
         * Simulates placing every drop into copies of slots 6-41, topping up matching stacks first
         * and then filling empty slots; returns the 36 new stacks, or null if any drop does not
         * fully fit, leaving items untouched either way. With 60 of an item in a slot whose max is
         * 64 and a drop of 10, 4 merge and 6 go to the first empty slot.
         */
        private NonNullList<ItemStack> planDrops(List<ItemStack> drops) {
                var result =
                                NonNullList.<ItemStack>withSize(
                                                36, ItemStack.EMPTY);
                for (int i = 0; i < 36; i++)
                        result.set(i, items.get(i + 6).copy());
                for (ItemStack source : drops) {
                        ItemStack remaining = source.copy();
                        for (int phase = 0; phase < 2; phase++) {
                                for (int i = 0; i < result.size() && !remaining.isEmpty(); i++) {
                                        ItemStack slot = result.get(i);
                                        if (phase == 0
                                                        && !slot.isEmpty()
                                                        && ItemStack.isSameItemSameComponents(slot, remaining)) {
                                                int amount = Math.min(
                                                                remaining.getCount(),
                                                                slot.getMaxStackSize() - slot.getCount());
                                                if (amount > 0) {
                                                        slot.grow(amount);
                                                        remaining.shrink(amount);
                                                }
                                        } else if (phase == 1 && slot.isEmpty()) {
                                                int amount = Math.min(
                                                                remaining.getCount(),
                                                                remaining.getMaxStackSize());
                                                result.set(i, remaining.copyWithCount(amount));
                                                remaining.shrink(amount);
                                        }
                                }
                        }
                        if (!remaining.isEmpty()) return null;
                }
                return result;
        }

        /**
         * Tanks visible to automation: 1 + tankUpgradeCount() with fluid recovery, else 0, raised
         * so any tank still holding fluid is included; with no recovery and fluid in tank 2 the
         * result is 3.
         */
        public int unlockedTanks() {
                int count = upgradeCount(0) > 0
                                ? 1 + tankUpgradeCount() : 0;
                for (int i = 0; i < 3; i++)
                        if (tanks.getAmountAsLong(i) > 0)
                                count = Math.max(count, i + 1);
                return count;
        }

        /**
         * Besides the state, writes mining_revision 2, which loadAdditional() uses to reset
         * progress from older layouts, and the remainder's scale so it can be rescaled on load.
         */
        @Override
        protected void saveAdditional(ValueOutput output) {
                super.saveAdditional(output);
                ContainerHelper.saveAllItems(output, items);
                output.putInt("stored_fe", (int) energy.getAmountAsLong());
                output.putInt("cursor", cursor);
                output.putBoolean("running", running);
                output.putInt("status", status);
                tanks.serialize(output.child("tanks"));
                output.putInt("mining_revision", 2);
                output.putInt("start_y", startY);
                output.putBoolean("scan_fluid_mode", scanFluidMode);
                output.putInt("area_width", widthChunks);
                output.putInt("area_depth", depthChunks);
                output.putInt("speed_remainder", speedRemainder);
                output.putInt("speed_remainder_scale", ModConfig.baseOperationTicks());
        }

        @Override
        protected void loadAdditional(ValueInput input) {
                super.loadAdditional(input);
                targetFreeSections.clear(); // rebuild conservatively; false is only a lost optimization
                items.clear();
                ContainerHelper.loadAllItems(input, items);
                // Migration runs as soon as the slots are read, before the area and tanks are
                // restored.
                migrateLegacyUpgrades();
                energy.set(Math.max(0, input.getIntOr("stored_fe", 0)));
                cursor = Math.max(0, input.getIntOr("cursor", 0));
                running = input.getBooleanOr("running", false);
                status = input.getIntOr("status", 0);
                startY = input.getIntOr("start_y", Integer.MIN_VALUE);
                scanFluidMode = input.getBooleanOr("scan_fluid_mode", false);
                int savedDenominator = input.getIntOr("speed_remainder_scale", 0);
                int baseOperationTicks = ModConfig.baseOperationTicks();
                // Rescales the saved remainder from the saved scale to the current one: 7 saved
                // with scale 20 under a base of 40 gives 7 × 40 / 20 = 14. It is clamped below the
                // saved scale, computed in long, and dropped when no scale was saved.
                speedRemainder = savedDenominator > 0
                                ? (int) ((long) Math.clamp(
                                        input.getIntOr("speed_remainder", 0),
                                        0,
                                        savedDenominator - 1) * baseOperationTicks
                                        / savedDenominator)
                                : 0;
                // Saved sizes are clamped to 1..128 and then to areaLimit(), with progress reset
                // if they shrank.
                widthChunks = Math.clamp(input.getIntOr("area_width", 1), 1, 128);
                depthChunks = Math.clamp(input.getIntOr("area_depth", 1), 1, 128);
                if (widthChunks > areaLimit() || depthChunks > areaLimit()) {
                        widthChunks = Math.min(widthChunks, areaLimit());
                        depthChunks = Math.min(depthChunks, areaLimit());
                        cursor = 0;
                        startY = Integer.MIN_VALUE;
                        running = false;
                        status = 0;
                }
                input.child("tanks").ifPresent(tanks::deserialize);
                // A miner saved while paused on full tanks is set running again so it continues
                // once space frees.
                if (status == 7 && fluidMode())
                        running = true;
                // Progress from saves before revision 2 is discarded; a running miner gets status
                // 8 so tick() scans again.
                if (input.getIntOr("mining_revision", 0) < 2) {
                        cursor = 0;
                        startY = Integer.MIN_VALUE;
                        scanning = false;
                        status = running ? 8 : 0;
                }
        }

        /**
         * Clients receive the full saved state, including slots, tanks and progress.
         */
        @Override
        public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
                return saveWithoutMetadata(registries);
        }

        @Override
        public Packet<ClientGamePacketListener> getUpdatePacket() {
                return ClientboundBlockEntityDataPacket.create(this);
        }

        /**
         * On the server all 44 slots are dropped into the world before removal; tank contents and
         * energy are not dropped.
         */
        @Override
        public void preRemoveSideEffects(BlockPos pos, BlockState oldState) {
                if (level != null && !level.isClientSide()) Containers.dropContents(level, pos, this);
                super.preRemoveSideEffects(pos, oldState);
        }

        @Override
        public Component getDisplayName() {
                return Component.translatable("block.valdavik.chunk_miner");
        }

        @Override
        public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
                return new MinerMenu(id, inventory, this);
        }

        @Override
        public int getContainerSize() {
                return items.size();
        }

        @Override
        public boolean isEmpty() {
                return items.stream().allMatch(ItemStack::isEmpty);
        }

        @Override
        public ItemStack getItem(int slot) {
                return items.get(slot);
        }

        @Override
        public ItemStack removeItem(int slot, int amount) {
                ItemStack result = ContainerHelper.removeItem(items, slot, amount);
                if (!result.isEmpty()) setChanged();
                return result;
        }

        @Override
        public ItemStack removeItemNoUpdate(int slot) {
                return ContainerHelper.takeItem(items, slot);
        }

        /**
         * Upgrade slots are trimmed to what upgradeSlotLimit() allows, which can empty the stack;
         * other slots to the item's max stack size.
         */
        @Override
        public void setItem(int slot, ItemStack stack) {
                if (slot < 6) stack.limitSize(upgradeSlotLimit(slot, stack));
                else stack.limitSize(getMaxStackSize(stack));
                items.set(slot, stack);
                setChanged();
        }

        /**
         * Only upgrade slots pass this check, and only for stacks with a limit above 0.
         */
        @Override
        public boolean canPlaceItem(int slot, ItemStack stack) {
                return slot < 6 && upgradeSlotLimit(slot, stack) > 0;
        }

        /**
         * A null side counts as an automation side; the facing side is excluded unless
         * miner.automationOnMiningFace is set.
         */
        public boolean isAutomationSide(Direction side) {
                return ModConfig.flag("miner.automationOnMiningFace") || side == null
                                || side != getBlockState().getValue(MinerBlock.FACING);
        }

        /**
         * Sided access sees only the output slots, and no slots at all on the mining face.
         */
        @Override
        public int[] getSlotsForFace(Direction side) {
                return isAutomationSide(side)
                                ? IntStream.range(
                                                6,
                                                42)
                                                .toArray()
                                : new int[0];
        }

        /**
         * Nothing can be inserted through any face.
         */
        @Override
        public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side) {
                return false;
        }

        /**
         * Extraction is limited to output slots on automation sides.
         */
        @Override
        public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
                return slot >= 6
                                && slot
                                                < 42
                                && isAutomationSide(side);
        }

        @Override
        public boolean stillValid(Player player) {
                return Container.stillValidBlockEntity(this, player);
        }

        /**
         * Empties every slot; tanks and energy keep their contents.
         */
        @Override
        public void clearContent() {
                items.clear();
                setChanged();
        }

}
