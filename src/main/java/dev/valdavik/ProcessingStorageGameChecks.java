/*
 * Drives mill and smelter block entities by calling their tick method directly, without placing
 * blocks, to check slot layouts, Size and conversion capacity, queued one-at-a-time processing,
 * pausing on upgrade removal, save/load round trips, pipe transactions, shift-click recovery and
 * loading saves with fields removed. run overrides config through a Fixture, then runs six
 * scenarios, each at its own position with fresh machines. The Fixture records each setting's
 * value before its first override and restores it in close. Because run uses try-with-resources, a
 * failed check still clears the machines and restores the config.
 */
package dev.valdavik;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.Container;
import net.minecraft.world.ItemStackWithSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.storage.TagValueInput;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

public final class ProcessingStorageGameChecks {
    /**
     * A failed condition throws AssertionError with the message, which ends the run at that check;
     * Fixture.close still runs through run's try-with-resources.
     */
    private static void check(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }

    /**
     * Each call advances the machine by one processing step, so tests control timing exactly
     * instead of waiting on level ticks.
     */
    private static void ticks(MillBlockEntity machine, int amount) {
        for (int i = 0; i < amount; i++) machine.tick();
    }

    private static void ticks(SmelterBlockEntity machine, int amount) {
        for (int i = 0; i < amount; i++) machine.tick();
    }

    /**
     * Holds the level, the config values to restore and every machine it created, so one close
     * call undoes the run's side effects.
     */
    private static final class Fixture implements AutoCloseable {
        final ServerLevel level;
        /**
         * Keyed by setting name and holding the value seen before the first override;
         * LinkedHashMap restores settings in the order they were first changed.
         */
        final Map<String, Integer> ints = new LinkedHashMap<>();
        final Map<String, Boolean> flags = new LinkedHashMap<>();
        final List<Container> machines = new ArrayList<>();

        Fixture(ServerLevel level) {
            this.level = level;
        }

        /**
         * putIfAbsent keeps only the value from before the first override. tierPairs sets
         * mill.baseSizeSlots to 3 and then 1, yet close still restores the value from before run.
         * clearCache makes the next get return the new value instead of a cached one.
         */
        void config(String key, int value) {
            ModConfigSpec.IntValue setting = ModConfig.setting(key);
            ints.putIfAbsent(key, setting.get());
            setting.set(value);
            setting.clearCache();
        }

        /**
         * Same record-then-override scheme as config, for boolean settings.
         */
        void flag(String key, boolean value) {
            ModConfigSpec.BooleanValue setting = ModConfig.booleanSetting(key);
            flags.putIfAbsent(key, setting.get());
            setting.set(value);
            setting.clearCache();
        }

        /**
         * Builds the block entity with the mill block's default state and attaches the level, but
         * places no block at pos. Registering it in machines lets close clear its contents.
         */
        MillBlockEntity mill(BlockPos pos) {
            MillBlockEntity machine = new MillBlockEntity(pos, ValdaVik.MILL.get().defaultBlockState());
            machine.setLevel(level);
            machines.add(machine);
            return machine;
        }

        /**
         * Passing electric puts the conversion item in slot 15; later checks show removing slot 15
         * clears hasElectricUpgrade and disables the 17/33 pair.
         */
        SmelterBlockEntity smelter(BlockPos pos, boolean electric) {
            SmelterBlockEntity machine = new SmelterBlockEntity(pos, ValdaVik.SMELTER.get().defaultBlockState());
            machine.setLevel(level);
            if (electric) machine.setItem(15, ValdaVik.ELECTRIC_CONVERSION.get().getDefaultInstance());
            machines.add(machine);
            return machine;
        }

        /**
         * Simulates a save and reload by serializing the source and loading the tag into a new
         * mill at the same position. DISCARDING ignores load problems instead of reporting them.
         * The new instance is tracked as well; the source stays in machines.
         */
        MillBlockEntity load(MillBlockEntity source) {
            MillBlockEntity machine = mill(source.getBlockPos());
            machine.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING,
                    level.registryAccess(), source.saveWithoutMetadata(level.registryAccess())));
            return machine;
        }

        /**
         * electric is false so the reloaded smelter's slot 15 comes from the saved tag;
         * smelterRecovery relies on conversion staying absent after a reload that followed its
         * removal.
         */
        SmelterBlockEntity load(SmelterBlockEntity source) {
            SmelterBlockEntity machine = smelter(source.getBlockPos(), false);
            machine.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING,
                    level.registryAccess(), source.saveWithoutMetadata(level.registryAccess())));
            return machine;
        }

        /**
         * Contents are cleared before the config is restored. Restoring every recorded int and
         * flag undoes overrides even when a scenario set a key more than once.
         */
        @Override
        public void close() {
            for (Container machine : machines) machine.clearContent();
            ints.forEach((key, value) -> {
                ModConfigSpec.IntValue setting = ModConfig.setting(key);
                setting.set(value);
                setting.clearCache();
            });
            flags.forEach((key, value) -> {
                ModConfigSpec.BooleanValue setting = ModConfig.booleanSetting(key);
                setting.set(value);
                setting.clearCache();
            });
        }
    }

    /**
     * Counts every slot the static layout marks as output, enabled or not. With one dust in slot 1
     * and one in slot 2, it returns 2.
     */
    private static int millOutputs(MillBlockEntity machine) {
        int count = 0;
        for (int i = 0; i < MillBlockEntity.SLOTS; i++) if (MillBlockEntity.isOutputSlot(i)) count += machine.getItem(i).getCount();
        return count;
    }

    private static int smelterOutputs(SmelterBlockEntity machine) {
        int count = 0;
        for (int i = 0; i < SmelterBlockEntity.SLOTS; i++) {
            if (SmelterBlockEntity.isOutputSlot(i)) count += machine.getItem(i).getCount();
        }
        return count;
    }

    /**
     * Unlike millOutputs, this depends on current upgrades and config. A bare machine reports 1,
     * and each enabled Size slot adds one.
     */
    private static int enabledInputs(MillBlockEntity machine) {
        int count = 0;
        for (int i = 0; i < MillBlockEntity.SLOTS; i++) if (machine.inputSlotEnabled(i)) count++;
        return count;
    }

    private static int enabledOutputs(MillBlockEntity machine) {
        int count = 0;
        for (int i = 0; i < MillBlockEntity.SLOTS; i++) if (machine.outputSlotEnabled(i)) count++;
        return count;
    }

    /**
     * Smelter counterpart; its count also includes slot 17 when conversion is installed.
     */
    private static int enabledInputs(SmelterBlockEntity machine) {
        int count = 0;
        for (int i = 0; i < SmelterBlockEntity.SLOTS; i++) {
            if (machine.inputSlotEnabled(i)) count++;
        }
        return count;
    }

    private static int enabledOutputs(SmelterBlockEntity machine) {
        int count = 0;
        for (int i = 0; i < SmelterBlockEntity.SLOTS; i++) {
            if (machine.outputSlotEnabled(i)) count++;
        }
        return count;
    }

    public static void run(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Offsets the base far out on x and z and clamps y to at most 240 and 24 below the build
        // limit. Each scenario then runs at least 32 blocks further east, so its machine positions
        // never coincide with another's.
        BlockPos origin = helper.absolutePos(new BlockPos(360448, 0, 360448));
        BlockPos pos = new BlockPos(origin.getX(), Math.min(240, level.getMaxY() - 24), origin.getZ());
        try (Fixture world = new Fixture(level)) {
            // With recipeTicks 4, an operation finishes on its fourth tick. energyCost 100 with
            // zero reduction and minimum charges exactly 100 FE per completed operation, which is
            // the 1000 to 900 to 800 pattern checked later. autoOutput off keeps results in the
            // output slots for counting.
            for (String prefix : List.of("mill", "smelter")) {
                world.config(prefix + ".recipeTicks", 4);
                world.config(prefix + ".energyCost", 100);
                world.config(prefix + ".minimumEnergyCost", 0);
                world.config(prefix + ".efficiencyReduction", 0);
                world.config(prefix + ".sizeUpgradeLimit", 8);
                world.config(prefix + ".maxExtraSlots", 15);
                world.flag(prefix + ".autoOutput", false);
                String[] tiers = {"base", "iron", "gold", "diamond", "netherite"};
                // Tier weights become 1, 2, 4, 8 and 16; maxExtraSlots 15 caps netherite, which is
                // why tierPairs expects 15 rather than 16.
                for (int i = 0; i < tiers.length; i++) world.config(prefix + "." + tiers[i] + "SizeSlots", 1 << i);
            }
            // Min and max dust yield are both 1, so each mill operation adds exactly one dust and
            // output counts stay predictable.
            world.config("mill.minimumDustYield", 1);
            world.config("mill.maximumDustYield", 1);
            tierPairs(world, pos);
            millQueue(world, pos.east(64));
            millRecovery(world, pos.east(96));
            smelterQueue(world, pos.east(128));
            smelterRecovery(world, pos.east(160));
            legacy(world, pos.east(192));
        }
        // Reached only when every check passed, because any failure throws before this line.
        System.out.println("PROCESSING STORAGE CHECK PASSED: append-only46/49-slot layouts, all five Size tier weights and caps, reserved conversion pair, one shared queued operation, exact saved input/output snapshots, inactive pending pauses, lossless removal/config downgrade recovery, transactional pipe rollback, manual locked-slot retrieval and legacy16-slot saves.");
    }

    private static void tierPairs(Fixture world, BlockPos pos) {
        // The conversion item must report upgrade family 50 and must not count as a module.
        check(ValdaVik.upgradeFamily(ValdaVik.ELECTRIC_CONVERSION.get().getDefaultInstance()) == 50
                        && !ValdaVik.isModule(ValdaVik.ELECTRIC_CONVERSION.get().getDefaultInstance()),
                "Electric conversion has its own upgrade family while retaining upgrade classification");

        Item[] tiers = {ValdaVik.AREA.get(), ValdaVik.AREA_IRON.get(), ValdaVik.AREA_GOLD.get(),
                ValdaVik.AREA_DIAMOND.get(), ValdaVik.AREA_NETHERITE.get()};
        // Expected extra slots per tier: 1 << tier, capped by maxExtraSlots 15.
        int[] expected = {1, 2, 4, 8, 15};
        for (int tier = 0; tier < tiers.length; tier++) {
            MillBlockEntity mill = world.mill(pos.east(tier));
            SmelterBlockEntity smelter = world.smelter(pos.east(tier), false);
            // Fresh machines have 46 (mill) or 49 (smelter) slots, but only one input and nine
            // outputs are enabled until upgrades are added.
            check(mill.getContainerSize() == 46 && smelter.getContainerSize() == 49
                            && enabledInputs(mill) == 1 && enabledOutputs(mill) == 9
                            && enabledInputs(smelter) == 1 && enabledOutputs(smelter) == 9,
                    "New machines preserve the original one-input/nine-output baseline and append physical storage");
            // Slot 10 holds the Size upgrade; a single item of each tier is placed in turn on a
            // fresh pair of machines.
            mill.setItem(10, tiers[tier].getDefaultInstance());
            smelter.setItem(10, tiers[tier].getDefaultInstance());
            check(enabledInputs(mill) == 1 + expected[tier] && enabledOutputs(mill) == 9 + expected[tier]
                            && enabledInputs(smelter) == 1 + expected[tier] && enabledOutputs(smelter) == 9 + expected[tier],
                    "Each Size tier adds its expected paired queued storage, bounded to fifteen");
            // Slots 17 and 33 form the smelter's conversion pair and stay disabled for every Size
            // tier until slot 15 holds conversion.
            check(!smelter.inputSlotEnabled(17) && !smelter.outputSlotEnabled(33),
                    "Size alone never unlocks the reserved electric-conversion pair");
            // Adding conversion should raise the counts by exactly one input and one output on top
            // of the Size slots, for example 2 + 8 and 10 + 8 at diamond.
            smelter.setItem(15, ValdaVik.ELECTRIC_CONVERSION.get().getDefaultInstance());
            check(smelter.inputSlotEnabled(17) && smelter.outputSlotEnabled(33)
                            && enabledInputs(smelter) == 2 + expected[tier] && enabledOutputs(smelter) == 10 + expected[tier],
                    "Conversion adds its own distinct input/output pair beyond Size capacity");
        }

        // Stacks 4 base Size in slot 10 and offers 64 in slot 11. Only 4 fit under the eight-item
        // cap, so slot 11 ends at 4 and the total is 8. An iron Size in slot 12 is then refused as
        // a mixed tier.
        MillBlockEntity split = world.mill(pos.east(12));
        split.setItem(10, new ItemStack(ValdaVik.AREA.get(), 4));
        split.setItem(11, new ItemStack(ValdaVik.AREA.get(), 64));
        split.setItem(12, ValdaVik.AREA_IRON.get().getDefaultInstance());
        check(split.upgradeCount(3) == 8 && split.getItem(11).getCount() == 4 && split.getItem(12).isEmpty(),
                "Size stacks obey one global eight-upgrade cap and prohibit mixed tiers");

        // Base weight 3 with a limit of 2 must give 2 extra slots. Both settings are then set back
        // to run's values for later scenarios, while close still restores the values from before
        // run.
        world.config("mill.baseSizeSlots", 3);
        world.config("mill.maxExtraSlots", 2);
        MillBlockEntity configured = world.mill(pos.east(16));
        configured.setItem(10, ValdaVik.AREA.get().getDefaultInstance());
        check(configured.extraSlots() == 2, "Configured tier weight is clamped by the configured physical storage limit");
        world.config("mill.baseSizeSlots", 1);
        world.config("mill.maxExtraSlots", 15);
    }

    /**
     * Puts one raw iron in primary slot 0 and one raw gold in slot 16, the first extra input
     * opened by one base Size. After three of the four ticks, neither input is consumed, progress
     * is 3 and no output exists, which shows the two inputs run one at a time.
     */
    private static void millQueue(Fixture world, BlockPos pos) {
        MillBlockEntity machine = world.mill(pos);
        machine.setItem(10, ValdaVik.AREA.get().getDefaultInstance());
        machine.setItem(0, Items.RAW_IRON.getDefaultInstance());
        machine.setItem(16, Items.RAW_GOLD.getDefaultInstance());
        machine.energy.set(1_000);
        ticks(machine, 3);
        machine.saveWithoutMetadata(world.level.registryAccess());
        check(machine.progress() == 3 && machine.getItem(0).getCount() == 1
                        && machine.getItem(16).getCount() == 1 && millOutputs(machine) == 0,
                "Extra mill input is a queue and does not create parallel work");

        // After a reload, one tick completes the saved operation: slot 0 empties, one dust appears
        // and 100 FE is charged. Slot 16 is untouched.
        machine = world.load(machine);
        machine.tick();
        check(machine.getItem(0).isEmpty() && machine.getItem(16).getCount() == 1
                        && millOutputs(machine) == 1 && machine.energy.getAmountAsLong() == 900,
                "The first queued batch consumes only its saved source input and one FE charge");
        // Four more ticks run the full queued operation from slot 16, charging another 100 FE (900
        // to 800).
        ticks(machine, 4);
        check(machine.getItem(16).isEmpty() && millOutputs(machine) == 2
                        && machine.energy.getAmountAsLong() == 800,
                "The second queued material receives its own complete operation and exact FE charge");
        ItemStack iron = MillRecipes.resolve(Items.RAW_IRON.getDefaultInstance(), world.level).dust();
        ItemStack gold = MillRecipes.resolve(Items.RAW_GOLD.getDefaultInstance(), world.level).dust();
        // Slot 1 must hold iron dust and slot 2 gold dust, each matching the recipe result,
        // components included.
        check(ItemStack.isSameItemSameComponents(machine.getItem(1), iron)
                        && ItemStack.isSameItemSameComponents(machine.getItem(2), gold),
                "Queued material outputs retain their distinct resolved dust identities");

        // Without Size, filling output slots 1 up to OUTPUT_END with stone leaves no enabled free
        // output. The tick must report OUTPUT_FULL, keep the input and charge nothing, even though
        // appended output slots are empty.
        MillBlockEntity blocked = world.mill(pos.east(4));
        blocked.setItem(0, Items.RAW_IRON.getDefaultInstance());
        blocked.energy.set(1_000);
        for (int i = 1; i < MillBlockEntity.OUTPUT_END; i++) blocked.setItem(i, new ItemStack(Items.STONE, 64));
        blocked.tick();
        check(blocked.status() == MillBlockEntity.OUTPUT_FULL && blocked.getItem(0).getCount() == 1
                        && blocked.energy.getAmountAsLong() == 1_000,
                "Inactive extra output slots never count as free production capacity");
        // Adding Size enables output slot 31. Four ticks then finish the iron there, which shows
        // the result goes to the paired extra output and not into upgrade slots.
        blocked.setItem(10, ValdaVik.AREA.get().getDefaultInstance());
        ticks(blocked, 4);
        check(blocked.getItem(0).isEmpty() && ItemStack.isSameItemSameComponents(blocked.getItem(31), iron)
                        && blocked.getItem(31).getCount() == 1 && blocked.energy.getAmountAsLong() == 900,
                "Enabling Size opens the paired extra output without using upgrade slots as storage");
    }

    /**
     * Runs two of four ticks on two raw gold in slot 16 and snapshots the save. Removing Size and
     * ticking five times, more than enough to finish, must leave progress at 2, both items in
     * place, energy at 1000 and the saved pending_output tag unchanged.
     */
    private static void millRecovery(Fixture world, BlockPos pos) {
        MillBlockEntity machine = world.mill(pos);
        machine.setItem(10, ValdaVik.AREA.get().getDefaultInstance());
        machine.setItem(16, new ItemStack(Items.RAW_GOLD, 2));
        machine.energy.set(1_000);
        ticks(machine, 2);
        CompoundTag pending = machine.saveWithoutMetadata(world.level.registryAccess());
        machine.removeItem(10, 1);
        ticks(machine, 5);
        check(!machine.inputSlotEnabled(16) && machine.progress() == 2 && machine.getItem(16).getCount() == 2
                        && machine.energy.getAmountAsLong() == 1_000
                        && Objects.equals(pending.get("pending_output"),
                        machine.saveWithoutMetadata(world.level.registryAccess()).get("pending_output")),
                "Removing Size pauses an inactive source without rerolling its saved yield or erasing partial work");

        // After a reload, restoring Size and ticking twice reaches 4 of 4 ticks. The run consumes
        // one of the two gold and charges one 100 FE operation.
        machine = world.load(machine);
        machine.setItem(10, ValdaVik.AREA.get().getDefaultInstance());
        ticks(machine, 2);
        check(machine.getItem(16).getCount() == 1 && millOutputs(machine) == 1
                        && machine.energy.getAmountAsLong() == 900,
                "Restoring Size resumes only the remaining work of the original queued batch");

        // With Size removed again, slot 16 is inactive. Pipe insertion must move 0 items while
        // pipe extraction can take 1. Closing the transaction without commit rolls back, so the
        // count must stay at 1.
        machine.removeItem(10, 1);
        ItemResource raw = ItemResource.of(Items.RAW_GOLD.getDefaultInstance());
        try (Transaction tx = Transaction.openRoot()) {
            check(machine.itemInput.insert(16, raw, 1, tx) == 0
                            && machine.itemOutput.extract(16, raw, 1, tx) == 1,
                    "Inactive mill input rejects insertion but remains recoverable through output automation");
        }
        check(machine.getItem(16).getCount() == 1,
                "Aborted locked-input extraction rolls back without losing recoverable items");
        // Committing the same extraction must actually remove the item.
        try (Transaction tx = Transaction.openRoot()) {
            check(machine.itemOutput.extract(16, raw, 1, tx) == 1,
                    "Output automation can drain a locked mill input");
            tx.commit();
        }
        check(machine.getItem(16).isEmpty(), "Committed locked-input recovery removes exactly one item");

        // Refills slot 16 and output slot 31, then sets maxExtraSlots to 0 and reloads. Both slots
        // must become inactive while keeping their stacks, which are then taken out by shift-click
        // and by a committed pipe extraction.
        machine.setItem(10, ValdaVik.AREA.get().getDefaultInstance());
        machine.setItem(16, new ItemStack(Items.RAW_COPPER, 3));
        machine.setItem(31, new ItemStack(Items.IRON_INGOT, 2));
        world.config("mill.maxExtraSlots", 0);
        machine = world.load(machine);
        check(!machine.inputSlotEnabled(16) && !machine.outputSlotEnabled(31)
                        && machine.getItem(16).getCount() == 3 && machine.getItem(31).getCount() == 2,
                "A lower configured Size limit preserves excess input and output stacks across reload");
        manualRecovery(world, machine, 16, Items.RAW_COPPER, 3);
        try (Transaction tx = Transaction.openRoot()) {
            check(machine.itemOutput.extract(31, ItemResource.of(Items.IRON_INGOT.getDefaultInstance()), 2, tx) == 2,
                    "Inactive extra output remains available to pipes");
            tx.commit();
        }
        // Puts the run-wide limit back so later scenarios get 15 extra slots again.
        world.config("mill.maxExtraSlots", 15);
    }

    /**
     * Slot 17 is only enabled by conversion. The dust from materialDust is checked with
     * isSameItemSameComponents, so it must keep its exact components while queued behind the raw
     * iron in slot 0.
     */
    private static void smelterQueue(Fixture world, BlockPos pos) {
        SmelterBlockEntity machine = world.smelter(pos, true);
        ItemStack gold = MillRecipes.materialDust(Items.RAW_GOLD.getDefaultInstance(), "queued_gold", world.level);
        machine.setItem(0, Items.RAW_IRON.getDefaultInstance());
        machine.setItem(17, gold.copy());
        machine.energy.set(1_000);
        ticks(machine, 3);
        check(machine.progress() == 3 && machine.getItem(0).getCount() == 1
                        && ItemStack.isSameItemSameComponents(machine.getItem(17), gold)
                        && smelterOutputs(machine) == 0,
                "Electric conversion storage queues a component-distinct input instead of running in parallel");

        // After a reload, one tick finishes the saved iron smelt into slot 1 and charges 100 FE,
        // leaving slot 17 intact.
        machine = world.load(machine);
        machine.tick();
        check(machine.getItem(0).isEmpty() && machine.getItem(17).getCount() == 1
                        && machine.getItem(1).is(Items.IRON_INGOT) && machine.energy.getAmountAsLong() == 900,
                "Saved smelter work consumes only its original source slot");
        // Four more ticks smelt the queued dust into a gold ingot in slot 2, the native material
        // output, for a second 100 FE charge.
        ticks(machine, 4);
        check(machine.getItem(17).isEmpty() && machine.getItem(2).is(Items.GOLD_INGOT)
                        && smelterOutputs(machine) == 2 && machine.energy.getAmountAsLong() == 800,
                "The next queued generic dust uses its actual native material output and its own FE charge");

        // Sugar in slot 0 has no smelting result here. The sand in Size slot 18 must still be
        // processed into glass in slot 3 within one four-tick operation, while the sugar stays
        // put.
        machine.setItem(10, ValdaVik.AREA.get().getDefaultInstance());
        machine.setItem(0, Items.SUGAR.getDefaultInstance());
        machine.setItem(18, Items.SAND.getDefaultInstance());
        ticks(machine, 4);
        check(machine.getItem(0).is(Items.SUGAR) && machine.getItem(18).isEmpty()
                        && machine.getItem(3).is(Items.GLASS),
                "An unsupported primary input cannot starve a valid expanded queued furnace recipe");
    }

    /**
     * Starts a copper dust smelt in conversion slot 17 for two ticks, then removes conversion from
     * slot 15. Five more ticks must leave progress, the item, energy and the saved pending_output
     * tag unchanged.
     */
    private static void smelterRecovery(Fixture world, BlockPos pos) {
        SmelterBlockEntity machine = world.smelter(pos, true);
        machine.setItem(17, MillRecipes.materialDust(Items.RAW_COPPER.getDefaultInstance(),
                "paused_copper", world.level));
        machine.energy.set(1_000);
        ticks(machine, 2);
        CompoundTag saved = machine.saveWithoutMetadata(world.level.registryAccess());
        machine.removeItem(15, 1);
        ticks(machine, 5);
        check(!machine.hasElectricUpgrade() && !machine.inputSlotEnabled(17)
                        && machine.progress() == 2 && machine.getItem(17).getCount() == 1
                        && machine.energy.getAmountAsLong() == 1_000
                        && Objects.equals(saved.get("pending_output"),
                        machine.saveWithoutMetadata(world.level.registryAccess()).get("pending_output")),
                "Removing conversion pauses its reserved source without losing progress, data or pending material output");

        // After a reload and with conversion back, two ticks complete the remaining half of the
        // four-tick smelt, charging 100 FE.
        machine = world.load(machine);
        machine.setItem(15, ValdaVik.ELECTRIC_CONVERSION.get().getDefaultInstance());
        ticks(machine, 2);
        check(machine.getItem(17).isEmpty() && machine.getItem(1).is(Items.COPPER_INGOT)
                        && machine.energy.getAmountAsLong() == 900,
                "Restoring conversion resumes the exact partial reserved-slot smelt");

        // Same pause check for a Size slot: two of four ticks on raw gold in slot 18, then Size is
        // removed, and five ticks must change neither progress, the stack nor pending_output.
        machine.setItem(10, ValdaVik.AREA.get().getDefaultInstance());
        machine.setItem(18, new ItemStack(Items.RAW_GOLD, 2));
        ticks(machine, 2);
        CompoundTag pending = machine.saveWithoutMetadata(world.level.registryAccess());
        machine.removeItem(10, 1);
        ticks(machine, 5);
        check(machine.progress() == 2 && machine.getItem(18).getCount() == 2
                        && Objects.equals(pending.get("pending_output"),
                        machine.saveWithoutMetadata(world.level.registryAccess()).get("pending_output")),
                "Size removal also preserves a queued smelter source snapshot");
        // Places ingots in conversion output 33 and removes conversion too, so after the reload
        // both the Size input and the conversion output are inactive but still filled.
        machine.setItem(33, new ItemStack(Items.GOLD_INGOT, 3));
        machine.removeItem(15, 1);
        machine = world.load(machine);
        check(!machine.inputSlotEnabled(18) && !machine.outputSlotEnabled(33)
                        && machine.getItem(18).getCount() == 2 && machine.getItem(33).getCount() == 3,
                "Inactive Size and conversion storage remains intact after reload");
        manualRecovery(world, machine, 18, Items.RAW_GOLD, 2);
        // This transaction is never committed, so closing it aborts the extraction and all three
        // ingots must remain.
        try (Transaction tx = Transaction.openRoot()) {
            check(machine.itemOutput.extract(33, ItemResource.of(Items.GOLD_INGOT.getDefaultInstance()), 3, tx) == 3,
                    "Disabled conversion output can be recovered through pipes");
        }
        check(machine.getItem(33).getCount() == 3,
                "Aborted disabled-output recovery preserves all items");
        try (Transaction tx = Transaction.openRoot()) {
            check(machine.itemOutput.extract(33, ItemResource.of(Items.GOLD_INGOT.getDefaultInstance()), 3, tx) == 3,
                    "Conversion output can be fully drained after removal");
            tx.commit();
        }
    }

    /**
     * Shift-clicks an inactive machine slot into a fake player's inventory. The player's items are
     * copied first and restored in finally, even when a check fails. The index serves both as the
     * menu slot and as the container slot, so this relies on the menu listing machine slots first
     * and in order.
     */
    private static void manualRecovery(Fixture world, Container machine, int index, Item item, int expected) {
        FakePlayer player = FakePlayerFactory.getMinecraft(world.level);
        Inventory inventory = player.getInventory();
        ArrayList<ItemStack> before = new ArrayList<>();
        for (int i = 0; i < inventory.getContainerSize(); i++) before.add(inventory.getItem(i).copy());
        try {
            // Emptying the inventory makes countItem equal exactly the recovered amount and gives
            // the shift-click room for the whole stack.
            inventory.clearContent();
            AbstractContainerMenu menu = machine instanceof MillBlockEntity mill
                    ? new MillMenu(371, inventory, mill)
                    : new SmelterMenu(372, inventory, (SmelterBlockEntity) machine);
            Slot slot = menu.slots.get(index);
            // Before recovery, the occupied inactive slot must stay active in the menu but refuse
            // new items of the same kind.
            check(slot.isActive() && !slot.mayPlace(item.getDefaultInstance()),
                    "An occupied inactive slot remains visible for retrieval but rejects new items");
            check(!menu.quickMoveStack(player, index).isEmpty()
                            && machine.getItem(index).isEmpty()
                            && inventory.countItem(item) == expected,
                    "Shift-click recovers the complete inactive stack into player inventory");
            // Once emptied, the same slot must report inactive.
            check(!slot.isActive(), "An inactive slot hides after its retained contents are recovered");
        } finally {
            inventory.clearContent();
            for (int i = 0; i < before.size(); i++) inventory.setItem(i, before.get(i));
        }
    }

    /**
     * Runs one tick on a mill with two raw iron, Speed and Efficiency upgrades and 333,333 FE,
     * then strips pending_input_slot and queue_cursor from the save. A fresh mill loaded from that
     * tag must keep slots, FE, progress and pendingYield. All appended slots from
     * EXTRA_INPUT_START on must stay empty.
     */
    private static void legacy(Fixture world, BlockPos pos) {
        MillBlockEntity mill = world.mill(pos);
        mill.setItem(0, new ItemStack(Items.RAW_IRON, 2));
        mill.setItem(10, new ItemStack(ValdaVik.SPEED.get(), 2));
        mill.setItem(11, new ItemStack(ValdaVik.EFFICIENCY.get(), 3));
        mill.energy.set(333_333);
        mill.tick();
        CompoundTag old = mill.saveWithoutMetadata(world.level.registryAccess());
        old.remove("pending_input_slot");
        old.remove("queue_cursor");
        MillBlockEntity copy = world.mill(pos.east(4));
        copy.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING,
                world.level.registryAccess(), old));
        check(copy.getItem(0).getCount() == 2 && copy.getItem(10).getCount() == 2
                        && copy.getItem(11).getCount() == 3 && copy.energy.getAmountAsLong() == 333_333
                        && copy.progress() == mill.progress() && copy.pendingYield() == mill.pendingYield(),
                "Legacy mill fields preserve their original slot indices, FE and rolled work");
        for (int i = MillBlockEntity.EXTRA_INPUT_START; i < MillBlockEntity.SLOTS; i++) {
            check(copy.getItem(i).isEmpty(), "Legacy save migration invents no appended storage items");
        }

        // Makes an electric smelter, ticks once, then removes the queue, electric-work and burn
        // fields. It replaces Items with a list holding only the slot 0 stack, which drops the
        // conversion item in slot 15 from the tag.
        SmelterBlockEntity smelter = world.smelter(pos.east(8), true);
        smelter.setItem(0, Items.RAW_GOLD.getDefaultInstance());
        smelter.energy.set(333_333);
        smelter.tick();
        CompoundTag oldSmelter = smelter.saveWithoutMetadata(world.level.registryAccess());
        oldSmelter.remove("pending_input_slot");
        oldSmelter.remove("queue_cursor");
        oldSmelter.remove("pending_electric_work");
        oldSmelter.remove("burn_remaining_permille");
        oldSmelter.remove("burn_total");
        ListTag legacyItems = new ListTag();
        RegistryOps<Tag> ops = world.level.registryAccess().createSerializationContext(NbtOps.INSTANCE);
        legacyItems.add(ItemStackWithSlot.CODEC.encodeStart(ops,
                new ItemStackWithSlot(0, smelter.getItem(0))).getOrThrow());
        oldSmelter.put("Items", legacyItems);
        // Loads into a non-electric smelter. The source must default to slot 0, with matching
        // progress, a gold ingot preview and unchanged FE.
        SmelterBlockEntity converted = world.smelter(pos.east(12), false);
        converted.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING,
                world.level.registryAccess(), oldSmelter));
        check(converted.getItem(0).is(Items.RAW_GOLD) && !converted.hasElectricUpgrade()
                        && converted.progress() == smelter.progress()
                        && converted.preview().is(Items.GOLD_INGOT)
                        && converted.energy.getAmountAsLong() == 333_333,
                "Legacy FE-only smelter snapshot defaults to source0 and retains its actual native output, work and FE");
        // With neither fuel nor conversion, the tick must report NO_FUEL and change neither
        // progress nor FE.
        converted.tick();
        check(converted.status() == SmelterBlockEntity.NO_FUEL && converted.progress() == smelter.progress()
                        && converted.energy.getAmountAsLong() == 333_333,
                "A legacy FE-only save pauses safely until fuel or conversion is supplied");
        // One of four ticks is already done, so three more complete the smelt. That charges one
        // 100 FE operation: 333,333 minus 100 gives 333,233.
        converted.setItem(15, ValdaVik.ELECTRIC_CONVERSION.get().getDefaultInstance());
        ticks(converted, 3);
        check(converted.getItem(0).isEmpty() && converted.getItem(1).is(Items.GOLD_INGOT)
                        && converted.energy.getAmountAsLong() == 333_233,
                "Adding conversion resumes only the remaining legacy work without resetting or discarding stored FE");
    }

    private ProcessingStorageGameChecks() {
    }
}
