/*
 * Drives harvester block entities through one game test under overridden server configuration
 * values, asserting timing, energy storage, upgrade effects, area bounds, scan budgets and
 * automatic output. run installs a baseline set of overrides and then calls five check groups in a
 * fixed order, all sharing one Overrides and one Fixture. Overrides persist from one group to the
 * next, so each group sees whatever earlier groups left set unless it writes the value itself.
 * Both helpers are closed by try-with-resources, so configuration values and touched block states
 * are put back even when a check throws an AssertionError.
 */
package dev.valdavik;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmlandBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.transfer.transaction.Transaction;

public final class HarvesterConfigurationGameChecks {
    /**
     * Throws directly instead of using the assert keyword, so the checks run whether or not JVM
     * assertions are enabled.
     */
    private static void check(boolean ok, String message) { if (!ok) throw new AssertionError(message); }

    /**
     * Holds the value each setting had before its first override; putIfAbsent keeps that first
     * value, so setting the same key twice still restores the pre-test value on close.
     */
    private static final class Overrides implements AutoCloseable {
        private final Map<String, Integer> ints = new LinkedHashMap<>();
        private final Map<String, Boolean> flags = new LinkedHashMap<>();
        void set(String name, int value) {
            // Keys get the "harvester." prefix, so set("operationTicks", 3) writes
            // "harvester.operationTicks"; clearCache follows every write, restores included.
            String key = "harvester." + name; var setting = ModConfig.setting(key); ints.putIfAbsent(key, setting.get());
            setting.set(value); setting.clearCache();
        }
        void flag(String name, boolean value) {
            String key = "harvester." + name; var setting = ModConfig.booleanSetting(key); flags.putIfAbsent(key, setting.get());
            setting.set(value); setting.clearCache();
        }
        /**
         * Integer settings are restored before boolean ones, each group in the order its keys were
         * first touched.
         */
        @Override public void close() {
            ints.forEach((key, value) -> { var setting = ModConfig.setting(key); setting.set(value); setting.clearCache(); });
            flags.forEach((key, value) -> { var setting = ModConfig.booleanSetting(key); setting.set(value); setting.clearCache(); });
        }
    }

    /**
     * Records the state of every block position before its first overwrite and every machine it
     * hands out, so close can empty the machines and put the world back.
     */
    private static final class Fixture implements AutoCloseable {
        private final ServerLevel level;
        private final Map<BlockPos, BlockState> previous = new LinkedHashMap<>();
        private final List<HarvesterBlockEntity> machines = new ArrayList<>();
        Fixture(ServerLevel level) { this.level = level; }
        void set(BlockPos pos, BlockState state) {
            // immutable() stops a mutable position from being changed after it becomes a map key;
            // putIfAbsent keeps the earliest state when a position is set more than once.
            previous.putIfAbsent(pos.immutable(), level.getBlockState(pos)); level.setBlock(pos, state, Block.UPDATE_ALL);
        }
        /**
         * With placed true the harvester block goes into the level and its block entity is fetched
         * from there; otherwise a detached entity is built and only given the level. Either way it
         * gets a netherite hoe and is tracked for cleanup.
         */
        HarvesterBlockEntity machine(BlockPos pos, boolean placed) {
            HarvesterBlockEntity be;
            if (placed) { set(pos, ValdaVik.HARVESTER.get().defaultBlockState()); be = (HarvesterBlockEntity) level.getBlockEntity(pos); }
            else { be = new HarvesterBlockEntity(pos, ValdaVik.HARVESTER.get().defaultBlockState()); be.setLevel(level); }
            be.setItem(HarvesterBlockEntity.HOE_SLOT, Items.NETHERITE_HOE.getDefaultInstance()); machines.add(be); return be;
        }
        void track(HarvesterBlockEntity be) { machines.add(be); }
        /**
         * Needs a 2-by-2 plot (four cells). Every cell is cleared to air, and only cell 0 sits on
         * fully moist farmland while cells 1 to 3 sit on stone, so exactly one cell can be
         * planted.
         */
        void onePlantingCell(HarvesterBlockEntity be) {
            check(be.plotSide() == 2, "Small fixture never fills an upgraded target area");
            for (int i = 0; i < 4; i++) {
                BlockPos pos = be.cell(i); set(pos, Blocks.AIR.defaultBlockState());
                set(pos.below(), i == 0 ? Blocks.FARMLAND.defaultBlockState().setValue(FarmlandBlock.MOISTURE, FarmlandBlock.MAX_MOISTURE) : Blocks.STONE.defaultBlockState());
            }
        }
        /**
         * Inventories are emptied first. Positions are then handled in reverse order of first
         * change: each is set to air with client-only updates, then given its recorded state with
         * full updates.
         */
        @Override public void close() {
            for (HarvesterBlockEntity be : machines) be.clearContent();
            List<Map.Entry<BlockPos, BlockState>> entries = new ArrayList<>(previous.entrySet());
            Collections.reverse(entries);
            for (var entry : entries) level.setBlock(entry.getKey(), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            for (var entry : entries) level.setBlock(entry.getKey(), entry.getValue(), Block.UPDATE_ALL);
        }
    }

    /**
     * Round-trips a machine through saveWithoutMetadata and loadWithComponents into a new entity
     * at the same position and state; load problems are discarded, so the later checks catch any
     * lost data.
     */
    private static HarvesterBlockEntity reload(HarvesterBlockEntity source) {
        HarvesterBlockEntity be = new HarvesterBlockEntity(source.getBlockPos(), source.getBlockState());
        be.setLevel(source.getLevel());
        be.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, source.getLevel().registryAccess(),
                source.saveWithoutMetadata(source.getLevel().registryAccess())));
        return be;
    }
    private static void ticks(HarvesterBlockEntity be, int count) { for (int i = 0; i < count; i++) be.tick(); }

    /**
     * Sets the baseline overrides, runs the groups in order, and prints the summary only if every
     * check passed.
     */
    public static void run(GameTestHelper helper) {
        // The overrides write into the server config spec, so it must already be loaded.
        check(ModConfig.SERVER_SPEC.isLoaded(), "Harvester configuration checks require server TOML");
        try (Overrides config = new Overrides(); Fixture world = new Fixture(helper.getLevel())) {
            config.set("basePlotSide", 2); config.set("maxBasePlotSide", 16); config.set("baseAreaStep", 2); config.set("operationTicks", 3);
            config.set("energyCost", 750); config.set("minimumEnergyCost", 100); config.set("efficiencyReduction", 75);
            config.set("energyCapacity", 400000); config.set("scanStepsPerTick", 3); config.set("newChunksPerTick", 1);
            config.set("maximumOperationsPerTick", 4); config.flag("autoOutput", false); config.flag("loadTargetChunks", true);
            timingAndCapacity(helper, config, world);
            tunedUpgrades(helper, config, world);
            areaBounds(helper, config, world);
            scanBudgets(helper, config, world);
            automaticOutput(helper, config, world);
        }
        System.out.println("HARVESTER CONFIGURATION CHECK PASSED: three-tick750FE planting/save-resume, tuned upgrade effects/menu, all-tier negative-coordinate bounds, 32-bit FE/portable loot/overflow preservation, bounded empty scanning and chunk requests, and configured automatic transfer limits.");
    }

    /**
     * Checks a three-tick, 750 FE recipe, a save and resume, and stored FE above 16 bits and above
     * capacity. The machine is placed far out near the top of the world.
     */
    private static void timingAndCapacity(GameTestHelper helper, Overrides config, Fixture world) {
        var level = helper.getLevel();
        BlockPos pos = helper.absolutePos(new BlockPos(131072, 0, 131072)).atY(level.getMaxY() - 28);
        var be = world.machine(pos, true); world.onePlantingCell(be);
        // Slot 6 is the seed input. Ticking while stopped must leave the cell, the two seeds and
        // the 3000 FE untouched.
        be.setItem(6, new ItemStack(Items.WHEAT_SEEDS, 2)); be.energy.set(3000); ticks(be, 3);
        check(level.getBlockState(be.cell(0)).isAir() && be.getItem(6).getCount() == 2 && be.energy.getAmountAsLong() == 3000L,
                "A configured harvester never plants before Start");
        // With operationTicks 3, two running ticks reach progress 2 without planting or charging.
        be.setRunning(true); ticks(be, 2);
        check(be.progress() == 2 && level.getBlockState(be.cell(0)).isAir()
                && be.getItem(6).getCount() == 2 && be.energy.getAmountAsLong() == 3000L,
                "Three-tick750FE recipe has no early FE or seed consumption");
        var player = FakePlayerFactory.getMinecraft(level);
        HarvesterMenu menu = new HarvesterMenu(841, player.getInventory(), be);
        check(menu.operationTicks() == 3 && menu.energyCost() == 750 && menu.progress() == 2 && menu.energyCapacity() == 400000,
                "Menu synchronizes nondefault duration, FE cost, progress and 32-bit capacity");
        // The partial state is saved under a 2-wide plot, then loaded into a detached entity while
        // basePlotSide is 6. The mismatch must reset progress and cursor, leave pending_cursor at
        // -1, and keep the seeds and FE.
        CompoundTag partial = be.saveWithoutMetadata(level.registryAccess());
        config.set("basePlotSide", 6);
        var changed = world.machine(pos, false);
        changed.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), partial));
        check(changed.plotSide() == 6 && changed.progress() == 0 && changed.cursor() == 0 && changed.getItem(6).getCount() == 2
                        && changed.energy.getAmountAsLong() == 3000L
                        && changed.saveWithoutMetadata(level.registryAccess()).getIntOr("pending_cursor", 0) == -1,
                "Changing the configured footprint before loading clears stale partial work while preserving seeds and FE");
        changed.setRunning(false); config.set("basePlotSide", 2);
        // The snapshot is taken while be is running at progress 2. be is then stopped so that only
        // the reloaded copy advances.
        var restored = reload(be); world.track(restored); be.setRunning(false);
        check(restored.running() && restored.progress() == 2 && restored.getItem(6).getCount() == 2,
                "Nondefault pending planting survives enabled-state and timer save/load");
        // The third tick completes the operation: one seed is used (2 to 1), a wheat crop of age 0
        // appears, and 3000 - 750 = 2250 FE remain.
        restored.tick();
        var crop = level.getBlockState(restored.cell(0));
        check(crop.is(Blocks.WHEAT) && ((CropBlock) Blocks.WHEAT).getAge(crop) == 0
                        && restored.getItem(6).getCount() == 1 && restored.energy.getAmountAsLong() == 2250L,
                "Third productive tick plants one seed and charges exactly750FE after reload");
        restored.setRunning(false); be.clearContent(); be.energy.set(0);
        try (Transaction tx = Transaction.openRoot()) {
            // 262147 is above 65535, so a 16-bit value could not hold it, but it stays under the
            // 400000 capacity; the transaction is committed so the amount sticks.
            check(be.energy.insert(262147, tx) == 262147, "Configured buffer accepts a value exceeding sixteen bits");
            tx.commit();
        }
        menu = new HarvesterMenu(842, player.getInventory(), be);
        check(be.energy.getAmountAsLong() == 262147L && menu.energy() == 262147 && menu.energyCapacity() == 400000,
                "Harvester menu retains all32bits of stored FE and capacity");
        // Capacity drops to 1000 while 262147 FE is stored. The excess must stay, and the existing
        // menu must report the new capacity.
        config.set("energyCapacity", 1000);
        check(be.energy.getCapacityAsLong() == 1000L && be.energy.getAmountAsLong() == 262147L
                        && menu.energy() == 262147 && menu.energyCapacity() == 1000,
                "Capacity reduction keeps existing excess FE and updates the menu");
        // The transaction is never committed, so it rolls back. Both operations must still report
        // 0 moved while the buffer is above capacity.
        try (Transaction tx = Transaction.openRoot()) {
            check(be.energy.insert(1, tx) == 0 && be.energy.extract(1, tx) == 0,
                    "An over-capacity input-only buffer rejects insertion and extraction");
        }
        var overflow = reload(be); world.track(overflow);
        check(overflow.energy.getAmountAsLong() == 262147L, "Over-capacity FE survives real block-entity serialization");
        // Passing the block entity to getDrops lets the harvester item carry stored_fe in its
        // custom data; the value must be the full 262147, not the 1000 capacity.
        List<ItemStack> drops = Block.getDrops(be.getBlockState(), level, pos, be);
        ItemStack item = drops.stream().filter(stack -> stack.is(ValdaVik.HARVESTER_ITEM.get())).findFirst().orElseThrow();
        CustomData data = item.get(DataComponents.CUSTOM_DATA);
        check(data != null && data.copyTag().getIntOr("stored_fe", -1) == 262147,
                "Actual harvester loot preserves portable FE above the configured capacity");
        // A separate detached machine 32 blocks east restores from the dropped data; it must keep
        // the excess FE and stay stopped.
        var portable = world.machine(pos.east(32), false);
        portable.restorePortable(data.copyTag());
        check(portable.energy.getAmountAsLong() == 262147L && !portable.running(),
                "Portable placement preserves excess FE without silently starting work");
        config.set("energyCapacity", 400000);
    }

    /**
     * Speed, efficiency and the per-slot count cap, checked on a detached machine with the
     * one-cell planting setup.
     */
    private static void tunedUpgrades(GameTestHelper helper, Overrides config, Fixture world) {
        config.set("basePlotSide", 2); config.set("baseSpeedBonus", 2); config.set("goldSpeedBonus", 7);
        config.set("efficiencyReduction", 75); config.set("minimumEnergyCost", 100);
        config.set("speedUpgradeLimit", 2); config.set("efficiencyUpgradeLimit", 2); config.set("areaUpgradeLimit", 3);
        var level = helper.getLevel();
        var be = world.machine(helper.absolutePos(new BlockPos(131136, 0, 131136)).atY(level.getMaxY() - 28), false);
        world.onePlantingCell(be);
        be.setItem(0, ValdaVik.SPEED_GOLD.get().getDefaultInstance());
        be.setItem(1, new ItemStack(ValdaVik.EFFICIENCY_IRON.get(), 2));
        be.setItem(6, new ItemStack(Items.CARROT, 2)); be.energy.set(3000);
        var player = FakePlayerFactory.getMinecraft(level);
        HarvesterMenu menu = new HarvesterMenu(843, player.getInventory(), be);
        // The gold speed upgrade in slot 0 and two iron efficiency upgrades in slot 1 must yield 8
        // speed units and a 450 FE cost, and the menu must show the same values.
        check(be.speedUnits() == 8 && be.energyCost() == 450 && menu.speedUnits() == 8 && menu.energyCost() == 450,
                "Configured gold speed and iron efficiency affect machine and menu identically");
        be.setRunning(true); be.tick(); be.setRunning(false);
        // One tick is enough: one carrot is planted and 3000 - 450 = 2550 FE remain.
        check(level.getBlockState(be.cell(0)).is(Blocks.CARROTS) && be.getItem(6).getCount() == 1
                        && be.energy.getAmountAsLong() == 2550L,
                "Configured speed completes the eligible planting in one tick with the exact efficiency-adjusted charge");
        // Two netherite efficiency upgrades would take the cost below minimumEnergyCost, so it is
        // held at 100.
        be.setItem(1, new ItemStack(ValdaVik.EFFICIENCY_NETHERITE.get(), 2));
        check(be.energyCost() == 100 && menu.energyCost() == 100, "Efficiency stops at the configured minimum charge");
        // Asking for 64 speed upgrades leaves 2, the configured limit. Slot 2 then accepts none of
        // the same tier, and the count gives 5 speed units.
        be.setItem(0, new ItemStack(ValdaVik.SPEED.get(), 64));
        check(be.getItem(0).getCount() == 2
                        && be.upgradeSlotLimit(2, ValdaVik.SPEED.get().getDefaultInstance()) == 0
                        && be.speedUnits() == 5,
                "Custom speed count cap applies across all generic upgrade slots");
        check(be.upgradeSlotLimit(2, ValdaVik.SPEED_IRON.get().getDefaultInstance()) == 0,
                "Configured generic slots still reject mixed speed tiers");
        be.clearContent();
    }

    /**
     * Checks plot size, corners and chunk alignment for every area tier and count 1 to 3, at
     * positions on both sides of the origin and far out.
     */
    private static void areaBounds(GameTestHelper helper, Overrides config, Fixture world) {
        config.set("basePlotSide", 5); config.set("baseAreaStep", 3); config.set("maxBasePlotSide", 11);
        config.set("areaUpgradeLimit", 3); config.set("ironAreaBaseChunks", 2); config.set("goldAreaBaseChunks", 5);
        config.set("diamondAreaBaseChunks", 8); config.set("netheriteAreaBaseChunks", 11);
        config.set("areaChunksPerUpgrade", 2); config.set("maxAreaChunks", 17);
        var upgrades = new Item[] {ValdaVik.AREA.get(), ValdaVik.AREA_IRON.get(),
                ValdaVik.AREA_GOLD.get(), ValdaVik.AREA_DIAMOND.get(), ValdaVik.AREA_NETHERITE.get()};
        // Mirrors the per-tier base-chunk settings above; index 0 is the block-based tier with no
        // chunk base.
        int[] base = {0, 2, 5, 8, 11};
        for (BlockPos p : List.of(new BlockPos(-131073, 100, -131089), new BlockPos(-1, 100, -1),
                new BlockPos(0, 100, 0), new BlockPos(131071, 100, 131073))) {
            var be = world.machine(p, false);
            check(be.plotSide() == 5 && HarvesterBlockEntity.initialArea(p).equals(be.area()),
                    "Configured held preview and base area agree across negative chunk boundaries");
            for (int tier = 0; tier < upgrades.length; tier++) for (int count = 1; count <= 3; count++) {
                be.setItem(0, new ItemStack(upgrades[tier], count));
                // Tier 0 grows in blocks and is capped: count 1 gives min(11, 8) = 8, count 3
                // gives min(11, 14) = 11. Higher tiers grow in whole chunks: gold at count 3 gives
                // 16 * min(17, 11) = 176, and netherite at count 3 gives 16 * min(17, 17) = 272.
                int side = tier == 0 ? Math.min(11, 5 + 3 * count) : 16 * Math.min(17, base[tier] + 2 * count);
                var area = be.area();
                check(be.plotSide() == side && area.maxX() - area.minX() + 1 == side && area.maxZ() - area.minZ() + 1 == side,
                        "All area tiers use configured bases, steps and caps");
                // Cell 0 must be the minimum corner and cell side*side - 1 the maximum corner,
                // both at the machine's Y.
                check(be.cell(0).equals(new BlockPos(area.minX(), p.getY(), area.minZ()))
                        && be.cell(side * side - 1).equals(new BlockPos(area.maxX(), p.getY(), area.maxZ())),
                        "Large-area endpoints are exact without enumerating or loading the footprint");
                if (tier == 0) {
                    // floorDiv maps negative coordinates to the correct chunk: -1 / 16 is 0, but
                    // floorDiv(-1, 16) is -1, which is the chunk that holds block -1.
                    check(Math.floorDiv(area.minX(), 16) == Math.floorDiv(p.getX(), 16)
                            && Math.floorDiv(area.maxX(), 16) == Math.floorDiv(p.getX(), 16)
                            && Math.floorDiv(area.minZ(), 16) == Math.floorDiv(p.getZ(), 16)
                            && Math.floorDiv(area.maxZ(), 16) == Math.floorDiv(p.getZ(), 16),
                            "Configured base-tier plots stay inside the machine chunk even at negative coordinates");
                } else {
                    // The area must start on the first block of a chunk and end on the last one,
                    // so maxX + 1 and maxZ + 1 are multiples of 16 even when negative.
                    check(Math.floorMod(area.minX(), 16) == 0 && Math.floorMod(area.minZ(), 16) == 0
                            && Math.floorMod(area.maxX() + 1, 16) == 0 && Math.floorMod(area.maxZ() + 1, 16) == 0,
                            "Higher-tier plots remain exactly chunk aligned at negative coordinates");
                }
            }
            // Emptying the upgrade slot must bring back the 5-wide plot and reset cursor and
            // progress.
            be.setItem(0, ItemStack.EMPTY);
            check(be.plotSide() == 5 && be.cursor() == 0 && be.progress() == 0,
                    "Removing configured area upgrades restores the base plot and clears stale work");
        }
    }

    /**
     * Checks that scanning an empty area stays within scanStepsPerTick and newChunksPerTick and
     * costs neither FE nor progress.
     */
    private static void scanBudgets(GameTestHelper helper, Overrides config, Fixture world) {
        var level = helper.getLevel();
        config.set("scanStepsPerTick", 3); config.set("newChunksPerTick", 1); config.flag("loadTargetChunks", true);
        var be = world.machine(helper.absolutePos(new BlockPos(262144, 0, 262144)).atY(level.getMaxY() - 28), false);
        be.setItem(0, ValdaVik.AREA_GOLD.get().getDefaultInstance()); be.energy.set(1234);
        BlockPos first = be.cell(0);
        // getChunkNow returns null for a chunk that is not loaded, which proves the first target
        // chunk starts unloaded.
        check(level.getChunkSource().getChunkNow(Math.floorDiv(first.getX(), 16), Math.floorDiv(first.getZ(), 16)) == null,
                "Chunk budget fixture starts outside loaded targets");
        // The first tick moves the cursor 3 cells (the step budget) and makes one chunk request;
        // FE stays at 1234 and progress at 0.
        be.setRunning(true); be.tick();
        check(be.lastChunkRequests() == 1 && be.cursor() == 3 && be.progress() == 0 && be.energy.getAmountAsLong() == 1234L,
                "Three-step empty scanning advances only three cells, requests one chunk and consumes no productive FE or time");
        // The chunk is now loaded, so the next three cells need no new request and the cursor
        // reaches 6.
        be.tick();
        check(be.lastChunkRequests() == 0 && be.cursor() == 6 && be.progress() == 0 && be.energy.getAmountAsLong() == 1234L,
                "Loaded empty targets are reused within the configured scan budget");
        // With a 4096-step budget at an unvisited location, the scan stops with the cursor at 16,
        // one chunk width, and status UNLOADED, because a second new chunk would exceed the
        // one-request budget.
        be.setRunning(false); config.set("scanStepsPerTick", 4096);
        var capped = world.machine(helper.absolutePos(new BlockPos(1966080, 0, 1966080)).atY(level.getMaxY() - 28), false);
        capped.setItem(0, ValdaVik.AREA_GOLD.get().getDefaultInstance()); capped.energy.set(1234); capped.setRunning(true); capped.tick();
        check(capped.lastChunkRequests() == 1 && capped.status() == HarvesterBlockEntity.UNLOADED
                        && capped.cursor() == 16 && capped.progress() == 0 && capped.energy.getAmountAsLong() == 1234L,
                "Even a large scan stops before a second new target-chunk request");
        capped.setRunning(false); config.set("scanStepsPerTick", 3);
    }

    /**
     * Checks automatic output to the chest placed east of a stopped machine, with a one-tick
     * interval and a limit of two items.
     */
    private static void automaticOutput(GameTestHelper helper, Overrides config, Fixture world) {
        var level = helper.getLevel();
        config.flag("autoOutput", true); config.set("outputInterval", 1); config.set("outputLimit", 2);
        BlockPos p = helper.absolutePos(new BlockPos(131328, 0, 131328)).atY(level.getMaxY() - 28);
        var be = world.machine(p, true); world.set(p.east(), ValdaVik.CHEST.get().defaultBlockState());
        StorageBlockEntity chest = (StorageBlockEntity) level.getBlockEntity(p.east());
        try {
            // Slot 15 holds seven wheat as output. Each tick moves two: 7 to 5 to 3 in the machine
            // and 2 to 4 in the chest. The four seeds in slot 6 stay put.
            be.setItem(6, new ItemStack(Items.WHEAT_SEEDS, 4)); be.setItem(15, new ItemStack(Items.WHEAT, 7));
            be.tick();
            check(be.getItem(15).getCount() == 5 && chest.countItem(Items.WHEAT) == 2 && be.getItem(6).getCount() == 4,
                    "Configured output pushes exactly two items and never drains seed inputs");
            be.tick();
            check(be.getItem(15).getCount() == 3 && chest.countItem(Items.WHEAT) == 4,
                    "One-tick output interval obeys the per-cycle limit repeatedly while stopped");
        } finally { chest.clearContent(); }
    }
    /**
     * Only static checks; no instances are made.
     */
    private HarvesterConfigurationGameChecks() {}
}
