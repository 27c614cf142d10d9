/*
 * Runs a chain of in-world checks against the smelter block entity, its menu and its automation
 * handlers, and throws an AssertionError at the first broken expectation. `run` pins every
 * relevant config value through a `Fixture`. It then calls one scenario method per feature area,
 * each at its own eastward offset so their blocks do not overlap. Scenarios drive machines by
 * calling `tick()` directly and compare progress, slot counts, FE and fuel reserve against exact
 * numbers derived from those pinned settings. Closing the fixture empties every machine and
 * registered container, puts back the replaced blocks and restores the changed settings, even when
 * a check throws.
 */
package dev.valdavik;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

/**
 * Holds only static helpers and scenarios; the private constructor at the end keeps it from being
 * instantiated.
 */
public final class SmelterGameChecks {

    /**
     * Every check reports failure by throwing, so the first failed condition ends the whole run
     * and its message names the broken expectation.
     */
    private static void check(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }

    /**
     * Advances the machine by calling its tick method directly, so progress counts only these
     * calls and never the level's own game ticks.
     */
    private static void ticks(SmelterBlockEntity machine, int count) {
        for (int i = 0; i < count; i++) machine.tick();
    }

    /**
     * Sums counts over every index that the block entity reports as an output slot, whether or not
     * that slot is enabled, giving the total of finished items held.
     */
    private static int outputs(SmelterBlockEntity machine) {
        int result = 0;
        for (int i = 0; i < SmelterBlockEntity.SLOTS; i++) {
            if (SmelterBlockEntity.isOutputSlot(i)) result += machine.getItem(i).getCount();
        }
        return result;
    }

    /** Installs the electric conversion upgrade so the machine runs on FE. */
    private static void electric(SmelterBlockEntity machine) {
        // Slot 15 is where the conversion item goes; the check confirms the machine now reports
        // electric mode before any scenario relies on FE.
        machine.setItem(15, ValdaVik.ELECTRIC_CONVERSION.get().getDefaultInstance());
        check(machine.hasElectricUpgrade(), "FE fixture installs the electric conversion upgrade");
    }

    /** Round-trips the machine through a save and a load into a new block
     *  entity at the same position. */
    private static SmelterBlockEntity reload(SmelterBlockEntity source) {
        // Both the block entity that is saved and the fresh one share a position and state, so
        // loading compares like with like.
        var level = source.getLevel();
        var result = new SmelterBlockEntity(source.getBlockPos(), source.getBlockState());
        result.setLevel(level);
        // Problems found while reading the saved tag are discarded rather than reported, so a load
        // that silently drops a field shows up only through the later value checks.
        result.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(),
                source.saveWithoutMetadata(level.registryAccess())));
        return result;
    }

    /**
     * Finds the output a vanilla cooking recipe gives for one item of the stack, so each scenario
     * can compare the machine against the game's own recipe result. With the preference on, the
     * order is blasting then smelting; otherwise it is smelting then blasting. An empty stack
     * means neither recipe type matches.
     */
    private static ItemStack cooked(ServerLevel level, ItemStack stack, boolean preferBlasting) {
        var manager = level.getServer().getRecipeManager();
        // The input is cut to a count of one so the expected output is the yield of a single item,
        // matching the machine consuming one input per completed recipe.
        var input = new SingleRecipeInput(stack.copyWithCount(1));
        if (preferBlasting) {
            var blasting = manager.getRecipeFor(RecipeType.BLASTING, input, level);
            if (blasting.isPresent()) return blasting.orElseThrow().value().assemble(input);
        }

        var smelting = manager.getRecipeFor(RecipeType.SMELTING, input, level);
        if (smelting.isPresent()) return smelting.orElseThrow().value().assemble(input);
        if (!preferBlasting) {
            var blasting = manager.getRecipeFor(RecipeType.BLASTING, input, level);
            if (blasting.isPresent()) return blasting.orElseThrow().value().assemble(input);
        }
        return ItemStack.EMPTY;
    }

    /**
     * Collects every change a scenario makes to the world and to config so it can all be undone in
     * one place by try-with-resources.
     */
    private static final class Fixture implements AutoCloseable {
        final ServerLevel level;
        /**
         * Keyed by an immutable copy of the position and filled with putIfAbsent, so a position
         * changed twice still keeps the state it had before the first change; the insertion order
         * drives the reverse restore.
         */
        final Map<BlockPos, BlockState> previous = new LinkedHashMap<>();
        /**
         * Original integer config values, keyed by full setting name; putIfAbsent means a scenario
         * that sets the same key twice still restores the value from before the run.
         */
        final Map<String, Integer> ints = new LinkedHashMap<>();
        /**
         * Original boolean settings, kept with the same first-value-wins rule as the integer map.
         */
        final Map<String, Boolean> flags = new LinkedHashMap<>();
        /** Every fixture machine is emptied on close so restoring the
         *  previous blocks drops nothing. */
        final List<SmelterBlockEntity> machines = new ArrayList<>();
        /** Further containers that are emptied on close. */
        final List<Container> clearOnClose = new ArrayList<>();

        Fixture(ServerLevel level) {
            this.level = level;
        }

        /**
         * Prefixes the name with "smelter.", records the current value once, then writes the new
         * one. Clearing the cache makes the next read see the new value.
         */
        void config(String name, int value) {
            String key = "smelter." + name;
            var setting = ModConfig.setting(key);
            ints.putIfAbsent(key, setting.get());
            setting.set(value);
            setting.clearCache();
        }

        void flag(String name, boolean value) {
            flagKey("smelter." + name, value);
        }

        /**
         * Takes the full key, so settings outside the "smelter." prefix, such as the mill's dust
         * preference, go through the same record-and-restore path.
         */
        void flagKey(String key, boolean value) {
            var setting = ModConfig.booleanSetting(key);
            flags.putIfAbsent(key, setting.get());
            setting.set(value);
            setting.clearCache();
        }

        void set(BlockPos pos, BlockState state) {
            previous.putIfAbsent(pos.immutable(), level.getBlockState(pos));
            // Records the old state before writing it; the flag passed is the only update
            // behaviour the fixture asks for, both here and when restoring.
            level.setBlock(pos, state, Block.UPDATE_KNOWN_SHAPE);
        }

        /** Creates a machine that is not placed in the world. */
        SmelterBlockEntity bareMachine(BlockPos pos) {
            // Built directly from the default block state and given the level without placing a
            // block, so nothing in the world changes. It starts in fuel mode because no conversion
            // is installed.
            var result = new SmelterBlockEntity(pos, ValdaVik.SMELTER.get().defaultBlockState());
            result.setLevel(level);
            // Registered so close empties it, even though it never occupies a world position.
            machines.add(result);
            return result;
        }

        SmelterBlockEntity machine(BlockPos pos) {
            var result = bareMachine(pos);
            electric(result);
            return result;
        }

        SmelterBlockEntity barePlaced(BlockPos pos) {
            set(pos, ValdaVik.SMELTER.get().defaultBlockState());
            // The cast relies on placing the smelter block having created its block entity at that
            // position.
            var result = (SmelterBlockEntity) level.getBlockEntity(pos);
            machines.add(result);
            return result;
        }

        SmelterBlockEntity placed(BlockPos pos) {
            var result = barePlaced(pos);
            electric(result);
            return result;
        }

        /**
         * Reloaded copies are registered too, because scenarios keep ticking and filling the copy
         * after replacing their reference.
         */
        SmelterBlockEntity load(SmelterBlockEntity source) {
            SmelterBlockEntity result = reload(source);
            machines.add(result);
            return result;
        }

        @Override
        public void close() {
            // Machines and extra containers are emptied before any block is touched, so removing
            // or replacing their blocks during restore finds nothing to drop.
            for (SmelterBlockEntity machine : machines) machine.clearContent();
            for (Container inventory : clearOnClose) inventory.clearContent();
            // Clear every touched position to air first, then restore the
            // previous states in reverse order of change.
            var states = new ArrayList<>(previous.entrySet());
            Collections.reverse(states);
            // Every recorded position becomes air before any old state returns, so no restored
            // state is written while a neighbouring fixture block is still in place.
            for (var entry : states) level.setBlock(entry.getKey(), Blocks.AIR.defaultBlockState(), Block.UPDATE_KNOWN_SHAPE);
            for (var entry : states) level.setBlock(entry.getKey(), entry.getValue(), Block.UPDATE_KNOWN_SHAPE);
            // Settings go back only after the blocks, so the restore runs under the same
            // configuration the scenarios used.
            ints.forEach((key, value) -> {
                var setting = ModConfig.setting(key);
                setting.set(value);
                setting.clearCache();
            });
            flags.forEach((key, value) -> {
                var setting = ModConfig.booleanSetting(key);
                setting.set(value);
                setting.clearCache();
            });
        }
    }

    public static void run(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The helper turns the offset relative to the test structure into absolute coordinates.
        var origin = helper.absolutePos(new BlockPos(294912, 0, 294912)); // 9216 * 32
        // The height is the lower of 240 and 24 below the level's top, keeping fixture blocks
        // below the build limit.
        var pos = new BlockPos(origin.getX(), Math.min(240, level.getMaxY() - 24), origin.getZ());
        try (var world = new Fixture(level)) {
            // Pins every setting the expected numbers depend on: a 100-tick recipe, a 1,000 FE
            // charge, a 100,000 FE capacity that the portable case overfills, and a 64-item output
            // limit every 5 ticks.
            world.config("energyCapacity", 100_000);
            world.config("recipeTicks", 100);
            world.config("energyCost", 1_000);
            world.config("unsupportedRetryTicks", 20);
            world.config("speedUpgradeLimit", 8);
            world.config("efficiencyUpgradeLimit", 8);
            world.config("minimumEnergyCost", 50);
            world.config("efficiencyReduction", 50);
            world.config("baseSpeedBonus", 1);
            world.config("outputInterval", 5);
            world.config("outputLimit", 64);
            // A fuel use of 1,000 permille burns exactly one native burn tick per productive tick,
            // while 100 permille sets the floor that the zero-FE case in the fuel scenario checks.
            world.config("fuelUsePermille", 1_000);
            world.config("minimumFuelUsePermille", 100);
            // Automatic output starts off so finished items stay in the output slots where the
            // scenarios count them; only the automatic output scenario turns it on.
            world.flag("autoOutput", false);
            world.flag("preferBlasting", true);
            world.flagKey("mill.preferExternalDusts", true);

            // Each scenario gets its own eastward offset and places its machines at steps of four
            // blocks within that span.
            vanillaAndNamedDusts(world, pos);
            genericDusts(world, pos.east(64));
            crossModDusts(world, pos.east(112));
            paused(world, pos.east(176));
            automationAndMenu(world, pos.east(208));
            portable(world, pos.east(240));
            configuredTiming(world, pos.east(272));
            automaticOutput(world, pos.east(304));
            fuelModes(world, pos.east(336));
        }

        // Printed only when every scenario returns without throwing, because any failed check
        // escapes the try block first.
        System.out.println("ELECTRIC SMELTER CHECK PASSED: native ore/raw/dust and general furnace recipe assembly without added yield, exact FE/cadence, generic component-distinct material outputs, optional external dusts, malformed/unsupported safety, full/no-power/reload resume,expanded menu and generic capped upgrades, protected automation, portable excess FE/inventory drops and configured recipe timing.");
    }

    /**
     * Runs one full electric recipe on a single input with exactly one charge of FE, checking the
     * state at progress 37, 99 and 100. The expected stack must come from `cooked`, so it fails at
     * once when no recipe exists.
     */
    private static void batch(Fixture world, BlockPos pos, ItemStack input, ItemStack expected, boolean save) {
        check(!expected.isEmpty(), "Smelter fixture has a real assembled cooking recipe for " + input);
        var machine = world.machine(pos);
        machine.setItem(0, input.copyWithCount(1));
        // 1,000 FE equals the configured charge, so the machine can finish exactly one recipe and
        // must end at zero.
        machine.energy.set(1_000);
        // After 37 ticks nothing is consumed yet: the check expects input, FE and output to be
        // exactly as they started.
        ticks(machine, 37);
        check(machine.progress() == 37 && outputs(machine) == 0 && machine.getItem(0).getCount() == 1 && machine.energy.getAmountAsLong() == 1_000,
                "Partial smelting neither consumes input/FE nor creates early output");
        // The preview must match the expected stack in item, components and count, so a result
        // that differs only in custom data fails.
        check(ItemStack.isSameItemSameComponents(machine.preview(), expected) && machine.preview().getCount() == expected.getCount(),
                "Pending smelter output uses actual recipe assembly, including data components and exact native count");
        if (save) {
            // The pending output tag is captured before reloading and compared with the copy's tag
            // afterwards, so any field lost in save or load shows up as a difference.
            var prior = machine.saveWithoutMetadata(world.level.registryAccess());
            machine = world.load(machine);
            check(machine.progress() == 37
                            && Objects.equals(prior.get("pending_output"), machine.saveWithoutMetadata(world.level.registryAccess()).get("pending_output")),
                    "Pending cooking result and progress survive block-entity serialization exactly");
        }

        // 37 + 62 = 99 ticks, one short of the configured 100, so everything must still be unpaid.
        ticks(machine, 62);
        check(machine.progress() == 99 && outputs(machine) == 0 && machine.getItem(0).getCount() == 1 && machine.energy.getAmountAsLong() == 1_000,
                "Smelter waits the complete configured hundred productive ticks");
        // The hundredth tick completes the recipe: the input empties, the whole charge is spent
        // and the result lands in slot 1.
        machine.tick();
        check(machine.getItem(0).isEmpty()
                && outputs(machine) == expected.getCount()
                && ItemStack.isSameItemSameComponents(machine.getItem(1), expected)
                && machine.energy.getAmountAsLong() == 0
                && machine.progress() == 0,
                "A completed smelt consumes exactly one input/one FE charge and returns only the native assembled output");
    }

    private static void vanillaAndNamedDusts(Fixture world, BlockPos pos) {
        // Ores, raw materials and the mod's named dusts are paired by index with the ingot each
        // must cook into.
        Item[] inputs = {
                Items.IRON_ORE, Items.GOLD_ORE, Items.COPPER_ORE,
                Items.RAW_IRON, Items.RAW_GOLD, Items.RAW_COPPER,
                ValdaVik.IRON_DUST.get(), ValdaVik.GOLD_DUST.get(), ValdaVik.COPPER_DUST.get()
        };
        Item[] results = {
                Items.IRON_INGOT, Items.GOLD_INGOT, Items.COPPER_INGOT,
                Items.IRON_INGOT, Items.GOLD_INGOT, Items.COPPER_INGOT,
                Items.IRON_INGOT, Items.GOLD_INGOT, Items.COPPER_INGOT
        };
        for (int i = 0; i < inputs.length; i++) {
            var input = inputs[i].getDefaultInstance();
            var expected = cooked(world.level, input, true);
            check(expected.is(results[i]), "Vanilla/named dust recipe resolves its matching native ingot");
            // Machines stand four blocks apart; only index 7, the gold dust, also goes through the
            // save and reload round-trip.
            batch(world, pos.east(i * 4), input, expected, i == 7);
        }

        var sand = Items.SAND.getDefaultInstance();
        // Sand has no blasting recipe, so although blasting is preferred the machine has to fall
        // back to smelting to produce glass.
        check(world.level.getServer().getRecipeManager().getRecipeFor(RecipeType.BLASTING, new SingleRecipeInput(sand), world.level).isEmpty(),
                "Glass fixture exercises smelting fallback");
        batch(world, pos.east(40), sand, Items.GLASS.getDefaultInstance(), false);

        // With the preference off, the copper dust expectation is also computed smelting-first, so
        // the machine and the helper must agree on that order.
        world.flag("preferBlasting", false);
        batch(world, pos.east(44), ValdaVik.COPPER_DUST.get().getDefaultInstance(), cooked(world.level, ValdaVik.COPPER_DUST.get().getDefaultInstance(), false), false);
        world.flag("preferBlasting", true);
    }

    private static void genericDusts(Fixture world, BlockPos pos) {
        // Both dusts come from the same raw-material route with different names; the check that
        // follows requires the same item with different components.
        var gold = MillRecipes.materialDust(Items.RAW_GOLD.getDefaultInstance(), "smelter_gold", world.level);
        var copper = MillRecipes.materialDust(Items.RAW_COPPER.getDefaultInstance(), "smelter_copper", world.level);
        check(gold.is(ValdaVik.MATERIAL_DUST.get()) && copper.is(ValdaVik.MATERIAL_DUST.get())
                        && !ItemStack.isSameItemSameComponents(gold, copper),
                "Generic material variants share an item identity but remain component-distinct");

        check(cooked(world.level, gold, true).is(Items.GOLD_INGOT) && cooked(world.level, copper, true).is(Items.COPPER_INGOT),
                "Generic dust recipe assembly supplies its own material rather than a display-placeholder iron ingot");
        // Gold and copper are each saved and reloaded mid-recipe, then gold runs again without a
        // reload, to show one machine's pending result never carries into another's.
        batch(world, pos, gold, cooked(world.level, gold, true), true);
        batch(world, pos.east(4), copper, cooked(world.level, copper, true), true);
        batch(world, pos.east(8), gold, cooked(world.level, gold, true), false);

        // Swapping the input mid-recipe must restart with the new material.
        var changed = world.machine(pos.east(12));
        changed.setItem(0, gold.copy());
        changed.energy.set(1_000);
        // After 20 ticks on gold, swapping in copper must throw that progress away: one more tick
        // gives progress 1 with a copper preview, not 21.
        ticks(changed, 20);
        changed.setItem(0, copper.copy());
        changed.tick();
        check(changed.progress() == 1 && changed.preview().is(Items.COPPER_INGOT) && outputs(changed) == 0,
                "Changing generic dust components resets the recipe and cannot reuse another material's cached result");
        // 1 + 99 = 100 ticks completes the copper recipe, spending the full 1,000 FE on a copper
        // ingot.
        ticks(changed, 99);
        check(changed.getItem(1).is(Items.COPPER_INGOT) && changed.energy.getAmountAsLong() == 0,
                "Changed generic material produces only its actual assembled ingot");

        var malformed = gold.copy();
        // Overwrites a key inside the gold dust's custom data so the stack no longer yields a
        // recipe; the first check in the loop confirms `cooked` finds nothing for it.
        CustomData.update(DataComponents.CUSTOM_DATA, malformed, tag -> tag.putString("mill_raw_stack", "invalid"));
        // Sugar, a dust with no material data, and the altered gold dust each reach the same
        // unsupported path in a new machine at the same spot.
        for (ItemStack input : List.of(Items.SUGAR.getDefaultInstance(),
                ValdaVik.MATERIAL_DUST.get().getDefaultInstance(),
                malformed)) {
            check(cooked(world.level, input, true).isEmpty(), "Unsupported/corrupt fixture has no valid native cooking recipe");
            var machine = world.machine(pos.east(16));
            machine.setItem(0, input.copy());
            machine.energy.set(1_000);
            // 121 ticks spans six whole 20-tick retry periods, and the machine must still have no
            // progress, keep its input and its full 1,000 FE.
            ticks(machine, 121);
            check(machine.status() == SmelterBlockEntity.UNSUPPORTED
                            && machine.progress() == 0
                            && ItemStack.isSameItemSameComponents(machine.getItem(0), input)
                            && machine.getItem(0).getCount() == 1
                            && outputs(machine) == 0
                            && machine.energy.getAmountAsLong() == 1_000,
                    "Unsupported input cannot create invented ingots or burn FE while its retry is pending");

            // Invalidation must bypass the miss retry cooldown.
            machine.setItem(0, Items.SAND.getDefaultInstance());
            // One tick after the sand replaces the bad input, progress is already 1 with a glass
            // preview, rather than waiting out the remaining cooldown.
            machine.tick();
            check(machine.progress() == 1 && machine.preview().is(Items.GLASS),
                    "Changing unsupported input bypasses the retry delay immediately");
        }
    }

    private static void crossModDusts(Fixture world, BlockPos pos) {
        int external = 0;
        int generic = 0;
        int index = 0;
        // Each material is looked up as an installed external dust; missing ones are skipped, so
        // with no such mods present this loop checks nothing.
        for (String material : List.of("iron", "gold", "copper", "tin", "lead", "silver")) {
            var dust = MillRecipes.externalDust(material);
            if (dust.isEmpty()) continue;

            var expected = cooked(world.level, dust, true);
            check(!expected.isEmpty(), "Installed external dust has a legitimate assembled furnace recipe");
            // Positions advance only for materials that were processed, keeping machines four
            // blocks apart with no gaps.
            batch(world, pos.east(index++ * 4), dust, expected, false);
            external++;
        }

        // Generic dusts made from an installed mod's raw materials must cook
        // to the same result as the raw material itself.
        for (String material : List.of("tin", "lead", "silver")) {
            // Raw materials are looked up by registry name; any that are not installed are
            // skipped.
            var raw = BuiltInRegistries.ITEM.getOptional(
                    Identifier.fromNamespaceAndPath("alltheores", "raw_" + material));
            if (raw.isEmpty()) continue;
            var source = raw.orElseThrow().getDefaultInstance();
            var dust = MillRecipes.materialDust(source, material, world.level);
            var expected = cooked(world.level, source, true);
            // The dust built from the raw item must cook to the same item and components as the
            // raw item itself.
            check(!dust.isEmpty() && !expected.isEmpty()
                            && ItemStack.isSameItemSameComponents(cooked(world.level, dust, true), expected),
                    "Installed mod's generic dust assembles its original raw material's actual output");
            batch(world, pos.east(index++ * 4), dust, expected, true);
            generic++;
        }

        // Absent mods are skipped unless the system property demands every case.
        if (Boolean.getBoolean("valdavik.expectExternalDust")) {
            check(external >= 3 && generic == 3,
                    "Optional modded smelter run exercises external dust and three real generic mod materials");
        }
        System.out.println("SMELTER CROSS-MOD CHECK: " + external + " external dust recipes and "
                + generic + " generic mod-material outputs assembled and processed.");
    }

    private static void paused(Fixture world, BlockPos pos) {
        // Power starvation pauses and preserves cooking state.
        var machine = world.machine(pos);
        // Raw iron with a full 1,000 FE charge makes 17 ticks of progress; then 999 FE, one below
        // the charge, has to stall it.
        machine.setItem(0, Items.RAW_IRON.getDefaultInstance());
        machine.energy.set(1_000);
        ticks(machine, 17);
        machine.energy.set(999);
        // 103 starved ticks must leave progress at 17, and the 999 FE left over must not be spent.
        ticks(machine, 103);
        check(machine.status() == SmelterBlockEntity.NO_POWER
                        && machine.progress() == 17
                        && machine.getItem(0).getCount() == 1
                        && outputs(machine) == 0
                        && machine.energy.getAmountAsLong() == 999,
                "Insufficient FE preserves partial cooking progress, the input and exact pending output");

        // After reloading and refilling to 1,000 FE, 17 + 83 = 100 ticks completes the iron ingot
        // and empties the energy.
        machine = world.load(machine);
        machine.energy.set(1_000);
        ticks(machine, 83);
        check(machine.getItem(0).isEmpty()
                        && machine.getItem(1).is(Items.IRON_INGOT)
                        && machine.energy.getAmountAsLong() == 0,
                "Power restoration resumes the remaining work after reload without restarting");

        // Full output pauses even with input and power, then resumes intact.
        var full = world.machine(pos.east(4));
        full.setItem(0, Items.RAW_GOLD.getDefaultInstance());
        full.energy.set(1_000);
        // Seventeen ticks of gold progress come first, so the blocked state can be checked against
        // a known partial value.
        ticks(full, 17);
        for (int i = 0; i < SmelterBlockEntity.SLOTS; i++) {
            // Only enabled output slots are filled.
            if (full.outputSlotEnabled(i)) full.setItem(i, new ItemStack(Items.GOLD_INGOT, 64));
        }
        // Same item identity is insufficient: this remains a different
        // component variant and therefore blocks the complete native yield.
        var distinct = new ItemStack(Items.GOLD_INGOT, 63);
        var custom = new CompoundTag();
        custom.putBoolean("smelter_distinct", true);
        distinct.set(DataComponents.CUSTOM_DATA, CustomData.of(custom));
        // Slot 9 holds 63 gold ingots carrying custom data, so the one free space cannot take a
        // plain ingot of a different variant.
        full.setItem(9, distinct);
        // Taken before the blocked ticks, so the later comparison shows that neither blocking nor
        // reloading changes the pending result.
        var saved = full.saveWithoutMetadata(world.level.registryAccess());
        // 103 blocked ticks must keep progress 17, the input, the 63 marked ingots and all 1,000
        // FE.
        ticks(full, 103);
        check(full.status() == SmelterBlockEntity.OUTPUT_FULL
                        && full.progress() == 17
                        && full.getItem(0).getCount() == 1
                        && full.getItem(9).getCount() == 63
                        && full.energy.getAmountAsLong() == 1_000,
                "A full output buffer or room in another component variant cannot consume or partially commit a smelt");
        full = world.load(full);
        ticks(full, 103);
        check(full.progress() == 17
                        && Objects.equals(saved.get("pending_output"), full.saveWithoutMetadata(world.level.registryAccess()).get("pending_output")),
                "Blocked output snapshots remain unchanged across save and reload");
        // Replacing slot 9 with 63 plain ingots opens a one-ingot gap for the matching variant.
        full.setItem(9, new ItemStack(Items.GOLD_INGOT, 63));
        // 17 + 83 = 100 ticks finishes the recipe. The 640 total is ten full stacks of 64: slot 9
        // reaches 64 with the new ingot, and the rest were filled earlier.
        ticks(full, 83);
        check(outputs(full) == 640
                        && full.getItem(0).isEmpty()
                        && full.energy.getAmountAsLong() == 0,
                "One matching output gap resumes exactly the pending native ingot");
    }

    private static void automationAndMenu(Fixture world, BlockPos pos) {
        var machine = world.placed(pos);
        var raw = Items.RAW_IRON.getDefaultInstance();
        // For each face, item capabilities exist exactly where the block entity lists an input or
        // output face, while energy is exposed on every face and fluid on none.
        for (Direction side : Direction.values()) {
            check((world.level.getCapability(Capabilities.Item.BLOCK, pos, side) != null)
                            == (SmelterBlockEntity.inputSide(side) || SmelterBlockEntity.outputSide(side)),
                    "Smelter item capabilities follow configured access faces");
            check(world.level.getCapability(Capabilities.Energy.BLOCK, pos, side) != null
                            && world.level.getCapability(Capabilities.Fluid.BLOCK, pos, side) == null,
                    "Smelter accepts FE from every face without exposing a fluid inventory");
            check(machine.canPlaceItemThroughFace(0, raw, side) == SmelterBlockEntity.inputSide(side)
                            && !machine.canTakeItemThroughFace(0, raw, side),
                    "Hoppers may supply valid cooking input but cannot extract it");
            check(machine.canTakeItemThroughFace(1, Items.IRON_INGOT.getDefaultInstance(), side)
                            == SmelterBlockEntity.outputSide(side)
                            && !machine.canPlaceItemThroughFace(1, raw, side),
                    "Hopper output is extraction-only");
            // Indices given to sided automation must never include an upgrade slot, and each
            // upgrade index refuses hopper insertion and extraction of a speed upgrade.
            for (int index : machine.getSlotsForFace(side)) {
                check(!SmelterBlockEntity.isUpgradeSlot(index), "Smelter automation excludes all six upgrade slots");
            }
            for (int i = SmelterBlockEntity.UPGRADE_START; i < SmelterBlockEntity.UPGRADE_START + SmelterBlockEntity.UPGRADE_SLOTS; i++) {
                check(!machine.canPlaceItemThroughFace(i, ValdaVik.SPEED.get().getDefaultInstance(), side)
                                && !machine.canTakeItemThroughFace(i, ValdaVik.SPEED.get().getDefaultInstance(), side),
                        "Hoppers cannot install or remove manual upgrades");
            }
        }

        // In one committed transaction the input handler takes two raw iron, the output handler
        // refuses insertion, and the 2,000 FE inserted stays; slot 0 holds two afterwards.
        try (var tx = Transaction.openRoot()) {
            check(machine.itemInput.insert(ItemResource.of(raw), 2, tx) == 2
                            && machine.itemInput.extract(ItemResource.of(raw), 1, tx) == 0,
                    "Input pipes insert cooking resources without extracting them");
            check(machine.itemOutput.insert(ItemResource.of(Items.IRON_INGOT.getDefaultInstance()), 1, tx) == 0
                            && machine.itemOutput.extract(ItemResource.of(raw), 1, tx) == 0,
                    "Output pipes cannot insert resources or reach machine input");
            // Even with index 10 given directly, the input handler refuses a speed upgrade there,
            // and its reported size must be exactly 49.
            check(machine.itemInput.size() == 49
                            && machine.itemInput.insert(10, ItemResource.of(ValdaVik.SPEED.get().getDefaultInstance()), 1, tx) == 0,
                    "Resource handlers cannot access upgrade indices");
            check(machine.energy.insert(2_000, tx) == 2_000
                            && machine.energy.extract(1, tx) == 0,
                    "Smelter FE capability is input-only");
            tx.commit();
        }
        // This transaction is closed without commit, so the extra raw iron must be rolled back and
        // slot 0 must stay at two.
        try (var tx = Transaction.openRoot()) {
            check(machine.itemInput.insert(ItemResource.of(raw), 1, tx) == 1, "Provisional pipe insertion succeeds before rollback");
        }
        check(machine.getItem(0).getCount() == 2, "A rolled-back input transaction does not duplicate items");

        var player = FakePlayerFactory.getMinecraft(world.level);
        var inventory = player.getInventory();
        // The fake player's inventory is copied item by item before clearing, and the finally
        // block puts it back along with emptying the machine.
        var previous = new ArrayList<ItemStack>();
        for (int i = 0; i < inventory.getContainerSize(); i++) previous.add(inventory.getItem(i).copy());
        try {
            inventory.clearContent();
            machine.clearContent();
            var menu = new SmelterMenu(351, inventory, machine);
            // The menu must hold 85 slots, and the first slot, the machine input, must accept raw
            // iron.
            check(menu.slots.size() == 50 + 35 && menu.slots.getFirst().mayPlace(raw),
                    "Smelter exposes one input, nine outputs, six upgrades and36 player slots");
            // Menu slots from 1 up to the output end belong to outputs and must reject placed
            // items.
            for (int i = 1; i < SmelterBlockEntity.OUTPUT_END; i++) {
                check(!menu.slots.get(i).mayPlace(raw), "Output menu slots reject insertion");
            }
            for (int i = SmelterBlockEntity.UPGRADE_START; i < SmelterBlockEntity.UPGRADE_START + SmelterBlockEntity.UPGRADE_SLOTS; i++) {
                check(menu.slots.get(i).mayPlace(ValdaVik.SPEED.get().getDefaultInstance())
                                && menu.slots.get(i).mayPlace(ValdaVik.EFFICIENCY.get().getDefaultInstance())
                                && menu.slots.get(i).mayPlace(ValdaVik.AREA.get().getDefaultInstance()),
                        "Generic slots accept speed, efficiency and Size upgrades");
            }

            // Input outranks generic upgrade slots.  Excess upgrades stay in
            // the player's inventory because installation is capped at eight.
            inventory.setItem(0, new ItemStack(Items.RAW_IRON, 3));
            // Index 76 is the menu slot these checks use for inventory slot 0; shifting three raw
            // iron from it must fill machine slot 0 with all three.
            check(!menu.quickMoveStack(player, 76).isEmpty()
                            && machine.getItem(0).getCount() == 3 && inventory.getItem(0).isEmpty(),
                    "Shift-click routes hotbar cooking ingredients into machine input");
            inventory.setItem(0, new ItemStack(ValdaVik.SPEED.get(), 64));
            // Shifting 64 speed upgrades installs only up to the cap of 8, so 64 - 8 = 56 remain
            // in the player's inventory.
            menu.quickMoveStack(player, 76);
            check(machine.upgradeCount(4) == 8
                            && inventory.countItem(ValdaVik.SPEED.get()) == 56,
                    "Shift-click obeys the global upgrade cap while retaining excess items");
            machine.setItem(1, new ItemStack(Items.IRON_INGOT, 3));
            // Shifting out slot 1 returns all three ingots to the player; shifting slot 0 then
            // returns the three raw iron.
            menu.quickMoveStack(player, 1);
            check(machine.getItem(1).isEmpty() && inventory.countItem(Items.IRON_INGOT) == 3,
                    "Shift-click retrieves completed output without routing it into ingredient slots");
            menu.quickMoveStack(player, 0);
            check(machine.getItem(0).isEmpty() && inventory.countItem(Items.RAW_IRON) == 3,
                    "Shift-click retrieves unused cooking input without loss");

            // Split and mixed-tier stacks must not bypass caps.
            machine.clearContent();
            // Slot 10 takes 4 upgrades; for slot 11 the check expects only 4 of the 64 offered,
            // since 4 + 4 reaches the cap of 8, and the iron-tier upgrade in slot 12 must not
            // stay.
            machine.setItem(10, new ItemStack(ValdaVik.SPEED.get(), 4));
            machine.setItem(11, new ItemStack(ValdaVik.SPEED.get(), 64));
            machine.setItem(12, ValdaVik.SPEED_IRON.get().getDefaultInstance());
            check(machine.upgradeCount(4) == 8
                            && machine.getItem(11).getCount() == 4
                            && machine.getItem(12).isEmpty(),
                    "Split upgrade stacks cannot bypass global caps or mix tiers");

            machine.clearContent();
            electric(machine);
            machine.setItem(0, raw.copy());
            machine.energy.set(1_000);
            // Twenty of 100 ticks is one fifth of the work. With one speed upgrade the check
            // expects recipeTicks 50 and progress 10, the same fifth, with no output yet.
            ticks(machine, 20);
            machine.setItem(10, ValdaVik.SPEED.get().getDefaultInstance());
            check(machine.recipeTicks() == 50 && machine.progress() == 10 && outputs(machine) == 0,
                    "Speed upgrades preserve fractional recipe progress instead of completing work early");
            // With eight efficiency upgrades configured at 50 each, the expected charge drops from
            // the 1,000 base to 600.
            machine.setItem(11,
                    new ItemStack(ValdaVik.EFFICIENCY.get(), 8));
            check(machine.energyCost() == 600,
                    "Efficiency upgrades reduce the smelter's configured FE charge");
        } finally {
            inventory.clearContent();
            for (int i = 0; i < previous.size(); i++) inventory.setItem(i, previous.get(i));
            machine.clearContent();
        }
    }

    private static void portable(Fixture world, BlockPos pos) {
        // Placed without conversion; the FE stored from portable data is checked regardless of
        // power mode.
        var machine = world.barePlaced(pos);
        var data = new CompoundTag();
        // 333,333 FE is more than three times the configured 100,000 capacity, yet both the live
        // machine and a reloaded copy must keep all of it.
        data.putInt("stored_fe", 333_333);
        machine.restorePortable(data);
        // Stored FE above the configured capacity must survive intact.
        check(machine.energy.getAmountAsLong() == 333_333 && world.load(machine).energy.getAmountAsLong() == 333_333,
                "Portable smelter and reload retain stored FE over a lowered capacity");
        // The transaction is not committed, but the insert must already report zero accepted FE
        // while the machine is over capacity.
        try (var tx = Transaction.openRoot()) {
            check(machine.energy.insert(1, tx) == 0, "An over-capacity smelter rejects additional FE");
        }

        var player = FakePlayerFactory.getMinecraft(world.level);
        var menu = new SmelterMenu(352, player.getInventory(), machine);
        // 333,333 is larger than 65,535, the largest unsigned 16-bit value, so the menu must carry
        // the stored energy in more than one 16-bit piece.
        check(menu.energy() == 333_333, "Smelter menu preserves all32 bits of stored FE");
        machine.setItem(0, new ItemStack(Items.RAW_IRON, 2));
        machine.setItem(1, new ItemStack(Items.IRON_INGOT, 3));
        machine.setItem(10, new ItemStack(ValdaVik.SPEED.get(), 4));

        // The block's own loot carries the stored FE but not the inventory.
        var blockDrop = Block.getDrops(machine.getBlockState(), world.level, pos, machine).stream()
                .filter(stack -> stack.is(ValdaVik.SMELTER_ITEM.get()))
                .findFirst().orElseThrow();
        var portable = blockDrop.get(DataComponents.CUSTOM_DATA);
        check(portable != null && portable.copyTag().getIntOr("stored_fe", -1) == 333_333
                        && !portable.copyTag().contains("Items"),
                "Smelter block loot carries FE separately from dropped inventory");
        var captured = new ArrayList<ItemStack>();
        var entities = new ArrayList<ItemEntity>();
        var bounds = new AABB(pos).inflate(2);
        // Copies every item entity that joins this level within two blocks of the smelter, so the
        // drops from breaking it can be counted.
        Consumer<EntityJoinLevelEvent> listener =
                event -> {
                    if (event.getLevel() == world.level
                            && event.getEntity() instanceof ItemEntity item
                            && bounds.contains(item.position())) {
                        captured.add(item.getItem().copy());
                        entities.add(item);
                    }
                };
        NeoForge.EVENT_BUS.addListener(listener);
        try {
            // Setting air through the fixture breaks the smelter while keeping its original state
            // for restore; the finally block unregisters the listener and discards the captured
            // entities even if the break throws.
            world.set(pos, Blocks.AIR.defaultBlockState());
        } finally {
            NeoForge.EVENT_BUS.unregister(listener);
            entities.forEach(Entity::discard);
        }
        // Counts are summed across all captured entities, so two raw iron, three ingots and four
        // speed upgrades must each appear exactly once in total, and the machine must be empty.
        check(captured.stream().filter(stack -> stack.is(Items.RAW_IRON)).mapToInt(ItemStack::getCount).sum() == 2
                        && captured.stream().filter(stack -> stack.is(Items.IRON_INGOT)).mapToInt(ItemStack::getCount).sum() == 3
                        && captured.stream().filter(stack -> stack.is(ValdaVik.SPEED.get())).mapToInt(ItemStack::getCount).sum() == 4
                        && machine.isEmpty(),
                "Removing the placed smelter drops its input, output and upgrades exactly once");

        var restored = world.barePlaced(pos.east(4));
        // Placing the smelter again from the dropped item must restore 333,333 FE while leaving
        // the new inventory empty.
        ValdaVik.SMELTER.get().setPlacedBy(world.level, restored.getBlockPos(), restored.getBlockState(), player, blockDrop);
        check(restored.energy.getAmountAsLong() == 333_333 && restored.isEmpty(),
                "Re-placing the smelter restores FE without duplicating inventory");
    }

    private static void configuredTiming(Fixture world, BlockPos pos) {
        // A three-tick recipe charging 750 FE lets the 1,500 FE stored pay for exactly two
        // recipes.
        world.config("recipeTicks", 3);
        world.config("energyCost", 750);
        var input = MillRecipes.materialDust(Items.RAW_GOLD.getDefaultInstance(), "configured_gold", world.level);
        var machine = world.machine(pos);
        machine.setItem(0, input.copyWithCount(2));
        machine.energy.set(1_500);

        // After one of the three configured ticks the gold result is still
        // pending and nothing has been consumed.
        machine.tick();
        check(machine.progress() == 1 && machine.getItem(0).getCount() == 2
                        && outputs(machine) == 0 && machine.energy.getAmountAsLong() == 1_500
                        && machine.preview().is(Items.GOLD_INGOT),
                "Nondefault timing and FE preserve the actual generic material result without early consumption");
        // After the reload, two more ticks finish the recipe: one input left, one ingot, 1,500 -
        // 750 = 750 FE.
        machine = world.load(machine);
        ticks(machine, 2);
        check(machine.getItem(0).getCount() == 1 && machine.getItem(1).is(Items.GOLD_INGOT)
                        && outputs(machine) == 1 && machine.energy.getAmountAsLong() == 750,
                "Configured saved recipe completes for exactly one input and750 FE");
        var menu = new SmelterMenu(353, FakePlayerFactory.getMinecraft(world.level).getInventory(), machine);
        check(menu.recipeTicks() == 3 && menu.energyCost() == 750,
                "Smelter menu synchronizes nondefault recipe timing and FE cost");
        // The defaults for the scenarios after this are set back here; the fixture's saved
        // originals are still restored on close.
        world.config("recipeTicks", 100);
        world.config("energyCost", 1_000);
    }

    private static void automaticOutput(Fixture world, BlockPos pos) {
        world.flag("autoOutput", true);
        // Move to a position whose output cadence falls on the next tick.
        while (Math.floorMod(world.level.getGameTime() + pos.asLong(), 5L) != 0L) pos = pos.east();
        var machine = world.placed(pos);
        world.set(pos.east(), ValdaVik.CHEST.get().defaultBlockState());
        var receiver = (StorageBlockEntity) world.level.getBlockEntity(pos.east());
        // Registered so the chest is emptied before its block is restored to the previous state.
        world.clearOnClose.add(receiver);

        machine.setItem(0, new ItemStack(Items.RAW_IRON, 2));
        // Only the configured output limit may be exported per cadence.
        machine.setItem(1, new ItemStack(Items.IRON_INGOT, 64));
        machine.setItem(2, new ItemStack(Items.IRON_INGOT, 64));
        machine.setItem(10, new ItemStack(ValdaVik.SPEED.get(), 2));
        machine.tick();
        // The check also requires the two raw iron and the two speed upgrades to be left where
        // they are.
        check(outputs(machine) == 64 && receiver.countItem(Items.IRON_INGOT) == 64
                        && machine.getItem(0).getCount() == 2
                        && machine.getItem(10).getCount() == 2,
                "Bounded automatic output moves only64 completed ingots and preserves input/manual upgrades");
        world.flag("autoOutput", false);
    }

    private static void fuelModes(Fixture world, BlockPos pos) {
        // Coal's vanilla smelting burn time is the base for each reserve value below; one recipe
        // needs 100 burn ticks, so the check needs more than that.
        int nativeCoal = Items.COAL.getDefaultInstance().getBurnTime(RecipeType.SMELTING, world.level.fuelValues());
        check(nativeCoal > 100, "Native coal provides sufficient furnace work for the fixture");
        var machine = world.bareMachine(pos);
        machine.setItem(0, new ItemStack(Items.RAW_IRON, 2));
        // Stored FE must not power the smelter until the FE mode is explicitly
        // selected with an FE conversion upgrade.
        machine.energy.set(1_000);
        // A machine without conversion but holding 1,000 FE must stay at progress 0 with status
        // NO_FUEL for 41 ticks, spending nothing.
        ticks(machine, 41);
        check(!machine.hasElectricUpgrade()
                        && machine.status() == SmelterBlockEntity.NO_FUEL
                        && machine.progress() == 0 && machine.energy.getAmountAsLong() == 1_000
                        && machine.getItem(0).getCount() == 2,
                "A default smelter waits for fuel and cannot spend stored FE without conversion");
        // Closed without commit: FE insertion must return zero, and coal inserted at index 16 is
        // rolled back, so slot 16 is still empty.
        try (var tx = Transaction.openRoot()) {
            check(machine.energy.insert(1, tx) == 0
                            && machine.itemInput.insert(
                            16, ItemResource.of(Items.COAL.getDefaultInstance()), 1, tx) == 1,
                    "Fuel mode rejects new FE and accepts real furnace fuel transactionally");
        }
        check(machine.getItem(16).isEmpty(),
                "Aborted fuel insertion creates no fuel or heat");
        try (var tx = Transaction.openRoot()) {
            check(machine.itemInput.insert(
                    16, ItemResource.of(Items.COAL.getDefaultInstance()), 1, tx) == 1,
                    "Fuel input accepts coal");
            tx.commit();
        }

        // The first productive tick pulls the coal into a reserve of nativeCoal × 1,000 permille
        // and spends 1,000 of it for one tick.
        machine.tick();
        check(machine.progress() == 1 && machine.getItem(16).isEmpty()
                        && machine.fuelReservePermille() == nativeCoal * 1_000L - 1_000
                        && machine.energy.getAmountAsLong() == 1_000,
                "One productive fuel tick consumes one coal and exactly one native burn tick without FE");
        // 1 + 36 = 37 ticks; the reserve and the recorded burn total must match exactly after
        // reloading.
        ticks(machine, 36);
        long reserve = machine.fuelReservePermille();
        machine = world.load(machine);
        check(machine.progress() == 37 && machine.fuelReservePermille() == reserve
                        && machine.fuelBurnTotal() == nativeCoal,
                "Save/reload preserves partial cooking and the exact prepaid fuel reserve");

        // Blocked output must stop fuel accounting as well as progress.
        for (int i = 0; i < SmelterBlockEntity.SLOTS; i++) {
            if (machine.outputSlotEnabled(i)) machine.setItem(i, new ItemStack(Items.IRON_INGOT, 64));
        }
        // With every enabled output slot full, 41 ticks must change neither progress nor the
        // reserve.
        ticks(machine, 41);
        check(machine.status() == SmelterBlockEntity.OUTPUT_FULL
                        && machine.progress() == 37 && machine.fuelReservePermille() == reserve
                        && machine.getItem(0).getCount() == 2,
                "Full output pauses both productive progress and fuel consumption");
        // A one-ingot gap in slot 9 lets the recipe complete after 37 + 63 = 100 ticks: 9 × 64 =
        // 576 ingots, and the reserve is 100 × 1,000 permille below the start.
        machine.setItem(9, new ItemStack(Items.IRON_INGOT, 63));
        ticks(machine, 63);
        check(outputs(machine) == 576 && machine.getItem(0).getCount() == 1
                        && machine.energy.getAmountAsLong() == 1_000
                        && machine.fuelReservePermille() == nativeCoal * 1_000L - 100_000,
                "One fuel recipe uses exactly100 native burn ticks and no FE");
        // First an empty input and then sugar each run 41 ticks, and neither may lower the
        // reserve.
        machine.setItem(0, ItemStack.EMPTY);
        reserve = machine.fuelReservePermille();
        ticks(machine, 41);
        machine.setItem(0, Items.SUGAR.getDefaultInstance());
        ticks(machine, 41);
        check(machine.fuelReservePermille() == reserve
                        && machine.energy.getAmountAsLong() == 1_000,
                "Empty or unsupported work never burns prepaid fuel");

        // Installing conversion during a fuel recipe keeps its partial work.
        var switched = world.bareMachine(pos.east(4));
        switched.setItem(0, new ItemStack(Items.RAW_GOLD, 2));
        switched.setItem(16, Items.COAL.getDefaultInstance());
        switched.energy.set(1_000);
        // Thirty-seven ticks run on coal before the conversion is installed mid-recipe.
        ticks(switched, 37);
        reserve = switched.fuelReservePermille();
        switched.saveWithoutMetadata(world.level.registryAccess()).get("pending_output");

        switched.setItem(15, ValdaVik.ELECTRIC_CONVERSION.get().getDefaultInstance());
        check(switched.hasElectricUpgrade()
                        && switched.progress() == 37
                        && switched.inputSlotEnabled(17)
                        && switched.outputSlotEnabled(33),
                "Conversion changes power mode and adds its reserved pair without resetting partial work");
        // 37 + 63 = 100 finishes the gold ingot on FE: all 1,000 FE is charged, and the fuel
        // reserve is untouched.
        ticks(switched, 63);
        check(switched.getItem(0).getCount() == 1 && outputs(switched) == 1
                        && switched.getItem(1).is(Items.GOLD_INGOT)
                        && switched.energy.getAmountAsLong() == 0
                        && switched.fuelReservePermille() == reserve,
                "Electric completion preserves prepaid fuel and charges only the FE batch");

        // Removing conversion resumes work on the retained fuel reserve.
        switched.removeItem(15, 1);
        ticks(switched, 100);
        check(switched.getItem(0).isEmpty() && outputs(switched) == 2
                        && switched.fuelReservePermille() == reserve - 100_000
                        && switched.energy.getAmountAsLong() == 0,
                "Removing conversion resumes retained fuel heat without creating an extra output or FE charge");

        var efficient = world.bareMachine(pos.east(8));
        efficient.setItem(0, Items.RAW_IRON.getDefaultInstance());
        efficient.setItem(16, Items.COAL.getDefaultInstance());
        // Eight efficiency upgrades give 600 permille per tick: 7 ticks spend 4,200, and after the
        // reload 3 more bring the total to 10 × 600 = 6,000.
        efficient.setItem(10,
                new ItemStack(ValdaVik.EFFICIENCY.get(), 8));
        ticks(efficient, 7);
        check(efficient.fuelUsePermille() == 600
                        && efficient.fuelReservePermille() == nativeCoal * 1_000L - 4_200,
                "Efficiency reduces fuel burn using exact fixed-point accounting");
        efficient = world.load(efficient);
        ticks(efficient, 3);
        check(efficient.progress() == 10 && efficient.fuelReservePermille() == nativeCoal * 1_000L - 6_000,
                "Reload retains fractional native fuel ticks without rounding away heat");
        fuelRemainders(world, pos.east(16));
        fuelMenu(world, pos.east(24));
        electricWorkCannotBecomeFuel(world, pos.east(36), nativeCoal);

        // With an FE charge of zero, the fuel use rate must stay at the configured minimum of 100
        // permille; the default charge is set back right after.
        world.config("energyCost", 0);
        var floor = world.bareMachine(pos.east(32));
        floor.setItem(0, Items.RAW_IRON.getDefaultInstance());
        floor.setItem(16, Items.COAL.getDefaultInstance());
        floor.tick();
        check(floor.fuelUsePermille() == 100
                        && floor.fuelReservePermille() == nativeCoal * 1_000L - 100,
                "A zero FE recipe setting still honors the configured minimum fuel-use rate");
        world.config("energyCost", 1_000);
    }

    private static void electricWorkCannotBecomeFuel(Fixture world, BlockPos pos, int nativeCoal) {
        // A converted machine with exactly one 1,000 FE charge runs to progress 99, one tick
        // short, and has paid nothing yet.
        var machine = world.machine(pos);
        machine.setItem(0, new ItemStack(Items.RAW_IRON, 2));
        machine.energy.set(1_000);
        ticks(machine, 99);
        check(machine.progress() == 99 && machine.getItem(0).getCount() == 2
                        && outputs(machine) == 0 && machine.energy.getAmountAsLong() == 1_000,
                "Electric work reserves the full FE batch charge until completion");

        // Progress made on FE stays bound to the electric mode after the
        // conversion is removed; fuel must not finish it.
        machine.removeItem(15, 1);
        machine.setItem(16, Items.COAL.getDefaultInstance());
        ticks(machine, 3);
        check(machine.status() == SmelterBlockEntity.CONVERSION_REQUIRED
                        && machine.progress() == 99 && machine.getItem(0).getCount() == 2
                        && machine.getItem(16).is(Items.COAL)
                        && machine.fuelReservePermille() == 0
                        && machine.energy.getAmountAsLong() == 1_000
                        && outputs(machine) == 0 && machine.preview().is(Items.IRON_INGOT),
                "Removing conversion cannot finish prepaid electric progress with one fuel tick or consume fuel while paused");

        // The same requirement and untouched coal must still hold after a save and reload.
        machine = world.load(machine);
        ticks(machine, 3);
        check(machine.status() == SmelterBlockEntity.CONVERSION_REQUIRED
                        && machine.progress() == 99 && machine.getItem(0).getCount() == 2
                        && machine.getItem(16).is(Items.COAL)
                        && machine.fuelReservePermille() == 0
                        && machine.energy.getAmountAsLong() == 1_000 && outputs(machine) == 0,
                "Save/reload preserves the conversion requirement and prevents a fuel fallback exploit");

        // The coal comes out first so the conversion can go back in. One tick then completes at
        // 100 and charges the full 1,000 FE.
        machine.removeItem(16, 1);
        machine.setItem(15, ValdaVik.ELECTRIC_CONVERSION.get().getDefaultInstance());
        machine.tick();
        check(machine.progress() == 0 && machine.getItem(0).getCount() == 1
                        && outputs(machine) == 1 && machine.getItem(1).is(Items.IRON_INGOT)
                        && machine.energy.getAmountAsLong() == 0
                        && machine.fuelReservePermille() == 0,
                "Reinstalling conversion resumes the final tick and charges exactly the full1000 FE batch");

        // Completion clears the mode latch.  With the modifier removed, the
        // next input is governed by the player's fuel supply rather than the
        // stale electric quote.
        machine.removeItem(15, 1);
        machine.setItem(16, Items.COAL.getDefaultInstance());
        machine.tick();
        check(machine.progress() == 1 && machine.getItem(0).getCount() == 1
                        && outputs(machine) == 1
                        && machine.getItem(16).isEmpty()
                        && machine.fuelReservePermille() == nativeCoal * 1_000L - 1_000
                        && machine.energy.getAmountAsLong() == 0,
                "A completed electric batch clears its mode lock so the next batch can legitimately use fuel");
    }

    private static void fuelRemainders(Fixture world, BlockPos pos) {
        var bucket = world.bareMachine(pos);
        bucket.setItem(0, Items.RAW_IRON.getDefaultInstance());
        bucket.setItem(16, Items.LAVA_BUCKET.getDefaultInstance());
        // Burning the lava bucket leaves an empty bucket in the fuel slot, and while that slot is
        // occupied the conversion cannot be placed.
        bucket.tick();
        check(bucket.getItem(16).is(Items.BUCKET)
                        && bucket.progress() == 1
                        && !bucket.canPlaceItem(15,
                        ValdaVik.ELECTRIC_CONVERSION.get().getDefaultInstance()),
                "Native lava fuel leaves its empty bucket and prevents conversion while the fuel slot is occupied");
        // Not committed, so pulling the bucket out through the output handler is rolled back; the
        // committed extraction that follows removes it.
        try (var tx = Transaction.openRoot()) {
            check(bucket.itemOutput.extract(16,
                            ItemResource.of(Items.BUCKET.getDefaultInstance()), 1, tx) == 1,
                    "Fuel remainder is available to output pipes");
        }
        check(bucket.getItem(16).is(Items.BUCKET),
                "Aborted remainder extraction restores the bucket");
        try (var tx = Transaction.openRoot()) {
            check(bucket.itemOutput.extract(16,
                            ItemResource.of(Items.BUCKET.getDefaultInstance()), 1, tx) == 1,
                    "Empty bucket can be drained from the fuel slot");
            tx.commit();
        }
        check(bucket.getItem(16).isEmpty(),
                "Committed fuel-remainder extraction removes exactly one bucket");

        // Burning a lava bucket from a stack of two leaves a bucket that needs
        // output room; without that room nothing may change.
        var stacked = Items.LAVA_BUCKET.getDefaultInstance();
        stacked.set(DataComponents.MAX_STACK_SIZE, 16);
        stacked.setCount(2);
        var blocked = world.bareMachine(pos.east(4));
        blocked.setItem(0, Items.RAW_IRON.getDefaultInstance());
        blocked.setItem(16, stacked.copy());
        // Every output slot below the output end is filled, with a one-ingot gap in slot 9,
        // leaving no room for the bucket.
        for (int i = 1; i < SmelterBlockEntity.OUTPUT_END; i++) {
            blocked.setItem(i, new ItemStack(Items.IRON_INGOT, 64));
        }
        blocked.setItem(9, new ItemStack(Items.IRON_INGOT, 63));
        // One tick must change nothing: both lava buckets stay, there is no heat or progress, and
        // the input and the 63 ingots are unchanged.
        blocked.tick();
        check(blocked.status() == SmelterBlockEntity.OUTPUT_FULL
                        && blocked.progress() == 0
                        && blocked.getItem(16).getCount() == 2
                        && ItemStack.isSameItemSameComponents(
                        blocked.getItem(16), stacked)
                        && blocked.getItem(0).getCount() == 1
                        && blocked.getItem(9).getCount() == 63
                        && blocked.fuelReservePermille() == 0,
                "A fuel remainder that cannot fit rolls back fuel extraction, heat, input and productive progress together");
        // Emptying slot 8 gives the bucket a place: one lava bucket burns, the empty bucket goes
        // to slot 8, and progress and reserve start.
        blocked.setItem(8, ItemStack.EMPTY);
        blocked.tick();
        check(blocked.progress() == 1
                        && blocked.getItem(16).getCount() == 1
                        && blocked.getItem(8).is(Items.BUCKET)
                        && blocked.getItem(8).getCount() == 1
                        && blocked.fuelReservePermille() > 0,
                "Opening separate remainder capacity allows one exact fuel consumption without losing the bucket");
    }

    private static void fuelMenu(Fixture world, BlockPos pos) {
        var machine = world.bareMachine(pos);
        var player = FakePlayerFactory.getMinecraft(world.level);
        var inventory = player.getInventory();
        var before = new ArrayList<ItemStack>();
        // The inventory is copied before clearing so the finally block can restore it exactly
        // after the menu checks.
        for (int i = 0; i < inventory.getContainerSize(); i++) before.add(inventory.getItem(i).copy());
        try {
            inventory.clearContent();
            var menu = new SmelterMenu(354, inventory, machine);
            // Coal in inventory slot 0 is shifted through menu index 76 and must end in fuel slot
            // 16.
            inventory.setItem(0, Items.COAL.getDefaultInstance());
            check(!menu.quickMoveStack(player, 76).isEmpty()
                            && machine.getItem(16).is(Items.COAL)
                            && inventory.getItem(0).isEmpty(),
                    "Shift-click puts native fuel into the dedicated fuel slot");
            // While coal sits in the fuel slot, menu slot 15 must refuse the conversion, and the
            // machine stays in fuel mode.
            check(!menu.slots.get(15).mayPlace(
                    ValdaVik.ELECTRIC_CONVERSION.get().getDefaultInstance())
                            && !machine.hasElectricUpgrade(),
                    "An occupied fuel slot rejects electric conversion through the GUI");
            try (var tx = Transaction.openRoot()) {
                check(machine.itemOutput.extract(16,
                                ItemResource.of(Items.COAL.getDefaultInstance()), 1, tx) == 0,
                        "Output automation cannot steal unburned fuel");
            }
            // Shifting from menu slot 16 must return the one unburned coal to the player.
            menu.quickMoveStack(player, 16);
            check(machine.getItem(16).isEmpty()
                            && inventory.countItem(Items.COAL) == 1,
                    "The player can retrieve unused fuel without consuming it");

            // Installing the conversion changes the available functions: only
            // its reserved pair is shown and new fuel is rejected.
            inventory.setItem(0, ValdaVik.ELECTRIC_CONVERSION.get().getDefaultInstance());
            // Once the fuel slot is empty the conversion installs. Menu slot 16 goes inactive
            // while slots 17 and 33 become active.
            menu.quickMoveStack(player, 76);
            check(machine.hasElectricUpgrade()
                            && machine.upgradeCount(50) == 1
                            && !menu.slots.get(16).isActive()
                            && menu.slots.get(17).isActive()
                            && menu.slots.get(33).isActive(),
                    "Installing conversion hides empty fuel storage and exposes exactly its reserved input/output pair");
            try (var tx = Transaction.openRoot()) {
                check(machine.itemInput.insert(16,
                                ItemResource.of(Items.COAL.getDefaultInstance()), 1, tx) == 0,
                        "Electric mode cannot accept extra furnace fuel");
            }
            // With one conversion installed, the machine must also refuse a second at slot 15.
            check(!machine.canPlaceItem(15,
                    ValdaVik.ELECTRIC_CONVERSION.get().getDefaultInstance()),
                    "A second conversion cannot bypass the family-one cap by using another slot");
        } finally {
            inventory.clearContent();
            for (int i = 0; i < before.size(); i++) inventory.setItem(i, before.get(i));
            machine.clearContent();
        }
    }

    private SmelterGameChecks() {}
}
