/*
 * Drives a builder block entity through in-world checks of its upgrade slots: timing rescaling,
 * configuration changes, serialization round trips, a blocked reclaim, the menu layout and
 * shift-click caps, automation access and block-removal drops. A Config scope overrides builder
 * settings. A Fixture scope places blocks and records machines. Both put the previous state back
 * when the try-with-resources block in run ends. Machines are advanced by calling tick directly.
 * Each failed expectation throws AssertionError, so a later scenario runs only when every earlier
 * one passed.
 */
package dev.valdavik;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public final class BuilderUpgradeGameChecks {
    /**
     * Throws AssertionError itself rather than using the assert keyword, so a failure aborts the
     * run whether or not JVM assertions are enabled.
     */
    private static void check(boolean ok, String message) { if (!ok) throw new AssertionError(message); }
    /**
     * Each call is exactly one machine tick, independent of the game-test clock.
     */
    private static void ticks(BuilderBlockEntity be, int count) { for (int i = 0; i < count; i++) be.tick(); }

    /**
     * Builds a fresh block entity at the source's position and state and gives it the source's
     * level before loading, so it can reach the registries. The copy is not placed into the level.
     */
    private static BuilderBlockEntity load(BuilderBlockEntity source, CompoundTag tag) {
        BuilderBlockEntity be = new BuilderBlockEntity(source.getBlockPos(), source.getBlockState());
        be.setLevel(source.getLevel());
        be.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, source.getLevel().registryAccess(), tag));
        return be;
    }

    /**
     * Each set clears the setting's cache so the new value is read at once. close writes the
     * recorded originals back in first-set order.
     */
    private static final class Config implements AutoCloseable {
        final Map<String, Integer> previous = new LinkedHashMap<>();
        void set(String key, int value) {
            var setting = ModConfig.setting("builder." + key);
            // putIfAbsent keeps only the first value seen per key. Setting operationTicks to 20,
            // then 40, then 20 therefore still restores its value from before run.
            previous.putIfAbsent(key, setting.get());
            setting.set(value);
            setting.clearCache();
        }
        @Override public void close() {
            previous.forEach((key, value) -> {
                var setting = ModConfig.setting("builder." + key);
                setting.set(value);
                setting.clearCache();
            });
        }
    }

    /**
     * set records each position's first prior state. machine builds the standard builder with an
     * output chest. close empties their inventories and puts every recorded position back.
     */
    private static final class Fixture implements AutoCloseable {
        final ServerLevel level;
        final Map<BlockPos, BlockState> previous = new LinkedHashMap<>();
        final List<BuilderBlockEntity> machines = new ArrayList<>();
        Fixture(ServerLevel level) { this.level = level; }
        void set(BlockPos pos, BlockState state) {
            // The key is copied with immutable() in case a mutable BlockPos is passed. putIfAbsent
            // keeps the true original when a position is set twice, as a target is.
            previous.putIfAbsent(pos.immutable(), level.getBlockState(pos));
            level.setBlock(pos, state, 3);
        }
        /**
         * Builds a north-facing builder with a chest on its east side, a shape card in slot 0, box
         * settings, an air target and 10,000 energy. The scaled numbers in every scenario's checks
         * assume this start.
         */
        BuilderBlockEntity machine(BlockPos pos) {
            set(pos, ValdaVik.BUILDER.get().defaultBlockState().setValue(BuilderBlock.FACING, Direction.NORTH));
            set(pos.east(), Blocks.CHEST.defaultBlockState());
            BuilderBlockEntity be = (BuilderBlockEntity) level.getBlockEntity(pos);
            machines.add(be);
            be.setItem(0, ValdaVik.SHAPE_CARD.get().getDefaultInstance());
            be.applySettings(new ShapeCardData(ShapeCardData.Shape.BOX, false, 1, 1, 1, 0, 0, 3));
            set(be.target(0), Blocks.AIR.defaultBlockState());
            // Full energy up front lets the checks read FE use as 10,000 minus the charge, for
            // example 9,550 after one 450 FE placement.
            be.energy.set(10_000);
            return be;
        }
        ChestBlockEntity chest(BuilderBlockEntity be) { return (ChestBlockEntity) level.getBlockEntity(be.getBlockPos().east()); }
        /**
         * The loaded copy is added to machines so close empties it too. The original is switched
         * off, so only the copy continues the partial work.
         */
        BuilderBlockEntity reload(BuilderBlockEntity be) {
            BuilderBlockEntity result = load(be, be.saveWithoutMetadata(level.registryAccess()));
            machines.add(result);
            be.setRunning(false);
            return result;
        }
        /**
         * Inventories are emptied first so removing the blocks below drops nothing; menuAndDrops
         * shows that removing a builder spills its items. chest yields null when no block entity
         * sits east of a machine.
         */
        @Override public void close() {
            for (BuilderBlockEntity be : machines) {
                ChestBlockEntity chest = chest(be);
                if (chest != null) chest.clearContent();
                be.clearContent();
            }
            // Every recorded position is first cleared to air with client-only updates, newest
            // change first. Then each original is written with full updates, so it lands on an
            // empty position rather than over a test block.
            var entries = new ArrayList<>(previous.entrySet());
            Collections.reverse(entries);
            for (var entry : entries) level.setBlock(entry.getKey(), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            for (var entry : entries) level.setBlock(entry.getKey(), entry.getValue(), Block.UPDATE_ALL);
        }
    }

    /**
     * These settings are the baseline the expected numbers come from: 20-tick operations, a 500 FE
     * cost, a 100 FE minimum, efficiency reduction 25, caps of 8 and speed bonuses 1 and 4. Each
     * scenario sits 32 blocks east of the previous one.
     */
    public static void run(GameTestHelper helper, BlockPos first) {
        // Resources close in reverse order, so the world is restored before the settings.
        try (Config config = new Config(); Fixture world = new Fixture(helper.getLevel())) {
            config.set("operationTicks", 20);
            config.set("energyCost", 500);
            config.set("minimumEnergyCost", 100);
            config.set("efficiencyReduction", 25);
            config.set("speedUpgradeLimit", 8);
            config.set("efficiencyUpgradeLimit", 8);
            config.set("baseSpeedBonus", 1);
            config.set("goldSpeedBonus", 4);
            timingAndReload(world, first);
            configReload(world, config, first.east(32));
            pendingReclaim(world, first.east(64));
            menuAndDrops(world, first.east(96));
        }
        System.out.println("BUILDER UPGRADE CHECK PASSED:43-slot manual-only card/upgrade menu, exact faster placement and reduced FE, fractional timing across live edits/config/reload, intact pending reclaim loot/cursor, global family caps and mixed-tier rejection, external material isolation, saved stacks and exact block-removal drops without duplication.");
    }

    /**
     * Five base ticks give 5 of 20. One speed and two efficiency upgrades are expected to shorten
     * the operation to 10 ticks at 450 FE, which scales the progress to 2.
     */
    private static void timingAndReload(Fixture world, BlockPos pos) {
        BuilderBlockEntity be = world.machine(pos);
        ChestBlockEntity chest = world.chest(be);
        chest.setItem(0, new ItemStack(Items.STONE, 2));
        BlockPos target = be.target(0);
        be.setRunning(true);
        ticks(be, 5);
        check(be.progress() == 5 && be.operationTicks() == 20, "Base builder accumulates five of twenty productive ticks");

        be.setItem(1, ValdaVik.SPEED.get().getDefaultInstance());
        be.setItem(2, new ItemStack(ValdaVik.EFFICIENCY.get(), 2));
        check(be.running() && be.cursor() == 0 && be.progress() == 2
                && be.operationTicks() == 10 && be.energyCost() == 450,
                "Manual upgrades preserve running/cursor and rescale five-twentieths to two-tenths without consuming resources");
        // 2 + 7 = 9 of 10, so the target is still air, both stones remain and no energy has been
        // drawn.
        ticks(be, 7);
        check(world.level.getBlockState(target).isAir() && chest.countItem(Items.STONE) == 2
                && be.energy.getAmountAsLong() == 10_000 && be.progress() == 9,
                "Upgraded build still waits its exact effective cadence and has no early material/FE use");
        be = world.reload(be);
        check(be.progress() == 9 && be.operationTicks() == 10 && be.upgradeCount(4) == 1
                && be.upgradeCount(5) == 2 && be.card().getCount() == 1,
                "Real serialization preserves card0, appended upgrade stacks and partial upgraded work");
        // Tick ten of ten places the block: stone goes from 2 to 1 and energy falls by the
        // upgraded 450 FE.
        be.tick();
        check(world.level.getBlockState(target).is(Blocks.STONE) && chest.countItem(Items.STONE) == 1
                && be.energy.getAmountAsLong() == 10_000 - 450 && be.status() == BuilderBlockEntity.COMPLETE,
                "The tenth upgraded tick commits one external block for exactly450FE after reload");
    }

    /**
     * Progress is kept as a fraction of the current duration. This holds both when a saved machine
     * loads under a new operationTicks and when the setting changes while it runs.
     */
    private static void configReload(Fixture world, Config config, BlockPos pos) {
        BuilderBlockEntity be = world.machine(pos);
        ChestBlockEntity chest = world.chest(be);
        chest.setItem(0, Items.STONE.getDefaultInstance());
        be.setRunning(true);
        ticks(be, 5);
        // The tag is taken at 5 of 20 before the setting changes, so loading it under 40 should
        // give 10 of 40.
        var saved = be.saveWithoutMetadata(world.level.registryAccess());
        config.set("operationTicks", 40);
        BuilderBlockEntity changed = load(be, saved);
        world.machines.add(changed);
        // This repeats what Fixture.reload does, but with a config change between save and load.
        be.setRunning(false);
        check(changed.running() && changed.progress() == 10 && changed.operationTicks() == 40
                && changed.cursor() == 0 && chest.countItem(Items.STONE) == 1
                && changed.energy.getAmountAsLong() == 10_000,
                "Loading a changed base duration rescales saved five-twentieths to ten-fortieths without a build or resource charge");

        config.set("operationTicks", 20);
        // With the duration back at 20, 10 of 40 becomes 5 of 20 and this tick adds one, giving 6,
        // with no placement and no charge.
        changed.tick();
        check(changed.progress() == 6 && changed.running()
                && world.level.getBlockState(changed.target(0)).isAir()
                && changed.energy.getAmountAsLong() == 10_000,
                "A live timing configuration change retains fractional work and credits exactly one new productive tick");
        changed.setRunning(false);
    }

    /**
     * Every chest slot holds 64 dirt, so reclaiming the stone target has nowhere to put its drop.
     * After 20 ticks it is held as OUTPUT_FULL, with the stone still in place and the drop saved
     * under pending_drops.
     */
    private static void pendingReclaim(Fixture world, BlockPos pos) {
        BuilderBlockEntity be = world.machine(pos);
        ChestBlockEntity chest = world.chest(be);
        BlockPos target = be.target(0);
        world.set(target, Blocks.STONE.defaultBlockState());
        for (int i = 0; i < chest.getContainerSize(); i++) chest.setItem(i, new ItemStack(Items.DIRT, 64));
        be.setMode(BuilderBlockEntity.RECLAIM);
        be.setRunning(true);
        ticks(be, 20);
        // This snapshot is compared later with Tag.equals across the upgrades and the reload.
        Tag drops = be.saveWithoutMetadata(world.level.registryAccess()).get("pending_drops");
        check(be.status() == BuilderBlockEntity.OUTPUT_FULL && be.progress() == 20
                && world.level.getBlockState(target).is(Blocks.STONE), "A real reclaim batch waits intact in the full external chest");
        // Gold speed and diamond efficiency are expected to give progress 3 of 4 and a cost of 300
        // FE, with the cursor and pending drops unchanged.
        be.setItem(1, ValdaVik.SPEED_GOLD.get().getDefaultInstance());
        be.setItem(2, ValdaVik.EFFICIENCY_DIAMOND.get().getDefaultInstance());
        check(be.running() && be.cursor() == 0 && be.progress() == 3 && be.operationTicks() == 4
                && be.energyCost() == 300 && drops.equals(be.saveWithoutMetadata(world.level.registryAccess()).get("pending_drops")),
                "Upgrading a blocked reclaim retains its exact loot/cursor and safely rescales unfinished duration");

        be = world.reload(be);
        check(drops.equals(be.saveWithoutMetadata(world.level.registryAccess()).get("pending_drops"))
                && be.getItem(1).is(ValdaVik.SPEED_GOLD.get()) && be.getItem(2).is(ValdaVik.EFFICIENCY_DIAMOND.get()),
                "Pending real loot and both upgrade tiers survive reload together");
        // Emptying one chest slot gives the held drop a place. One tick then removes the stone,
        // outputs one cobblestone and charges 150 * 2 = 300 FE.
        chest.setItem(0, ItemStack.EMPTY);
        be.tick();
        check(world.level.getBlockState(target).isAir() && chest.countItem(Items.COBBLESTONE) == 1
                && be.energy.getAmountAsLong() == 10_000 - 150 * 2
                && be.status() == BuilderBlockEntity.COMPLETE,
                "Opening room commits the original saved reclaim once at its upgraded cost");
    }

    /**
     * The fake player's inventory is copied first and restored in the finally block, so it ends as
     * it started.
     */
    private static void menuAndDrops(Fixture world, BlockPos pos) {
        BuilderBlockEntity be = world.machine(pos);
        FakePlayer player = FakePlayerFactory.getMinecraft(world.level);
        Inventory inventory = player.getInventory();
        ArrayList<ItemStack> previous = new ArrayList<>();
        for (int i = 0; i < inventory.getContainerSize(); i++) previous.add(inventory.getItem(i).copy());
        try {
            inventory.clearContent();
            // Shift-clicking menu slot 34 below moves player inventory slot 0 into the machine, as
            // the count left in that inventory slot shows.
            BuilderMenu menu = new BuilderMenu(761, inventory, be);
            check(menu.slots.size() == 43 && menu.slots.get(0).x == 16 && menu.slots.get(0).y == 20
                    && menu.slots.get(1).x == 226 && menu.slots.get(1).y == 55
                    && menu.slots.get(6).x == 262
                    && menu.slots.get(6).y == 73
                    && menu.slots.get(7).x == 76
                    && menu.slots.get(7).y == 152
                    && menu.slots.get(34).y == 208,
                    "Appended upgrades preserve card0 and all required43-slot layout coordinates");

            inventory.setItem(0, new ItemStack(ValdaVik.SPEED.get(), 64));
            // Only 8 of 64 speed upgrades are taken, leaving 56.
            check(!menu.quickMoveStack(player, 34).isEmpty() && be.upgradeCount(4) == 8
                    && inventory.getItem(0).getCount() == 56,
                    "Speed Shift-click obeys the global family cap instead of spilling into free upgrade slots");
            // upgradeSlotLimit is how many of the given stack a slot may take; 0 means it is
            // refused.
            check(be.upgradeSlotLimit(2, ValdaVik.SPEED_IRON.get().getDefaultInstance()) == 0
                            && !menu.slots.get(2).mayPlace(ValdaVik.AREA.get().getDefaultInstance())
                            && !menu.slots.get(2).mayPlace(Items.STONE.getDefaultInstance()),
                    "Manual upgrades reject mixed tiers, Area modules and building materials");
            be.setItem(1, new ItemStack(ValdaVik.SPEED.get(), 2));
            be.setItem(2, new ItemStack(ValdaVik.SPEED.get(), 3));
            // Slots 1 and 2 now hold 2 + 3 = 5 speed, so slot 3 may take only 8 - 5 = 3 more.
            check(be.upgradeSlotLimit(3, new ItemStack(ValdaVik.SPEED.get(), 64)) == 3
                            && be.upgradeSlotLimit(3, ValdaVik.SPEED_GOLD.get().getDefaultInstance()) == 0,
                    "Partial family stacks share one cap and reject a different tier even before the cap is full");
            inventory.setItem(0, new ItemStack(ValdaVik.SPEED.get(), 64));
            menu.quickMoveStack(player, 34);
            // Of the 64 shift-clicked, only the 3 left in the allowance move, leaving 61.
            check(be.upgradeCount(4) == 8 && inventory.getItem(0).getCount() == 61,
                    "Shift-click merging into existing upgrade stacks respects the remaining family allowance");

            inventory.setItem(0, new ItemStack(ValdaVik.EFFICIENCY.get(), 64));
            menu.quickMoveStack(player, 34);
            check(be.upgradeCount(5) == 8 && inventory.getItem(0).getCount() == 56,
                    "Efficiency has an independent global cap");
            for (Direction side : Direction.values()) {
                check(world.level.getCapability(Capabilities.Item.BLOCK, pos, side) == null
                        && be.getSlotsForFace(side).length == 0,
                        "Manual upgrades add no pipe or hopper inventory");
                for (int i = 0; i < BuilderBlockEntity.SLOTS; i++) check(!be.canPlaceItemThroughFace(i,
                                ValdaVik.SPEED.get().getDefaultInstance(), side)
                                && !be.canTakeItemThroughFace(i, be.getItem(i), side),
                        "All card and upgrade slots remain inaccessible to automation");
            }

            // Upgrades and the inventory are cleared, so the drop totals below count only the card
            // plus the 3 speed and 2 gold efficiency set here.
            for (int i = BuilderBlockEntity.UPGRADE_START; i < BuilderBlockEntity.SLOTS; i++) be.setItem(i, ItemStack.EMPTY);
            inventory.clearContent();
            be.setItem(1, new ItemStack(ValdaVik.SPEED.get(), 3));
            be.setItem(2, new ItemStack(ValdaVik.EFFICIENCY_GOLD.get(), 2));
            BuilderBlockEntity saved = load(be, be.saveWithoutMetadata(world.level.registryAccess()));
            world.machines.add(saved);
            check(saved.getItem(0).is(ValdaVik.SHAPE_CARD.get()) && saved.upgradeCount(4) == 3
                            && saved.upgradeCount(5) == 2 && !saved.isEmpty(),
                    "All seven slots serialize without moving the original card or duplicating upgrades");
            ArrayList<ItemEntity> entities = new ArrayList<>();
            ArrayList<ItemStack> drops = new ArrayList<>();
            AABB bounds = new AABB(pos).inflate(1.0D);
            // Records each item entity joining this level within one block of the machine. It
            // copies the stack at join time, so a later discard does not change the totals.
            Consumer<EntityJoinLevelEvent> listener = event -> {
                if (event.getLevel() == world.level && event.getEntity() instanceof ItemEntity entity
                        && bounds.contains(entity.position())) {
                    entities.add(entity);
                    drops.add(entity.getItem().copy());
                }
            };
            NeoForge.EVENT_BUS.addListener(listener);
            try {
                // Removing the block spills the machine's contents. The finally block unregisters
                // the listener and discards the spawned entities even if removal throws.
                world.level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            } finally {
                NeoForge.EVENT_BUS.unregister(listener);
                entities.forEach(Entity::discard);
            }
            check(be.isEmpty() && drops.stream().filter(s -> s.is(ValdaVik.SPEED.get()))
                            .mapToInt(ItemStack::getCount).sum() == 3
                            && drops.stream().filter(s -> s.is(ValdaVik.EFFICIENCY_GOLD.get()))
                            .mapToInt(ItemStack::getCount).sum() == 2
                            && drops.stream().filter(s -> s.is(ValdaVik.SHAPE_CARD.get()))
                            .mapToInt(ItemStack::getCount).sum() == 1,
                    "Actual machine removal drops exactly one card and each installed upgrade once");
            // The detached copy kept its items through the removal; taking its one card leaves
            // only the upgrades.
            saved.removeItem(0, 1);
            check(!saved.isEmpty() && saved.card().isEmpty(),
                    "An upgrade-only builder is not considered empty after card removal");
        } finally {
            inventory.clearContent();
            for (int i = 0; i < previous.size(); i++) inventory.setItem(i, previous.get(i));
        }
    }

    private BuilderUpgradeGameChecks() {}
}
