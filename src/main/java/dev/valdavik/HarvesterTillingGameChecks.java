/*
 * Runs in-world checks of the harvester's tilling, planting and harvesting against a live server
 * level, throwing an AssertionError at the first broken expectation. run applies a shared
 * configuration through a Fixture and then calls each scenario in turn at its own offset origin.
 * Each scenario builds machines with Fixture.machine and drives them by calling tick directly. It
 * reloads them through save and load to prove that pending work survives persistence, then
 * inspects world blocks, the seed stack in slot 6, stored FE and hoe damage. The Fixture records
 * every block and config value it overwrites and puts them back on close, so all scenarios must
 * run inside run's try-with-resources.
 */
package dev.valdavik;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmlandBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

public final class HarvesterTillingGameChecks {
    /**
     * Throws on a false condition; each description states the expected behaviour rather than the
     * failure.
     */
    private static void check(boolean condition, String description) {
        if (!condition) throw new AssertionError(description);
    }

    /**
     * Calls tick directly count times instead of waiting for level ticks, so operation cadence can
     * be counted exactly; a count of zero or less does nothing.
     */
    private static void ticks(HarvesterBlockEntity harvester, int count) {
        for (int i = 0; i < count; i++) harvester.tick();
    }

    /**
     * Imitates an unload and reload by saving the source without metadata and loading that data
     * into a new entity at the same position and block state. The level is attached before
     * loading, and load problems are discarded rather than reported.
     */
    private static HarvesterBlockEntity reload(HarvesterBlockEntity source) {
        HarvesterBlockEntity loaded = new HarvesterBlockEntity(source.getBlockPos(), source.getBlockState());
        loaded.setLevel(source.getLevel());
        loaded.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING,
                source.getLevel().registryAccess(), source.saveWithoutMetadata(source.getLevel().registryAccess())));
        return loaded;
    }

    /**
     * Undo log for one run; insertion-ordered maps let close restore blocks in reverse order and
     * put every config key back.
     */
    private static final class Fixture implements AutoCloseable {
        final ServerLevel level;
        /**
         * Maps each touched position to the state seen the first time it was written; putIfAbsent
         * keeps that first state even when a position is set several times.
         */
        final Map<BlockPos, BlockState> previous = new LinkedHashMap<>();
        /**
         * Original integer config values keyed by full "harvester." name, recorded only on the
         * first change.
         */
        final Map<String, Integer> ints = new LinkedHashMap<>();
        final Map<String, Boolean> flags = new LinkedHashMap<>();
        /**
         * Every entity created by machine or load; close clears their inventories.
         */
        final List<HarvesterBlockEntity> machines = new ArrayList<>();

        Fixture(ServerLevel level) {
            this.level = level;
        }

        /**
         * Records the value held before the first change only, then sets the new one and clears
         * the cached value so the next read sees it. For example, scanStepsPerTick is set to 128,
         * then 1, 8 and 128 again, yet close restores the value recorded before the first of
         * these.
         */
        void config(String name, int value) {
            String key = "harvester." + name;
            ModConfigSpec.IntValue ref = ModConfig.setting(key);
            ints.putIfAbsent(key, ref.get());
            ref.set(value);
            ref.clearCache();
        }

        void flag(String name, boolean value) {
            String key = "harvester." + name;
            ModConfigSpec.BooleanValue ref = ModConfig.booleanSetting(key);
            flags.putIfAbsent(key, ref.get());
            ref.set(value);
            ref.clearCache();
        }

        void set(BlockPos pos, BlockState state) {
            // The position is stored immutably so a mutable position passed in cannot change the
            // map key afterwards.
            previous.putIfAbsent(pos.immutable(), level.getBlockState(pos));
            // Writes with only the UPDATE_KNOWN_SHAPE flag, without the neighbour or client update
            // flags.
            level.setBlock(pos, state, Block.UPDATE_KNOWN_SHAPE);
        }

        /**
         * Creates a harvester entity for the controller position with the default harvester state
         * and attaches the level; the controller block itself is not placed. Soil goes under cell
         * 0 and stone under every other cell, and all cells are cleared to air, so only cell 0 can
         * be tilled or planted. The machine starts with a netherite hoe, 8 wheat seeds in slot 6,
         * 100,000 FE and running set.
         */
        HarvesterBlockEntity machine(BlockPos controller, BlockState soil) {
            HarvesterBlockEntity harvester = new HarvesterBlockEntity(controller,
                    ValdaVik.HARVESTER.get().defaultBlockState());
            harvester.setLevel(level);
            machines.add(harvester);
            for (int i = 0; i < harvester.plotSide() * harvester.plotSide(); i++) {
                set(harvester.cell(i).below(), i == 0 ? soil : Blocks.STONE.defaultBlockState());
                set(harvester.cell(i), Blocks.AIR.defaultBlockState());
            }
            harvester.setItem(HarvesterBlockEntity.HOE_SLOT, Items.NETHERITE_HOE.getDefaultInstance());
            // Slot 6 is the seed slot that every scenario reads and empties.
            harvester.setItem(6, new ItemStack(Items.WHEAT_SEEDS, 8));
            harvester.energy.set(100_000);
            harvester.setRunning(true);
            return harvester;
        }

        /**
         * The source is stopped after its state is saved, so only the loaded copy carries on; the
         * copy is tracked for cleanup.
         */
        HarvesterBlockEntity load(HarvesterBlockEntity source) {
            HarvesterBlockEntity loaded = reload(source);
            source.setRunning(false);
            machines.add(loaded);
            return loaded;
        }

        @Override
        public void close() {
            // Inventories are cleared first, while the machines are still attached to the level.
            for (HarvesterBlockEntity harvester : machines) harvester.clearContent();
            // Positions recorded later, such as crop cells written over soil, are restored first.
            List<Map.Entry<BlockPos, BlockState>> entries = new ArrayList<>(previous.entrySet());
            Collections.reverse(entries);
            // Every recorded position is set to air before any original state is written back, so
            // no restored block is written while a test block still sits beside or above it.
            for (Map.Entry<BlockPos, BlockState> entry : entries)
                level.setBlock(entry.getKey(), Blocks.AIR.defaultBlockState(), Block.UPDATE_KNOWN_SHAPE);
            for (Map.Entry<BlockPos, BlockState> entry : entries)
                level.setBlock(entry.getKey(), entry.getValue(), Block.UPDATE_KNOWN_SHAPE);
            // Config is restored only after the world, using the values recorded on first change.
            ints.forEach((key, value) -> {
                ModConfigSpec.IntValue ref = ModConfig.setting(key);
                ref.set(value);
                ref.clearCache();
            });
            flags.forEach((key, value) -> {
                ModConfigSpec.BooleanValue ref = ModConfig.booleanSetting(key);
                ref.set(value);
                ref.clearCache();
            });
        }
    }

    /**
     * Sets the shared configuration once; growthResponse changes some of it again later, and the
     * Fixture still restores the values held before these calls. A short four-tick operation keeps
     * scenarios quick, and hoe damage is 1 per operation so wear counts match operation counts.
     */
    public static void run(GameTestHelper helper, BlockPos first) {
        try (Fixture cleanup = new Fixture(helper.getLevel())) {
            cleanup.config("basePlotSide", 2);
            cleanup.config("maxBasePlotSide", 16);
            cleanup.config("operationTicks", 4);
            cleanup.config("scanStepsPerTick", 128);
            cleanup.config("cropRecheckTicks", 4);
            cleanup.config("cropRechecksPerTick", 64);
            cleanup.config("cropCacheSize", 4096);
            cleanup.config("hoeDamagePerOperation", 1);
            cleanup.flag("requireHoe", true);
            cleanup.flag("autoOutput", false);

            tillAndReload(cleanup, first);
            alreadyPlanted(cleanup, first.east(32));
            twoStepSoils(cleanup, first.east(64));
            seedlessTilling(cleanup, first.east(96));
            protection(cleanup, first.east(160));
            wartAndMissingHoe(cleanup, first.east(288));
            growthResponse(cleanup, first.east(384));
        }
        // Reached only if no check threw, and after close has restored the world and config.
        System.out.println("HARVESTER TILLING CHECK PASSED: atomic dirt/grass/path tilling with optional planting, seedless vanilla coarse/rooted conversion, pending reload, later supplied planting, soil/crop permission rollback with and without seeds, occupied/farmland skips, soul-sand wart, hoe/FE gates without seeds, bounded fair discovery/rechecks, four-tick natural-growth response after idle and harvest priority over planting backlog.");
    }

    /**
     * energy, seeds and wear are the values before the operation. For example, 100,000 FE, 8 seeds
     * and damage 0 must become 100,000 minus energyCost, 7 seeds and damage 1, with age-zero wheat
     * on farmland at cell 0.
     */
    private static void assertPlanted(Fixture cleanup, HarvesterBlockEntity harvester, int energy, int seeds, int wear) {
        BlockState crop = cleanup.level.getBlockState(harvester.cell(0));
        check(crop.is(Blocks.WHEAT) && ((CropBlock) Blocks.WHEAT).getAge(crop) == 0
                && cleanup.level.getBlockState(harvester.cell(0).below()).is(Blocks.FARMLAND),
                "Actual world dirt becomes farmland with a newly planted age-zero crop");
        check(harvester.energy.getAmountAsLong() == energy - harvester.energyCost()
                && harvester.getItem(6).getCount() == seeds - 1
                && harvester.getItem(HarvesterBlockEntity.HOE_SLOT).getDamageValue() == wear + 1,
                "Combined till-and-plant consumes exactly one seed, one FE operation and one hoe use");
    }

    /**
     * For dirt, grass and path, runs one tick short of an operation, checks that nothing has
     * changed yet, then reloads and finishes with a single tick. This proves that progress
     * survives saving. With operationTicks 4, three ticks run on the original and one on the
     * loaded copy.
     */
    private static void tillAndReload(Fixture cleanup, BlockPos origin) {
        Block[] soils = {Blocks.DIRT, Blocks.GRASS_BLOCK, Blocks.DIRT_PATH};
        for (int i = 0; i < soils.length; i++) {
            HarvesterBlockEntity harvester = cleanup.machine(origin.east(i * 32), soils[i].defaultBlockState());
            int energy = (int) harvester.energy.getAmountAsLong();
            ticks(harvester, harvester.operationTicks() - 1);
            check(cleanup.level.getBlockState(harvester.cell(0)).isAir()
                    && cleanup.level.getBlockState(harvester.cell(0).below()).is(soils[i])
                    && harvester.getItem(6).getCount() == 8
                    && harvester.getItem(HarvesterBlockEntity.HOE_SLOT).getDamageValue() == 0,
                    "Preparing tilling does not alter the world, items, FE or durability before cadence completes");
            // The final tick runs on the loaded copy, so the pending operation must have been
            // saved.
            harvester = cleanup.load(harvester);
            harvester.tick();
            assertPlanted(cleanup, harvester, energy, 8, 0);
            harvester.setRunning(false);
        }
    }

    /**
     * Repeats the three soils with the seed slot empty and every output slot from OUTPUT_START up
     * to OUTPUT_END filled with 64 cobblestone. Tilling must still commit even though no seed is
     * planted and no output can be stored.
     */
    private static void seedlessTilling(Fixture cleanup, BlockPos origin) {
        Block[] soils = {Blocks.DIRT, Blocks.GRASS_BLOCK, Blocks.DIRT_PATH};
        for (int i = 0; i < soils.length; i++) {
            HarvesterBlockEntity harvester = cleanup.machine(origin.east(i * 32), soils[i].defaultBlockState());
            harvester.setItem(6, ItemStack.EMPTY);
            int energy = (int) harvester.energy.getAmountAsLong();
            for (int slot = HarvesterBlockEntity.OUTPUT_START; slot < HarvesterBlockEntity.OUTPUT_END; slot++)
                harvester.setItem(slot, new ItemStack(Items.COBBLESTONE, 64));

            // One tick short of the operation, the world, FE and hoe must all be unchanged.
            ticks(harvester, harvester.operationTicks() - 1);
            check(cleanup.level.getBlockState(harvester.cell(0)).isAir()
                    && cleanup.level.getBlockState(harvester.cell(0).below()).is(soils[i])
                    && harvester.getItem(6).isEmpty()
                    && harvester.energy.getAmountAsLong() == energy
                    && harvester.getItem(HarvesterBlockEntity.HOE_SLOT).getDamageValue() == 0,
                    "Seedless tilling preserves world, FE and hoe until the exact operation cadence");
            harvester = cleanup.load(harvester);
            harvester.tick();
            check(cleanup.level.getBlockState(harvester.cell(0).below()).is(Blocks.FARMLAND)
                    && cleanup.level.getBlockState(harvester.cell(0)).isAir()
                    && harvester.getItem(6).isEmpty()
                    && harvester.energy.getAmountAsLong() == energy - harvester.energyCost()
                    && harvester.getItem(HarvesterBlockEntity.HOE_SLOT).getDamageValue() == 1,
                    "With no seeds and full output, dirt, grass and path become empty farmland as one saved operation");

            // Three further operation lengths, 12 ticks with operationTicks 4, on empty farmland
            // with no seeds must cost no extra FE or wear.
            ticks(harvester, harvester.operationTicks() * 3);
            check(harvester.status() != HarvesterBlockEntity.NO_SEEDS
                    && cleanup.level.getBlockState(harvester.cell(0)).isAir()
                    && harvester.energy.getAmountAsLong() == energy - harvester.energyCost()
                    && harvester.getItem(HarvesterBlockEntity.HOE_SLOT).getDamageValue() == 1,
                    "Empty farmland without seeds stays idle without repeated tilling, FE cost or hoe wear");

            // Two seeds are supplied after the seedless till. The baseline passed to assertPlanted
            // is already one charge lower with damage 1, so it expects two charges in total, 1
            // seed left and damage 2.
            harvester.setItem(6, new ItemStack(Items.WHEAT_SEEDS, 2));
            ticks(harvester, harvester.operationTicks());
            assertPlanted(cleanup, harvester, energy - harvester.energyCost(), 2, 1);
            harvester.setRunning(false);
        }
    }

    /**
     * Uses hydrated farmland (moisture 7) as the soil and counts tool-modification events at that
     * soil position. Planting must happen with no such event and leave the farmland state
     * unchanged, moisture included.
     */
    private static void alreadyPlanted(Fixture cleanup, BlockPos controller) {
        BlockState farmland = Blocks.FARMLAND.defaultBlockState().setValue(FarmlandBlock.MOISTURE, 7);
        HarvesterBlockEntity harvester = cleanup.machine(controller.south(32), farmland);
        BlockPos crop = harvester.cell(0);
        // A one-element array so the lambda can increment a counter captured from this method.
        int[] bareSoilTillEvents = {0};
        Consumer<BlockEvent.BlockToolModificationEvent> observer = event -> {
            if (event.getPos().equals(crop.below())) bareSoilTillEvents[0]++;
        };
        // The listener goes on the global event bus, so the finally block removes it even if a
        // check throws.
        NeoForge.EVENT_BUS.addListener(observer);
        try {
            int energy = (int) harvester.energy.getAmountAsLong();
            ticks(harvester, harvester.operationTicks());
            check(cleanup.level.getBlockState(crop.below()).equals(farmland) && bareSoilTillEvents[0] == 0
                    && harvester.getItem(6).getCount() == 7,
                    "Existing hydrated farmland plants directly without retilling or losing moisture");

            // After planting, the age-zero wheat occupies cell 0. Three more operation lengths
            // must leave 7 seeds, one charge, damage 1 and the crop's age unchanged.
            ticks(harvester, harvester.operationTicks() * 3);
            check(harvester.getItem(6).getCount() == 7
                    && harvester.energy.getAmountAsLong() == energy - harvester.energyCost()
                    && harvester.getItem(HarvesterBlockEntity.HOE_SLOT).getDamageValue() == 1
                    && ((CropBlock) Blocks.WHEAT).getAge(cleanup.level.getBlockState(crop)) == 0,
                    "Occupied immature crop is neither replanted nor grown and costs no extra seed, FE or tool wear");
        } finally {
            NeoForge.EVENT_BUS.unregister(observer);
            harvester.setRunning(false);
        }
    }

    /**
     * Coarse and rooted dirt take two hoe operations: the first turns the soil into dirt, and
     * rooted dirt also yields one hanging root. The second operation tills the dirt and plants, so
     * the totals reach two charges and damage 2. A seeded machine runs at south 64 and a seedless
     * one at south 96.
     */
    private static void twoStepSoils(Fixture cleanup, BlockPos origin) {
        Block[] sources = {Blocks.COARSE_DIRT, Blocks.ROOTED_DIRT};
        for (int i = 0; i < sources.length; i++) {
            HarvesterBlockEntity harvester = cleanup.machine(origin.south(64).east(i * 32),
                    sources[i].defaultBlockState());
            int energy = (int) harvester.energy.getAmountAsLong();
            ticks(harvester, harvester.operationTicks());
            check(cleanup.level.getBlockState(harvester.cell(0).below()).is(Blocks.DIRT)
                    && cleanup.level.getBlockState(harvester.cell(0)).isAir()
                    && harvester.getItem(6).getCount() == 8
                    && harvester.getItem(HarvesterBlockEntity.HOE_SLOT).getDamageValue() == 1
                    && harvester.energy.getAmountAsLong() == energy - harvester.energyCost(),
                    "Coarse and rooted dirt use the vanilla first hoe step without consuming a planting seed");
            // One hanging root is expected for rooted dirt and none for coarse dirt.
            check(harvester.countItem(Items.HANGING_ROOTS) == (sources[i] == Blocks.ROOTED_DIRT ? 1 : 0),
                    "Rooted conversion returns exactly one hanging root only after commit");

            // The second step runs on a reloaded copy, so the converted dirt and spent resources
            // must persist. The baseline already holds one charge and damage 1, so assertPlanted
            // expects two charges, 7 seeds and damage 2.
            harvester = cleanup.load(harvester);
            ticks(harvester, harvester.operationTicks());
            assertPlanted(cleanup, harvester, energy - harvester.energyCost(), 8, 1);
            harvester.setRunning(false);

            HarvesterBlockEntity seedless = cleanup.machine(origin.south(96).east(i * 32), sources[i].defaultBlockState());
            seedless.setItem(6, ItemStack.EMPTY);
            // The baseline is re-read because the seedless machine starts with a fresh 100,000 FE.
            energy = (int) seedless.energy.getAmountAsLong();
            ticks(seedless, seedless.operationTicks());
            check(cleanup.level.getBlockState(seedless.cell(0).below()).is(Blocks.DIRT)
                    && cleanup.level.getBlockState(seedless.cell(0)).isAir()
                    && seedless.getItem(6).isEmpty()
                    && seedless.energy.getAmountAsLong() == energy - seedless.energyCost()
                    && seedless.getItem(HarvesterBlockEntity.HOE_SLOT).getDamageValue() == 1,
                    "Coarse and rooted first hoe conversion also commits without seeds");
            seedless = cleanup.load(seedless);
            ticks(seedless, seedless.operationTicks());
            // After reload and the second step, totals are two charges and damage 2, with the root
            // count unchanged from the first step.
            check(cleanup.level.getBlockState(seedless.cell(0).below()).is(Blocks.FARMLAND)
                    && cleanup.level.getBlockState(seedless.cell(0)).isAir()
                    && seedless.getItem(6).isEmpty()
                    && seedless.energy.getAmountAsLong() == energy - 2 * seedless.energyCost()
                    && seedless.getItem(HarvesterBlockEntity.HOE_SLOT).getDamageValue() == 2
                    && seedless.countItem(Items.HANGING_ROOTS) == (sources[i] == Blocks.ROOTED_DIRT ? 1 : 0),
                    "Seedless two-step soil conversion finishes as empty farmland with exact FE, wear and rooted output after reload");
            seedless.setRunning(false);
        }
    }

    /**
     * Expects the machine stopped with PROTECTED status, dirt still under cell 0, the cell empty,
     * and seeds, FE, wear and hanging roots exactly as before the attempt.
     */
    private static void assertCanceled(Fixture cleanup, HarvesterBlockEntity harvester, int energy, int seeds) {
        check(!harvester.running() && harvester.status() == HarvesterBlockEntity.PROTECTED
                && cleanup.level.getBlockState(harvester.cell(0)).isAir()
                && cleanup.level.getBlockState(harvester.cell(0).below()).is(Blocks.DIRT),
                "Canceled soil or crop protection restores both original dirt and the empty crop cell");
        check(harvester.getItem(6).getCount() == seeds
                && harvester.energy.getAmountAsLong() == energy
                && harvester.getItem(HarvesterBlockEntity.HOE_SLOT).getDamageValue() == 0
                && harvester.countItem(Items.HANGING_ROOTS) == 0,
                "Canceled tilling commits no seed, output, FE or tool wear");
    }

    /**
     * Covers five variants. Variants 0 to 2 keep 8 seeds and 3 to 4 have none. Variants 0 and 3
     * cancel the break event at the soil. Variants 1 and 4 cancel the place event at the soil, and
     * variant 2 cancels it at the crop cell. Each is checked before and after reload, then
     * restarted with no listener, and must complete normally.
     */
    private static void protection(Fixture cleanup, BlockPos origin) {
        for (int variant = 0; variant < 5; variant++) {
            HarvesterBlockEntity harvester = cleanup.machine(origin.south(96).east(variant * 32),
                    Blocks.DIRT.defaultBlockState());
            BlockPos crop = harvester.cell(0);
            int energy = (int) harvester.energy.getAmountAsLong();
            int seeds = variant < 3 ? 8 : 0;
            if (seeds == 0) harvester.setItem(6, ItemStack.EMPTY);

            if (variant == 0 || variant == 3) {
                Consumer<BreakBlockEvent> breakVeto = event -> {
                    if (event.getPos().equals(crop.below())) event.setCanceled(true);
                };
                NeoForge.EVENT_BUS.addListener(breakVeto);
                try {
                    ticks(harvester, harvester.operationTicks());
                } finally {
                    NeoForge.EVENT_BUS.unregister(breakVeto);
                }
            } else {
                boolean allowSoil = variant == 1 || variant == 4;
                Consumer<BlockEvent.EntityPlaceEvent> placeVeto = event -> {
                    // Before cancelling, the veto writes stone into the soil. assertCanceled then
                    // requires dirt there, so the harvester itself must write the original soil
                    // back after a refused placement.
                    if (event.getPos().equals(allowSoil ? crop.below() : crop)) {
                        cleanup.level.setBlock(crop.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_KNOWN_SHAPE);
                        event.setCanceled(true);
                    }
                };
                NeoForge.EVENT_BUS.addListener(placeVeto);
                try {
                    ticks(harvester, harvester.operationTicks());
                } finally {
                    NeoForge.EVENT_BUS.unregister(placeVeto);
                }
            }
            assertCanceled(cleanup, harvester, energy, seeds);
            // The canceled state must look the same after reload; the restart that follows is
            // needed because cancellation stops the machine.
            harvester = cleanup.load(harvester);
            assertCanceled(cleanup, harvester, energy, seeds);
            harvester.setRunning(true);
            // With no veto listener left, one operation must now complete against the original
            // baseline, since the canceled attempt charged nothing.
            ticks(harvester, harvester.operationTicks());
            if (seeds > 0) {
                assertPlanted(cleanup, harvester, energy, seeds, 0);
            } else {
                check(cleanup.level.getBlockState(crop.below()).is(Blocks.FARMLAND)
                        && cleanup.level.getBlockState(crop).isAir()
                        && harvester.getItem(6).isEmpty()
                        && harvester.energy.getAmountAsLong() == energy - harvester.energyCost()
                        && harvester.getItem(HarvesterBlockEntity.HOE_SLOT).getDamageValue() == 1,
                        "Removing protection resumes one seedless till operation after reload");
            }
            harvester.setRunning(false);
        }
    }

    /**
     * Covers three cases. Nether wart on soul sand plants without tilling. An empty hoe slot must
     * report NEEDS_HOE and spend nothing over 20 ticks. FE one short of energyCost must report
     * NO_POWER and spend nothing until exactly one charge is supplied.
     */
    private static void wartAndMissingHoe(Fixture cleanup, BlockPos origin) {
        HarvesterBlockEntity wart = cleanup.machine(origin.south(128), Blocks.SOUL_SAND.defaultBlockState());
        wart.setItem(6, new ItemStack(Items.NETHER_WART, 2));
        ticks(wart, wart.operationTicks());
        check(cleanup.level.getBlockState(wart.cell(0)).is(Blocks.NETHER_WART)
                && cleanup.level.getBlockState(wart.cell(0).below()).is(Blocks.SOUL_SAND)
                && wart.getItem(6).getCount() == 1
                && wart.getItem(HarvesterBlockEntity.HOE_SLOT).getDamageValue() == 1,
                "Nether wart plants on unchanged soul sand as one ordinary operation");
        wart.setRunning(false);

        HarvesterBlockEntity missing = cleanup.machine(origin.south(160), Blocks.DIRT.defaultBlockState());
        missing.setItem(6, ItemStack.EMPTY);
        missing.setItem(HarvesterBlockEntity.HOE_SLOT, ItemStack.EMPTY);
        int missingEnergy = (int) missing.energy.getAmountAsLong();
        ticks(missing, 20);
        check(missing.status() == HarvesterBlockEntity.NEEDS_HOE && cleanup.level.getBlockState(missing.cell(0).below()).is(Blocks.DIRT)
                && missing.getItem(6).isEmpty()
                && missing.energy.getAmountAsLong() == missingEnergy,
                "Missing hoe never tills seedless ground or consumes FE");
        missing.setRunning(false);

        HarvesterBlockEntity powerless = cleanup.machine(origin.south(192), Blocks.DIRT.defaultBlockState());
        powerless.setItem(6, ItemStack.EMPTY);
        // One unit below a single operation's cost; for example, a cost of 100 leaves 99.
        powerless.energy.set(powerless.energyCost() - 1);
        ticks(powerless, 20);
        check(powerless.status() == HarvesterBlockEntity.NO_POWER
                && cleanup.level.getBlockState(powerless.cell(0).below()).is(Blocks.DIRT)
                && cleanup.level.getBlockState(powerless.cell(0)).isAir()
                && powerless.getItem(6).isEmpty()
                && powerless.getItem(HarvesterBlockEntity.HOE_SLOT).getDamageValue() == 0,
                "Insufficient FE preserves seedless dirt and hoe while waiting");
        // Exactly one charge is stored, so after the till the stored FE must be zero.
        powerless.energy.set(powerless.energyCost());
        ticks(powerless, powerless.operationTicks());
        check(cleanup.level.getBlockState(powerless.cell(0).below()).is(Blocks.FARMLAND)
                && cleanup.level.getBlockState(powerless.cell(0)).isAir()
                && powerless.energy.getAmountAsLong() == 0L
                && powerless.getItem(HarvesterBlockEntity.HOE_SLOT).getDamageValue() == 1,
                "Restoring FE resumes seedless tilling with one charge and hoe use");
        powerless.setRunning(false);
    }

    /**
     * Switches to large plots, 40-tick operations, one scan step and two crop rechecks per tick;
     * the Fixture still restores the original values. The first machine holds age-zero wheat on
     * cell 0 for a full operation length, which must spend nothing, keep progress at 0, cache
     * exactly one crop and leave the age at 0.
     */
    private static void growthResponse(Fixture cleanup, BlockPos origin) {
        cleanup.config("basePlotSide", 16);
        cleanup.config("operationTicks", 40);
        cleanup.config("scanStepsPerTick", 1);
        cleanup.config("cropRechecksPerTick", 2);
        BlockState farmland = Blocks.FARMLAND.defaultBlockState().setValue(FarmlandBlock.MOISTURE, 7);
        HarvesterBlockEntity harvester = cleanup.machine(origin.south(192), farmland);
        BlockPos crop = harvester.cell(0);
        cleanup.set(crop, Blocks.WHEAT.defaultBlockState());
        ticks(harvester, 40);
        check(harvester.energy.getAmountAsLong() == 100_000L && harvester.progress() == 0
                && harvester.cachedCropCount() == 1
                && ((CropBlock) Blocks.WHEAT).getAge(cleanup.level.getBlockState(crop)) == 0,
                "Idle readiness is bounded and never accelerates crop growth or consumes productive resources");

        // The crop is set to age 7 directly. The loop stops as soon as cell 0 is no longer mature
        // or after four ticks, and each tick must stay within the scan, recheck and chunk-request
        // budgets.
        cleanup.set(crop, ((CropBlock) Blocks.WHEAT).getStateForAge(7));
        int observedTicks = 0;
        while (((CropBlock) Blocks.WHEAT).isMaxAge(cleanup.level.getBlockState(crop)) && observedTicks < 4) {
            harvester.tick();
            observedTicks++;
            check(harvester.lastScanSteps() <= 1 && harvester.lastCropRechecks() <= 2
                    && harvester.lastChunkRequests() <= 1,
                    "Fast crop response respects independent discovery, recheck and chunk-request budgets");
        }
        // Even with 40-tick operations, the mature crop must be back at age 0 at this point, with
        // one charge and damage 1.
        check(observedTicks <= 4
                && ((CropBlock) Blocks.WHEAT).getAge(cleanup.level.getBlockState(crop)) == 0
                && harvester.energy.getAmountAsLong() == 100_000 - harvester.energyCost()
                && harvester.getItem(HarvesterBlockEntity.HOE_SLOT).getDamageValue() == 1,
                "A naturally mature known crop commits within four ticks after idle even when the fair one-cell scan is elsewhere");
        harvester.setRunning(false);

        // Every cell gets farmland, so cell 0 offers planting work, while the wheat at cell 3 is
        // cached while still immature. After it matures, 1 plus 39 ticks make exactly one 40-tick
        // operation. That operation must go to the mature crop at cell 3, leaving cell 0 unplanted
        // and wear at 1.
        cleanup.config("scanStepsPerTick", 8);
        HarvesterBlockEntity prioritized = cleanup.machine(origin.south(224), farmland);
        for (int i = 0; i < prioritized.plotSide() * prioritized.plotSide(); i++)
            cleanup.set(prioritized.cell(i).below(), farmland);
        BlockPos matureLater = prioritized.cell(3);
        cleanup.set(matureLater, Blocks.WHEAT.defaultBlockState());
        prioritized.tick(); // Take the immature crop into the known-crop cache.
        cleanup.set(matureLater, ((CropBlock) Blocks.WHEAT).getStateForAge(7));
        ticks(prioritized, 39);
        check(((CropBlock) Blocks.WHEAT).getAge(cleanup.level.getBlockState(matureLater)) == 0
                && cleanup.level.getBlockState(prioritized.cell(0)).isAir()
                && prioritized.getItem(HarvesterBlockEntity.HOE_SLOT).getDamageValue() == 1,
                "A crop becoming mature preempts an in-progress planting and uses one normal 40-tick operation");
        prioritized.setRunning(false);

        // A crop cache of 2 with 16 wheat cells means a single tick must cache at most two crops
        // and use at most 128 scan steps.
        cleanup.config("cropCacheSize", 2);
        cleanup.config("scanStepsPerTick", 128);
        HarvesterBlockEntity bounded = cleanup.machine(origin.south(256), farmland);
        for (int i = 0; i < 16; i++) {
            cleanup.set(bounded.cell(i).below(), farmland);
            cleanup.set(bounded.cell(i), Blocks.WHEAT.defaultBlockState());
        }
        bounded.tick();
        check(bounded.cachedCropCount() <= 2 && bounded.lastScanSteps() <= 128,
                "A densely planted field cannot exceed the configured crop-cache or scan limits");
        bounded.setRunning(false);
    }
    /**
     * Static checks only; no instances.
     */
    private HarvesterTillingGameChecks() {
    }
}
