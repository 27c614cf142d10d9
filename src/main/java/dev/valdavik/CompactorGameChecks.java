/*
 * Exercises the compactor block entity, its menu and its capabilities in a game test, and throws
 * an AssertionError at the first failed check. run sets a fixed compactor configuration through a
 * Fixture, then calls seven scenario methods in order, each on its own machines at separate
 * positions east of a shared origin. Fixture records each config value and block state it changes
 * and puts them back on close, so the try-with-resources block in run restores world and settings
 * even when a check throws. Scenarios call tick directly instead of waiting for world ticks, so
 * the tick counts in the checks are exact.
 */
package dev.valdavik;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

public final class CompactorGameChecks {
    /**
     * Fails the test by throwing AssertionError with the given message; a true condition does
     * nothing.
     */
    private static void check(boolean condition, String message) { if (!condition) throw new AssertionError(message); }
    /**
     * Calls tick directly count times; a zero or negative count does nothing.
     */
    private static void ticks(CompactorBlockEntity compactor, int count) { for (int i = 0; i < count; i++) compactor.tick(); }
    private static int outputs(CompactorBlockEntity compactor) {
        int total = 0;
        // Sums slots 1 up to but not including OUTPUT_END and skips ingredient slot 0; when each
        // of these slots holds 64 plates the checks expect 576, so there are nine of them.
        for (int i = 1; i < CompactorBlockEntity.OUTPUT_END; i++) total += compactor.getItem(i).getCount();
        return total;
    }
    /**
     * Round-trips a machine through its saved tag into a new block entity with the same position
     * and state, to show what survives a save and load; the copy gets a level reference but is not
     * put into the level.
     */
    private static CompactorBlockEntity reload(CompactorBlockEntity original) {
        var level = original.getLevel();
        var loaded = new CompactorBlockEntity(original.getBlockPos(), original.getBlockState());
        loaded.setLevel(level);
        // Read problems are discarded rather than reported, so a field that fails to load only
        // shows up through the later checks.
        loaded.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), original.saveWithoutMetadata(level.registryAccess())));
        return loaded;
    }

    /**
     * Holds every change the scenarios make to shared state: original config values, original
     * block states per position, machines to empty and other containers to empty. Each map uses
     * putIfAbsent, so repeated changes to one key keep the first, original value, and close
     * restores that one.
     */
    private static final class Fixture implements AutoCloseable {
        final ServerLevel level;
        /**
         * Insertion order is kept so close can undo positions in reverse order of their first
         * change.
         */
        final Map<BlockPos, BlockState> previous = new LinkedHashMap<>();
        final Map<String, Integer> ints = new LinkedHashMap<>();
        final Map<String, Boolean> flags = new LinkedHashMap<>();
        final List<CompactorBlockEntity> machines = new ArrayList<>();
        /**
         * Containers other than compactors, such as the chest in automaticOutput, that close
         * empties before their blocks are replaced.
         */
        final List<Container> clearOnClose = new ArrayList<>();

        Fixture(ServerLevel level) { this.level = level; }
        void config(String path, int value) {
            // The stored key is the full prefixed one, which close later passes straight back to
            // ModConfig.setting.
            String key = "compactor." + path;
            var setting = ModConfig.setting(key);
            // Only the value seen before the first change is recorded, so setting energyCost twice
            // still restores the original.
            ints.putIfAbsent(key, setting.get());
            setting.set(value);
            setting.clearCache();
        }
        void flag(String path, boolean value) {
            String key = "compactor." + path;
            var setting = ModConfig.booleanSetting(key);
            flags.putIfAbsent(key, setting.get());
            setting.set(value);
            setting.clearCache();
        }
        /**
         * Records the state before the first change at each position; immutable() stops a mutable
         * position from later altering the map key.
         */
        void set(BlockPos pos, BlockState state) { previous.putIfAbsent(pos.immutable(), level.getBlockState(pos)); level.setBlock(pos, state, 16); }
        /**
         * Creates a block entity that is not placed in the level, so lookups at its position do
         * not find it; automation and portableAndDrops use placed instead because they query the
         * level. Tracked so close empties it.
         */
        CompactorBlockEntity machine(BlockPos pos) {
            var compactor = new CompactorBlockEntity(pos, ValdaVik.COMPACTOR.get().defaultBlockState());
            compactor.setLevel(level);
            machines.add(compactor);
            return compactor;
        }
        CompactorBlockEntity placed(BlockPos pos) {
            set(pos, ValdaVik.COMPACTOR.get().defaultBlockState());
            // The cast relies on the compactor block creating a CompactorBlockEntity when set; any
            // other block entity would throw ClassCastException.
            var compactor = (CompactorBlockEntity) level.getBlockEntity(pos);
            machines.add(compactor);
            return compactor;
        }
        /**
         * The reloaded copy is tracked as well, since its inventory is separate from the
         * original's.
         */
        CompactorBlockEntity load(CompactorBlockEntity original) { var loaded = reload(original); machines.add(loaded); return loaded; }

        @Override public void close() {
            // Machines are emptied first, so removing placed compactors below drops nothing into
            // the world.
            for (var machine : machines) machine.clearContent();
            for (var inventory : clearOnClose) inventory.clearContent();
            var restored = new ArrayList<>(previous.entrySet());
            Collections.reverse(restored);
            // Every recorded position is set to air before any original state goes back, so the
            // test blocks and their block entities are removed first.
            for (var entry : restored) level.setBlock(entry.getKey(), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 16);
            for (var entry : restored) level.setBlock(entry.getKey(), entry.getValue(), 16);
            // Config values are restored after the blocks, each followed by clearCache as when it
            // was set.
            ints.forEach((path, value) -> { var setting = ModConfig.setting(path); setting.set(value); setting.clearCache(); });
            flags.forEach((path, value) -> { var setting = ModConfig.booleanSetting(path); setting.set(value); setting.clearCache(); });
        }
    }

    public static void run(GameTestHelper helper) {
        var level = helper.getLevel();
        // A large relative offset puts the test area well away from the helper's structure;
        // absolutePos turns it into world coordinates.
        BlockPos relative = new BlockPos(262144, 0, 262144);
        BlockPos origin = helper.absolutePos(relative);
        // Height is capped at 240 and also kept at least 24 below the level's maximum Y.
        BlockPos machinePos = new BlockPos(origin.getX(), Math.min(240, level.getMaxY() - 24), origin.getZ());
        try (Fixture fixture = new Fixture(level)) {
            // These values are the baseline the scenario numbers depend on: a recipe takes 100
            // ticks, costs 1,000 FE and turns four iron or four diamonds into one plate.
            fixture.config("energyCapacity", 100_000);
            fixture.config("recipeTicks", 100);
            fixture.config("energyCost", 1_000);
            fixture.config("ironPlateInputCount", 4);
            fixture.config("diamondPlateInputCount", 4);
            fixture.config("plateOutputCount", 1);
            fixture.config("speedUpgradeLimit", 8);
            fixture.config("efficiencyUpgradeLimit", 8);
            fixture.config("minimumEnergyCost", 50);
            fixture.config("efficiencyReduction", 50);
            fixture.config("baseSpeedBonus", 1);
            fixture.config("outputInterval", 5);
            fixture.config("outputLimit", 64);
            // Automatic output is off so plates stay in the output slots to be counted; only
            // automaticOutput turns it on.
            fixture.flag("autoOutput", false);

            // Scenarios start 16 or 32 blocks apart along X and each uses positions at most a few
            // blocks further east, so no two machines share a position.
            exactRecipes(fixture, machinePos);
            waitingAndPaused(fixture, machinePos.east(16));
            automation(fixture, machinePos.east(48));
            menuAndUpgrades(fixture, machinePos.east(80));
            portableAndDrops(fixture, machinePos.east(112));
            configuredBatches(fixture, machinePos.east(144));
            automaticOutput(fixture, machinePos.east(176));
        }
        // Reached only when every check passed, since a failed check throws before this line.
        System.out.println("COMPACTOR CHECK PASSED: iron/diamond exact four-to-one recipes, 100-tick/1000FE completion, insufficient/full/no-power waits, saved pending batches and counts, component-safe atomic output, generic capped upgrades and52-slot Shift-click menu, protected automation faces, bounded output, portable excess FE and lossless inventory drops, custom recipe counts and configuration changes.");
    }

    private static void exactRecipes(Fixture fixture, BlockPos pos) {
        // Eight ingots and 2,000 FE cover exactly two recipes of four ingots and 1,000 FE each.
        var compactor = fixture.machine(pos);
        compactor.setItem(0, new ItemStack(Items.IRON_INGOT, 8));
        compactor.energy.set(2_000);
        // After 99 of 100 ticks nothing is consumed or charged; ingredients and FE are taken only
        // on the completing tick.
        ticks(compactor, 99);
        check(compactor.progress() == 99 && compactor.getItem(0).getCount() == 8 && outputs(compactor) == 0
                && compactor.energy.getAmountAsLong() == 2_000,
                "An incomplete iron recipe uses no material or FE and creates no plate before tick100");
        // The batch is already chosen before completion: four inputs pending and a one-plate
        // preview.
        check(compactor.pendingInputCount() == 4 && compactor.preview().is(ValdaVik.COMPRESSED_IRON_PLATE.get())
                && compactor.preview().getCount() == 1,
                "Prepared iron batch records exact four-input/one-output recipe");

        // The tag saved before reload is compared with a save from the reloaded copy, so
        // pending_input must round-trip unchanged.
        var saved = compactor.saveWithoutMetadata(fixture.level.registryAccess());
        var loaded = fixture.load(compactor);
        check(loaded.progress() == 99 && loaded.pendingInputCount() == 4 && loaded.preview().getCount() == 1
                && java.util.Objects.equals(saved.get("pending_input"), loaded.saveWithoutMetadata(fixture.level.registryAccess()).get("pending_input")),
                "Save/load preserves exact pending ingredient and completed work");
        // This hundredth tick, counting the 99 before reload, completes the batch: 8 - 4 = 4
        // ingots and 2,000 - 1,000 = 1,000 FE remain, and progress returns to 0.
        loaded.tick();
        check(loaded.getItem(0).getCount() == 4 && outputs(loaded) == 1
                && loaded.getItem(1).is(ValdaVik.COMPRESSED_IRON_PLATE.get())
                && loaded.energy.getAmountAsLong() == 1_000 && loaded.progress() == 0,
                "Tick100 atomically consumes four iron, produces one iron plate and charges exactly1000 FE");
        // A full second cycle of 100 ticks uses the last four ingots and the last 1,000 FE.
        ticks(loaded, 100);
        check(loaded.getItem(0).isEmpty() && outputs(loaded) == 2 && loaded.energy.getAmountAsLong() == 0L,
                "A second iron recipe consumes only the remaining four ingots and one more FE charge");

        // Diamond path on a separate machine, with exactly enough material and FE for one recipe.
        var diamondMachine = fixture.machine(pos.east(4));
        diamondMachine.setItem(0, new ItemStack(Items.DIAMOND, 4));
        diamondMachine.energy.set(1_000);
        ticks(diamondMachine, 100);
        check(diamondMachine.getItem(0).isEmpty() && outputs(diamondMachine) == 1
                && diamondMachine.getItem(1).is(ValdaVik.COMPRESSED_DIAMOND_PLATE.get())
                && diamondMachine.energy.getAmountAsLong() == 0L,
                "Exactly four diamonds become one diamond plate through the actual machine");

        // After 17 ticks of an iron batch the input is swapped for diamonds; the next tick reports
        // progress 1, so the earlier 17 ticks were dropped and counting restarted for the diamond
        // recipe.
        var material = fixture.machine(pos.east(8));
        material.setItem(0, new ItemStack(Items.IRON_INGOT, 4));
        material.energy.set(1_000);
        ticks(material, 17);
        material.setItem(0, new ItemStack(Items.DIAMOND, 4));
        material.tick();
        check(material.progress() == 1 && material.preview().is(ValdaVik.COMPRESSED_DIAMOND_PLATE.get())
                && material.getItem(0).getCount() == 4 && outputs(material) == 0,
                "Changing material resets partial work before selecting a new plate recipe");
    }

    private static void waitingAndPaused(Fixture fixture, BlockPos pos) {
        // Three ingots are one short of the four needed, so 103 ticks pass with progress held at
        // 0.
        var insufficient = fixture.machine(pos);
        insufficient.setItem(0, new ItemStack(Items.IRON_INGOT, 3));
        insufficient.energy.set(1_000);
        ticks(insufficient, 103);
        check(insufficient.progress() == 0 && insufficient.getItem(0).getCount() == 3
                && outputs(insufficient) == 0 && insufficient.energy.getAmountAsLong() == 1_000,
                "An incomplete four-ingot input waits without consuming resources or productive time");
        // Replacing the stack with four ingots lets a full 100-tick recipe run.
        insufficient.setItem(0, new ItemStack(Items.IRON_INGOT, 4));
        ticks(insufficient, 100);
        check(insufficient.getItem(0).isEmpty() && outputs(insufficient) == 1
                && insufficient.energy.getAmountAsLong() == 0L,
                "Supplying the missing ingot automatically starts one exact recipe");

        // 17 ticks run with enough power, then FE drops to 999, one below the 1,000 cost.
        var dry = fixture.machine(pos.east(4));
        dry.setItem(0, new ItemStack(Items.DIAMOND, 4));
        dry.energy.set(1_000);
        ticks(dry, 17);
        dry.energy.set(999);
        // Progress stays at 17 through 103 more ticks, so the machine does not advance without the
        // full recipe cost on hand.
        ticks(dry, 103);
        check(dry.status() == CompactorBlockEntity.NO_POWER && dry.progress() == 17 && dry.getItem(0).getCount() == 4
                && outputs(dry) == 0 && dry.energy.getAmountAsLong() == 999,
                "Losing power preserves partial work, all four diamonds and output");
        // Later ticks drive the reloaded copy; the original stays in fixture.machines only to be
        // emptied on close.
        dry = fixture.load(dry);
        check(dry.progress() == 17 && dry.pendingInputCount() == 4,
                "No-power state retains its exact recipe across reload");
        dry.energy.set(1_000);
        // 83 = 100 - 17 ticks finish the recipe, so the saved progress resumed rather than
        // restarting.
        ticks(dry, 83);
        check(dry.getItem(0).isEmpty() && outputs(dry) == 1 && dry.energy.getAmountAsLong() == 0L,
                "Restoring FE resumes the remaining83 ticks instead of restarting or duplicating a batch");

        // An iron batch reaches progress 17, then every output slot is filled with 64 plates.
        var blocked = fixture.machine(pos.east(8));
        blocked.setItem(0, new ItemStack(Items.IRON_INGOT, 4));
        blocked.energy.set(1_000);
        ticks(blocked, 17);
        var plate = ValdaVik.COMPRESSED_IRON_PLATE.get().getDefaultInstance();
        for (int slot = 1; slot < CompactorBlockEntity.OUTPUT_END; slot++) blocked.setItem(slot, plate.copyWithCount(64));
        // Taken while paused and before more ticks, so pending_output can be compared after the
        // reload.
        var snapshot = blocked.saveWithoutMetadata(fixture.level.registryAccess());
        ticks(blocked, 103);
        check(blocked.status() == CompactorBlockEntity.OUTPUT_FULL && blocked.progress() == 17 && blocked.getItem(0).getCount() == 4
                && blocked.energy.getAmountAsLong() == 1_000,
                "A full output buffer pauses the saved recipe without consuming partial resources");
        blocked = fixture.load(blocked);
        // Ticking the reloaded copy while output is still full must leave the pending output
        // unchanged.
        ticks(blocked, 103);
        var pauseSnapshot = blocked.saveWithoutMetadata(fixture.level.registryAccess());
        check(blocked.progress() == 17 && blocked.pendingInputCount() == 4
                && java.util.Objects.equals(snapshot.get("pending_output"), pauseSnapshot.get("pending_output")),
                "Full-output save/reload cannot change the pending plate batch");
        // Slot 9 drops to 63, opening one matching space; the 83 remaining ticks add the plate,
        // making 8 × 64 + 64 = 576.
        blocked.setItem(9, plate.copyWithCount(63));
        ticks(blocked, 83);
        check(blocked.getItem(0).isEmpty() && outputs(blocked) == 576
                && blocked.energy.getAmountAsLong() == 0L,
                "Opening one matching output space completes exactly the pending plate");

        // Stone has no recipe: status is UNSUPPORTED and neither the stone nor the FE is touched.
        var unsupported = fixture.machine(pos.east(12));
        unsupported.setItem(0, net.minecraft.world.item.Items.STONE.getDefaultInstance());
        unsupported.energy.set(1_000);
        ticks(unsupported, 103);
        check(unsupported.status() == CompactorBlockEntity.UNSUPPORTED && unsupported.getItem(0).is(net.minecraft.world.item.Items.STONE)
                && outputs(unsupported) == 0 && unsupported.energy.getAmountAsLong() == 1_000,
                "Unsupported inputs survive without FE loss or invented plates");
    }

    private static void automation(Fixture fixture, BlockPos pos) {
        // Placed in the level because the capability lookups below go through the level at this
        // position.
        var compactor = fixture.placed(pos);
        var iron = net.minecraft.world.item.Items.IRON_INGOT.getDefaultInstance();
        var plate = ValdaVik.COMPRESSED_IRON_PLATE.get().getDefaultInstance();
        // Each of the six faces is checked against inputSide and outputSide, so these checks
        // follow whatever face layout those methods define.
        for (Direction side : Direction.values()) {
            check((fixture.level.getCapability(Capabilities.Item.BLOCK, pos, side) != null)
                            == (CompactorBlockEntity.inputSide(side) || CompactorBlockEntity.outputSide(side)),
                    "Compactor item capabilities follow configured insertion/extraction faces");
            check(fixture.level.getCapability(Capabilities.Energy.BLOCK, pos, side) != null
                            && fixture.level.getCapability(Capabilities.Fluid.BLOCK, pos, side) == null,
                    "Every compactor face accepts FE without exposing a fluid tank");
            // Slot 0 is the ingredient slot and slot 1 the first output slot, each checked with an
            // item valid for it.
            check(compactor.canPlaceItemThroughFace(0, iron, side) == CompactorBlockEntity.inputSide(side)
                            && !compactor.canTakeItemThroughFace(0, iron, side),
                    "Hoppers may insert valid ingredients but cannot extract input");
            check(compactor.canTakeItemThroughFace(1, plate, side) == CompactorBlockEntity.outputSide(side)
                            && !compactor.canPlaceItemThroughFace(1, plate, side),
                    "Hoppers may extract plates but cannot fill output slots");
            // Indices from UPGRADE_START up to SLOTS are the upgrade slots, which no face may list
            // or use.
            for (int slot : compactor.getSlotsForFace(side)) check(slot < CompactorBlockEntity.UPGRADE_START, "Automation never exposes manual upgrade slots");
            for (int slot = CompactorBlockEntity.UPGRADE_START; slot < CompactorBlockEntity.SLOTS; slot++) {
                check(!compactor.canPlaceItemThroughFace(slot, ValdaVik.SPEED.get().getDefaultInstance(), side)
                        && !compactor.canTakeItemThroughFace(slot, ValdaVik.SPEED.get().getDefaultInstance(), side),
                        "Hoppers cannot insert or extract upgrades");
            }
        }
        // This transaction is committed, so the four ingots and 2,000 FE stay in the machine
        // afterwards.
        try (var transaction = Transaction.openRoot()) {
            check(compactor.itemInput.insert(ItemResource.of(iron), 4, transaction) == 4
                    && compactor.itemInput.extract(ItemResource.of(iron), 1, transaction) == 0,
                    "Input pipes insert four ingots but cannot drain them");
            check(compactor.itemInput.insert(ItemResource.of(plate), 1, transaction) == 0
                    && compactor.itemOutput.insert(ItemResource.of(plate), 1, transaction) == 0,
                    "Pipes reject plates as ingredients and cannot insert into output");
            // With both sizes at 10, index 10 lies past the last handler slot, and the speed
            // upgrade is refused there.
            check(compactor.itemInput.size() == 10 && compactor.itemOutput.size() == 10
                    && compactor.itemInput.insert(10, ItemResource.of(ValdaVik.SPEED.get().getDefaultInstance()), 1, transaction) == 0,
                    "Capability handlers exclude manual upgrade slots");
            // With the 100,000 FE capacity set in run, all 2,000 FE fit.
            check(compactor.energy.insert(2_000, transaction) == 2_000 && compactor.energy.extract(1, transaction) == 0,
                    "Compactor FE capability is input-only");
            transaction.commit();
        }
        // Closed without commit, which rolls the provisional insert back.
        try (var transaction = Transaction.openRoot()) {
            check(compactor.itemInput.insert(ItemResource.of(iron), 1, transaction) == 1,
                    "Input transaction can provisionally insert another ingot");
        }
        // The count stays at the four committed earlier rather than five.
        check(compactor.getItem(0).getCount() == 4, "Rolling back an input transaction does not duplicate ingredients");
        // Also not committed; iron sits only in slot 0, which the output handler must not reach.
        try (var transaction = Transaction.openRoot()) {
            check(compactor.itemOutput.extract(ItemResource.of(iron), 1, transaction) == 0,
                    "Output capability cannot reach the ingredient slot");
        }
    }

    private static void menuAndUpgrades(Fixture fixture, BlockPos pos) {
        var compactor = fixture.machine(pos);
        // The level's shared fake player is used, so its inventory is copied first and put back in
        // finally.
        var player = FakePlayerFactory.getMinecraft(fixture.level);
        var inventory = player.getInventory();
        var saved = new ArrayList<ItemStack>();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) saved.add(inventory.getItem(slot).copy());
        try {
            inventory.clearContent();
            // The first argument is the menu's container id.
            var menu = new CompactorMenu(334, inventory, compactor);
            // 52 slots = 16 machine slots (one ingredient, nine output, six upgrade) plus 36
            // player slots; the checks below treat menu index 43 as inventory slot 0 and 44 as
            // inventory slot 1.
            check(menu.slots.size() == 52
                            && menu.slots.getFirst().mayPlace(net.minecraft.world.item.Items.IRON_INGOT.getDefaultInstance())
                            && menu.slots.getFirst().mayPlace(net.minecraft.world.item.Items.DIAMOND.getDefaultInstance())
                            && !menu.slots.getFirst().mayPlace(net.minecraft.world.item.Items.STONE.getDefaultInstance()),
                    "Compactor menu has one validated ingredient, nine output, six generic upgrades and36 player slots");
            for (int slot = 1; slot < CompactorBlockEntity.OUTPUT_END; slot++) check(!menu.slots.get(slot).mayPlace(ValdaVik.COMPRESSED_IRON_PLATE.get().getDefaultInstance()), "Menu output slots reject manual insertion");
            // Machine slots keep their own indices at the start of the menu, so UPGRADE_START to
            // SLOTS are the six upgrade slots here too.
            for (int slot = CompactorBlockEntity.UPGRADE_START; slot < CompactorBlockEntity.SLOTS; slot++) {
                check(menu.slots.get(slot).mayPlace(ValdaVik.SPEED.get().getDefaultInstance())
                                && menu.slots.get(slot).mayPlace(ValdaVik.EFFICIENCY.get().getDefaultInstance())
                                && !menu.slots.get(slot).mayPlace(ValdaVik.AREA.get().getDefaultInstance())
                                && !menu.slots.get(slot).mayPlace(ValdaVik.FERTILIZER.get().getDefaultInstance()),
                        "All six upgrade slots accept speed/efficiency and reject unrelated modules");
            }

            inventory.setItem(0, new ItemStack(net.minecraft.world.item.Items.IRON_INGOT, 4));
            // Quick-moving menu index 43 sends the iron in inventory slot 0 into ingredient slot
            // 0.
            check(!menu.quickMoveStack(player, 43).isEmpty() && compactor.getItem(0).getCount() == 4
                            && inventory.getItem(0).isEmpty(),
                    "Shift-click moves hotbar iron into the ingredient slot");
            // 64 speed upgrades meet a cap of eight: eight move in and 64 - 8 = 56 stay with the
            // player.
            inventory.setItem(0, new ItemStack(ValdaVik.SPEED.get(), 64));
            menu.quickMoveStack(player, 43);
            check(compactor.upgradeCount(4) == 8
                            && inventory.countItem(ValdaVik.SPEED.get()) == 56,
                    "Shift-click applies the global eight-upgrade cap and retains the excess stack");
            // All eight from inventory slot 1 stay put, leaving 56 + 8 = 64 in the inventory.
            inventory.setItem(1, new ItemStack(ValdaVik.SPEED.get(), 8));
            menu.quickMoveStack(player, 44);
            check(compactor.upgradeCount(4) == 8
                            && inventory.countItem(ValdaVik.SPEED.get()) == 64,
                    "A second Shift-click cannot bypass the family cap by using another slot");
            // Quick-moving from a machine slot goes the other way, into the player inventory.
            compactor.setItem(1, new ItemStack(ValdaVik.COMPRESSED_IRON_PLATE.get(), 3));
            check(!menu.quickMoveStack(player, 1).isEmpty() && compactor.getItem(1).isEmpty()
                            && inventory.countItem(ValdaVik.COMPRESSED_IRON_PLATE.get()) == 3,
                    "Shift-click retrieves plate output into player inventory");
            check(!menu.quickMoveStack(player, 0).isEmpty() && compactor.getItem(0).isEmpty()
                            && inventory.countItem(net.minecraft.world.item.Items.IRON_INGOT) == 4,
                    "Shift-click retrieves unused ingredients without loss");
            compactor.clearContent();
            inventory.clearContent();

            // The machine refuses stone, so quick-move from the hotbar falls back to the main
            // inventory, landing in inventory slot 9.
            inventory.setItem(0, new ItemStack(net.minecraft.world.item.Items.STONE, 12));
            menu.quickMoveStack(player, 43);
            check(compactor.isEmpty() && inventory.getItem(9).is(net.minecraft.world.item.Items.STONE)
                            && inventory.getItem(9).getCount() == 12,
                    "Unrelated Shift-click items move between hotbar and main inventory instead of entering the machine");

            // setItem enforces the cap too: slot 10 takes four, the 64 given to slot 11 are cut to
            // the remaining four, and the speed-iron upgrade in slot 12 is refused.
            compactor.setItem(10, new ItemStack(ValdaVik.SPEED.get(), 4));
            compactor.setItem(11, new ItemStack(ValdaVik.SPEED.get(), 64));
            compactor.setItem(12, ValdaVik.SPEED_IRON.get().getDefaultInstance());
            check(compactor.getItem(10).getCount() == 4 && compactor.getItem(11).getCount() == 4
                            && compactor.getItem(12).isEmpty() && compactor.upgradeCount(4) == 8,
                    "Split stacks share one global cap and reject a mixed speed tier");
            compactor.clearContent();

            // 20 of 100 ticks are done before one speed upgrade is added.
            compactor.setItem(0, new ItemStack(net.minecraft.world.item.Items.IRON_INGOT, 4));
            compactor.energy.set(1_000);
            ticks(compactor, 20);
            compactor.setItem(10, ValdaVik.SPEED.get().getDefaultInstance());
            // With one speed upgrade the recipe takes 50 ticks, and the 20/100 of work done
            // becomes progress 10 of 50.
            check(compactor.recipeTicks() == 50 && compactor.progress() == 10 && outputs(compactor) == 0
                            && compactor.getItem(0).getCount() == 4,
                    "Installing speed preserves completed recipe fraction and does not create early output");
            // Eight efficiency upgrades join the single speed upgrade; the check expects the 1,000
            // FE base cost reduced to 600.
            compactor.setItem(11, new ItemStack(ValdaVik.EFFICIENCY.get(), 8));
            check(compactor.energyCost() == 600,
                    "Efficiency upgrades reduce configured compactor recipe FE without altering material counts");
        } finally {
            // Runs even when a check throws, returning the fake player's inventory to its copied
            // contents.
            inventory.clearContent();
            for (int slot = 0; slot < saved.size(); slot++) inventory.setItem(slot, saved.get(slot));
            compactor.clearContent();
        }
    }

    private static void portableAndDrops(Fixture fixture, BlockPos pos) {
        // Placed so drops and item entities come from a real block in the level.
        var loaded = fixture.placed(pos);
        var portable = new CompoundTag();
        // 333,333 FE is above the 100,000 capacity set in run.
        portable.putInt("stored_fe", 333_333);
        loaded.restorePortable(portable);
        check(loaded.energy.getAmountAsLong() == 333_333 && fixture.load(loaded).energy.getAmountAsLong() == 333_333,
                "Placement/reload preserves stored FE above the configured capacity");
        try (var transaction = Transaction.openRoot()) {
            // Not committed, so nothing changes either way; the point is that even 1 FE is refused
            // while over capacity.
            check(loaded.energy.insert(1, transaction) == 0,
                    "An over-capacity compactor rejects additional FE without truncating the old buffer");
        }
        var menuPlayer = FakePlayerFactory.getMinecraft(fixture.level);
        // 333,333 exceeds 65,535, so the menu's energy value needs more than 16 bits to come back
        // intact.
        check(new CompactorMenu(335, menuPlayer.getInventory(), loaded).energy() == 333_333,
                "Compactor menu preserves all32 FE bits");
        loaded.setItem(0, new ItemStack(net.minecraft.world.item.Items.IRON_INGOT, 7));
        loaded.setItem(1, new ItemStack(ValdaVik.COMPRESSED_IRON_PLATE.get(), 2));
        loaded.setItem(10, new ItemStack(ValdaVik.SPEED.get(), 3));
        // getDrops with the block entity yields the loot without removing the block; the compactor
        // item is picked out of it.
        var drops = net.minecraft.world.level.block.Block.getDrops(loaded.getBlockState(), fixture.level, pos, loaded);
        var droppedStack = drops.stream().filter(stack -> stack.is(ValdaVik.COMPACTOR_ITEM.get())).findFirst().orElseThrow();
        var droppedData = droppedStack.get(DataComponents.CUSTOM_DATA);
        // -1 is the fallback for a missing stored_fe; the drop must carry the FE but no Items
        // list, since the contents drop as separate stacks.
        check(droppedData != null && droppedData.copyTag().getIntOr("stored_fe", -1) == 333_333
                        && !droppedData.copyTag().contains("Items"),
                "Compactor loot retains FE separately from inventory contents");

        var dropped = new ArrayList<ItemStack>();
        var entities = new ArrayList<ItemEntity>();
        // Only item entities joining this level within two blocks of the machine are collected.
        var area = new net.minecraft.world.phys.AABB(pos).inflate(2.0);
        java.util.function.Consumer<EntityJoinLevelEvent> listener = event -> {
            if (event.getLevel() != fixture.level || !(event.getEntity() instanceof ItemEntity item) || !area.contains(item.position())) return;
            // Each stack is copied as its entity joins, so later changes to the entity do not
            // affect the counts.
            dropped.add(item.getItem().copy());
            entities.add(item);
        };
        NeoForge.EVENT_BUS.addListener(listener);
        try {
            // Going through fixture.set keeps the first recorded state for this position, so close
            // restores what was there before the compactor.
            fixture.set(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
        } finally {
            NeoForge.EVENT_BUS.unregister(listener);
            // The listener is removed and the collected entities discarded even if removal throws,
            // so no dropped items stay in the world.
            entities.forEach(Entity::discard);
        }
        // Counts are summed across stacks, so the totals of 7, 2 and 3 must each match exactly;
        // loaded.isEmpty shows the inventory was moved out rather than copied.
        check(dropped.stream().filter(stack -> stack.is(net.minecraft.world.item.Items.IRON_INGOT)).mapToInt(ItemStack::getCount).sum() == 7
                        && dropped.stream().filter(stack -> stack.is(ValdaVik.COMPRESSED_IRON_PLATE.get())).mapToInt(ItemStack::getCount).sum() == 2
                        && dropped.stream().filter(stack -> stack.is(ValdaVik.SPEED.get())).mapToInt(ItemStack::getCount).sum() == 3
                        && loaded.isEmpty(),
                "Actual compactor removal drops input, output and upgrades exactly once");

        var restored = fixture.placed(pos.east(4));
        // setPlacedBy is called directly with the dropped stack, as when a player places it.
        ValdaVik.COMPACTOR.get().setPlacedBy(fixture.level, restored.getBlockPos(), restored.getBlockState(), menuPlayer, droppedStack);
        // The dropped item had no Items list, so the new machine starts empty and only the FE
        // comes back.
        check(restored.energy.getAmountAsLong() == 333_333 && restored.isEmpty(),
                "Replacing the portable block restores FE without duplicating dropped inventory");
    }

    private static void configuredBatches(Fixture fixture, BlockPos pos) {
        // New recipe: three ingots or two diamonds into two plates, in three ticks for 750 FE;
        // 1,500 FE covers two batches.
        fixture.config("ironPlateInputCount", 3);
        fixture.config("diamondPlateInputCount", 2);
        fixture.config("plateOutputCount", 2);
        fixture.config("recipeTicks", 3);
        fixture.config("energyCost", 750);
        var machine = fixture.machine(pos);
        machine.setItem(0, new ItemStack(net.minecraft.world.item.Items.IRON_INGOT, 6));
        machine.energy.set(1_500);
        // One tick fixes the batch from the config at that moment: three in, two out, nothing
        // charged yet.
        machine.tick();
        check(machine.progress() == 1 && machine.pendingInputCount() == 3
                        && machine.preview().getCount() == 2 && machine.energy.getAmountAsLong() == 1_500,
                "Custom three-input/two-output batch starts at its configured three-tick750FE cadence");

        // Counts change mid-batch and the machine is reloaded; the pending batch must keep three
        // and two.
        fixture.config("ironPlateInputCount", 5);
        fixture.config("plateOutputCount", 3);
        machine = fixture.load(machine);
        check(machine.pendingInputCount() == 3 && machine.preview().getCount() == 2 && machine.progress() == 1,
                "A pending saved batch keeps its exact original counts across live recipe-count changes");
        // Two more ticks reach 3 of 3: 6 - 3 = 3 ingots left, two plates, 1,500 - 750 = 750 FE.
        ticks(machine, 2);
        check(machine.getItem(0).getCount() == 3 && outputs(machine) == 2
                        && machine.energy.getAmountAsLong() == 750,
                "The preserved batch commits its original counts once after reload");
        // The next batch needs five and only three ingots are there, so nothing moves.
        ticks(machine, 4);
        check(machine.getItem(0).getCount() == 3 && outputs(machine) == 2
                        && machine.energy.getAmountAsLong() == 750,
                "The next batch waits for the new five-ingot requirement without partial consumption");
        // Five ingots and three ticks complete a five-in, three-out batch: 2 + 3 = 5 plates and
        // the last 750 FE spent.
        machine.setItem(0, new ItemStack(net.minecraft.world.item.Items.IRON_INGOT, 5));
        ticks(machine, 3);
        check(machine.getItem(0).isEmpty() && outputs(machine) == 5 && machine.energy.getAmountAsLong() == 0,
                "Only the next recipe adopts five inputs and three outputs");
        // Counts go back to three in, two out for the blocked machine.
        fixture.config("ironPlateInputCount", 3);
        fixture.config("plateOutputCount", 2);

        var blocked = fixture.machine(pos.east(4));
        blocked.setItem(0, new ItemStack(net.minecraft.world.item.Items.IRON_INGOT, 3));
        blocked.energy.set(750);
        // One tick fixes a two-plate batch before the outputs are filled.
        blocked.tick();
        var plate = ValdaVik.COMPRESSED_IRON_PLATE.get().getDefaultInstance();
        for (int slot = 1; slot < CompactorBlockEntity.OUTPUT_END; slot++) blocked.setItem(slot, plate.copyWithCount(64));
        // 62 plates with extra custom data leave two free spaces in slot 9 that do not stack with
        // a plain plate.
        var distinct = plate.copyWithCount(62);
        var distinctTag = new CompoundTag();
        distinctTag.putBoolean("compactor_distinct", true);
        distinct.set(DataComponents.CUSTOM_DATA, net.minecraft.world.item.component.CustomData.of(distinctTag));
        blocked.setItem(9, distinct);
        // Progress stays at 1 through these ticks, the same pause as in waitingAndPaused.
        ticks(blocked, 3);
        check(blocked.status() == CompactorBlockEntity.OUTPUT_FULL && blocked.progress() == 1 && blocked.getItem(0).getCount() == 3
                        && blocked.energy.getAmountAsLong() == 750 && blocked.getItem(9).getCount() == 62,
                "Space in another data-component variant cannot accept the pending plate or consume recipe resources");
        blocked = fixture.load(blocked);
        // 63 plain plates leave one matching space, one short of the batch's two plates.
        blocked.setItem(9, plate.copyWithCount(63));
        ticks(blocked, 3);
        check(blocked.status() == CompactorBlockEntity.OUTPUT_FULL && blocked.progress() == 1 && blocked.getItem(0).getCount() == 3
                        && blocked.energy.getAmountAsLong() == 750,
                "One free matching space cannot partially commit a two-plate batch");
        // With 62 plain plates, two spaces fit the batch; two ticks take progress from 1 to 3 and
        // fill slot 9 to 64, giving 9 × 64 = 576.
        blocked.setItem(9, plate.copyWithCount(62));
        ticks(blocked, 2);
        check(outputs(blocked) == 576 && blocked.getItem(0).isEmpty()
                        && blocked.energy.getAmountAsLong() == 0,
                "Exactly two matching output spaces commit the entire configured batch atomically");

        // The diamond count of two is configured apart from iron's three.
        var diamond = fixture.machine(pos.east(8));
        diamond.setItem(0, new ItemStack(net.minecraft.world.item.Items.DIAMOND, 2));
        diamond.energy.set(750);
        ticks(diamond, 3);
        check(diamond.getItem(0).isEmpty() && diamond.getItem(1).is(ValdaVik.COMPRESSED_DIAMOND_PLATE.get())
                        && outputs(diamond) == 2 && diamond.energy.getAmountAsLong() == 0,
                "Diamond recipes honor their own independently configured input count");

        // The baseline from run is set back for the following scenario; close still restores the
        // originals recorded before run changed them.
        fixture.config("recipeTicks", 100);
        fixture.config("energyCost", 1_000);
        fixture.config("ironPlateInputCount", 4);
        fixture.config("diamondPlateInputCount", 4);
        fixture.config("plateOutputCount", 1);
    }

    private static void automaticOutput(Fixture fixture, BlockPos pos) {
        fixture.flag("autoOutput", true);
        // Game time plus the packed position, modulo 5 (the outputInterval set in run), decides
        // output ticks; floorMod keeps the remainder non-negative when the packed value is
        // negative.
        long tick = fixture.level.getGameTime();
        // Move east until this position's output interval falls on the current tick.
        for (; Math.floorMod(tick + pos.asLong(), 5) != 0; pos = pos.east()) {}
        // Placed in the level so automatic output can reach the chest placed as its east
        // neighbour.
        var compactor = fixture.placed(pos);
        fixture.set(pos.east(), ValdaVik.CHEST.get().defaultBlockState());
        var chest = (StorageBlockEntity) fixture.level.getBlockEntity(pos.east());
        // The chest is emptied on close before its block is restored.
        fixture.clearOnClose.add(chest);
        compactor.setItem(0, new ItemStack(net.minecraft.world.item.Items.IRON_INGOT, 4));
        // Two full stacks make 128 plates, more than the outputLimit of 64 set in run.
        compactor.setItem(1, new ItemStack(ValdaVik.COMPRESSED_IRON_PLATE.get(), 64));
        compactor.setItem(2, new ItemStack(ValdaVik.COMPRESSED_IRON_PLATE.get(), 64));
        compactor.setItem(10, new ItemStack(ValdaVik.SPEED.get(), 2));
        // One tick on an output tick moves one limit's worth: 64 plates go to the chest and 64
        // stay, while the ingredient and upgrade slots are left alone.
        compactor.tick();
        check(outputs(compactor) == 64 && chest.countItem(ValdaVik.COMPRESSED_IRON_PLATE.get()) == 64
                        && compactor.getItem(0).getCount() == 4
                        && compactor.getItem(10).getCount() == 2,
                "Automatic compactor output moves at most64 plates while preserving ingredients and manual upgrades");
        // Turned back off for consistency with run; close also restores the original value.
        fixture.flag("autoOutput", false);
    }

    /**
     * No instances; all members are static.
     */
    private CompactorGameChecks() {}
}
