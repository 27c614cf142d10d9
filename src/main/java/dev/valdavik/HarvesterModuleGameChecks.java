/*
 * Exercises the harvester's fertilizer and irrigation growth modules on a live server level,
 * driving block entities by calling tick directly instead of letting the world tick them. run sets
 * every relevant config value through a Fixture, then runs seven scenario methods at separate east
 * offsets from a chunk-aligned base. Each scenario builds machines with Fixture.machine, places
 * crops or soil, ticks, and asserts crop age, FE balance and farmland water tickets through check,
 * which throws AssertionError on the first failure. Closing the Fixture stops every registered
 * machine and restores each touched block and config value.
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmlandBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.level.storage.TagValueInput;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.FarmlandWaterManager;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.BonemealEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

/** Integrated-server checks for fertilizer and irrigation hydration. */
public final class HarvesterModuleGameChecks {
    private HarvesterModuleGameChecks() {}

    /**
     * Entry point given the game-test helper. The try-with-resources block makes Fixture.close run
     * even when a check throws, so config values and blocks are put back before the AssertionError
     * propagates.
     */
    public static void run(final GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        // absolutePos turns the relative offset into world coordinates.
        final BlockPos origin = helper.absolutePos(new BlockPos(21504, 0, 21504));
        // Rounds X and Z down to a chunk boundary: 21510 gives floorDiv 1344, so 21504. Because
        // floorDiv rounds toward negative infinity, -5 becomes -16. Y is 20 below the build limit
        // but never above 240.
        final BlockPos first = new BlockPos(Math.floorDiv(origin.getX(), 16) * 16, Math.min(level.getMaxY() - 20, 240), Math.floorDiv(origin.getZ(), 16) * 16);

        try (final Fixture world = new Fixture(level)) {
            // These values fix the arithmetic the scenarios assert: a 2x2 base plot, 250 FE per
            // fertilizer attempt with at most 4 attempts and 64 scan steps per cycle, and 10 FE
            // per 256-block irrigation unit every 20 ticks. The checks expect 10 FE for a 4-block
            // plot and 40 FE for a 1024-block plot.
            world.config("basePlotSide", 2);
            world.config("maxBasePlotSide", 16);
            world.config("operationTicks", 12_000);
            world.config("fertilizerIntervalTicks", 20);
            world.config("fertilizerEnergyCost", 250);
            world.config("fertilizerAttemptsPerCycle", 4);
            world.config("fertilizerScanStepsPerCycle", 64);
            world.config("irrigationIntervalTicks", 20);
            world.config("irrigationEnergyCost", 10);
            world.config("irrigationAreaUnitBlocks", 256);
            world.config("ironAreaBaseChunks", 1);
            world.config("areaChunksPerUpgrade", 1);
            world.config("maxAreaChunks", 33);
            // requireHoe is on, and Fixture.machine installs a netherite hoe in every harvester to
            // match it.
            world.flag("requireHoe", true);
            world.flag("autoOutput", false);
            world.flag("fertilizerEnabled", true);
            world.flag("irrigationEnabled", true);

            // Order matters only in that boundedFertilizer raises basePlotSide and sets it back to
            // 2 before the irrigation scenarios, which assume a 2x2 plot.
            slots(world, first);
            fertilizer(world, first.east(64));
            fertilizerDenials(world, first.east(128));
            boundedFertilizer(world, first.east(320));
            irrigation(world, first.east(512));
            irrigationScale(world, first.east(608));
            combinedAndDisabled(world, first.east(768));
        }

        // Reached only after every check passed and the Fixture has already restored the world and
        // config.
        System.out.println("HARVESTER MODULE CHECK PASSED: six generic slots and "
                + "module caps, miner exclusion, FE-only vanilla bonemeal growth "
                + "without resources, mature/wart exclusions, crop/bonemeal/place "
                + "protection, bounded attempts, exact area-scaled irrigation, "
                + "soil-only tickets, stop/removal/unload/unpaid/expiry cleanup "
                + "and no fluid capability or world water.");
    }

    /**
     * Throws rather than using the assert keyword, so failures surface whether or not JVM
     * assertions are enabled. The message states the expected behaviour.
     */
    private static void check(final boolean condition, final String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }

    /**
     * Calls tick synchronously, so interval-based work is reached purely by count. The scenarios
     * rely on work happening on a machine's first tick. They then use 21 or 41 ticks to span one
     * or two further 20-tick intervals.
     */
    private static void ticks(final HarvesterBlockEntity machine, final int count) {
        for (int index = 0; index < count; index++) {
            machine.tick();
        }
    }

    /**
     * Returns -1 for anything that is not a CropBlock. A broken or replaced crop therefore fails
     * both the "grown" (> 0) and the "unchanged" (== 0) checks. Nether wart is not a CropBlock, so
     * callers read its AGE property separately.
     */
    private static int age(final ServerLevel level, final BlockPos position) {
        final BlockState state = level.getBlockState(position);
        return state.getBlock() instanceof CropBlock crop ? crop.getAge(state) : -1;
    }

    /**
     * Asserts that every slot from SEED_START up to but excluding OUTPUT_END is empty and that the
     * hoe has zero damage. This shows growth work took nothing from the inventory.
     */
    private static void resourcesUntouched(final HarvesterBlockEntity machine) {
        for (int slot = HarvesterBlockEntity.SEED_START; slot < HarvesterBlockEntity.OUTPUT_END; slot++) {
            check(machine.getItem(slot).isEmpty(),
                    "Growth modules require and consume no seed, bonemeal or fluid-container inventory");
        }
        check(machine.getItem(HarvesterBlockEntity.HOE_SLOT).getDamageValue() == 0,
                "Growth modules do not consume harvesting-tool durability");
    }

    /**
     * For both module items and each of the six shared slots, builds a fresh harvester that is
     * never placed in the world. Only setLevel is applied, which is enough for the slot filter.
     */
    private static void slots(final Fixture world, final BlockPos pos) {
        for (final Item item : new Item[]{ValdaVik.FERTILIZER.get(), ValdaVik.IRRIGATION.get()}) {
            for (int slot = 0; slot < 6; slot++) {
                final HarvesterBlockEntity machine = new HarvesterBlockEntity(
                        pos, ValdaVik.HARVESTER.get().defaultBlockState());
                machine.setLevel(world.level);
                check(machine.canPlaceItem(slot, item.getDefaultInstance()),
                        "Either growth module fits any shared upgrade slot");
                machine.setItem(slot, new ItemStack(item, 64));
                // setItem with a 64-stack must leave a single module. The next slot, wrapping from
                // 5 to 0, must then refuse a second copy of the same family.
                check(machine.getItem(slot).getCount() == 1 && !machine.canPlaceItem(
                        (slot + 1) % 6, item.getDefaultInstance()),
                        "Each growth-module family is capped at one across all shared slots");
                // The miner is constructed without a level; only its slot filter is consulted.
                final MinerBlockEntity miner = new MinerBlockEntity(
                        pos, ValdaVik.MINER.get().defaultBlockState());
                check(!miner.canPlaceItem(slot, item.getDefaultInstance()),
                        "Harvester-only modules cannot occupy a miner upgrade slot");
                // These instances are not registered with the Fixture, so they are emptied here
                // rather than in close.
                machine.clearContent();
            }
        }
    }

    /**
     * Cells 0 to 3 form the 2x2 plot. Cell 0 gets young wheat and cell 1 mature wheat at age 7.
     * Cell 2 gets nether wart on soul sand, which replaces the farmland Fixture put under it. Cell
     * 3 stays stone.
     */
    private static void fertilizer(final Fixture world, final BlockPos pos) {
        final HarvesterBlockEntity machine = world.machine(pos);
        machine.setItem(4, ValdaVik.FERTILIZER.get().getDefaultInstance());
        final BlockPos young = machine.cell(0);
        final BlockPos mature = machine.cell(1);
        final BlockPos wart = machine.cell(2);
        world.set(young, Blocks.WHEAT.defaultBlockState());
        world.set(mature, ((CropBlock) Blocks.WHEAT).getStateForAge(7));
        world.set(wart.below(), Blocks.SOUL_SAND.defaultBlockState());
        world.set(wart, Blocks.NETHER_WART.defaultBlockState());

        // hooks[0] counts bonemeal events at the young crop, and hooks[1] counts any event at the
        // mature wheat or the wart. An array lets the lambda mutate the counts.
        final int[] hooks = {0, 0};
        final Consumer<BonemealEvent> listener = event -> {
            if (event.getPos().equals(young)) {
                hooks[0]++;
            } else if (event.getPos().equals(mature) || event.getPos().equals(wart)) {
                hooks[1]++;
            }
        };
        // The listener is removed in finally so a failed check cannot leave it on the global bus
        // for later scenarios.
        NeoForge.EVENT_BUS.addListener(listener);
        try {
            machine.tick();
            // One tick must fire between 1 and 4 events at the young crop, matching the attempt
            // budget, and raise its age without any item supplied.
            check(hooks[0] > 0 && hooks[0] <= 4 && age(world.level, young) > 0,
                    "FE-only fertilizer reaches the actual bonemeal event and grows "
                            + "immature wheat without supplied items");
            check(age(world.level, mature) == 7
                            && world.level.getBlockState(wart).getValue(NetherWartBlock.AGE) == 0
                            && hooks[1] == 0,
                    "Mature wheat and non-bonemealable nether wart are not fertilizer targets");
            // Energy starts at 100_000 from Fixture.machine, and irrigation is absent here. For
            // example, 2 accepted attempts must leave 99_500.
            check(machine.energy.getAmountAsLong() == 100_000L - 250L * hooks[0],
                    "Fertilizer charges exactly the configured FE for each accepted attempt");
            check(machine.lastFertilizerAttempts() <= 4 && machine.lastFertilizerScanSteps() <= 64,
                    "Fertilizer obeys independent attempt and scan budgets");
            resourcesUntouched(machine);
        } finally {
            NeoForge.EVENT_BUS.unregister(listener);
            machine.setRunning(false);
        }

        final HarvesterBlockEntity powerless = world.machine(pos.south(32));
        powerless.setItem(0, ValdaVik.FERTILIZER.get().getDefaultInstance());
        final BlockPos crop = powerless.cell(0);
        world.set(crop, Blocks.WHEAT.defaultBlockState());
        // 249 FE is one short of the 250 FE cost. Over 41 ticks the crop must stay at age 0, and
        // no partial charge may be taken.
        powerless.energy.set(249);
        ticks(powerless, 41);
        check(age(world.level, crop) == 0 && powerless.energy.getAmountAsLong() == 249L,
                "An unpaid fertilizer attempt changes neither crop nor stored energy");
        resourcesUntouched(powerless);
        powerless.setRunning(false);
    }

    /**
     * Kind 0 cancels BonemealEvent, kind 1 cancels BreakBlockEvent and kind 2 cancels
     * EntityPlaceEvent, each only at this machine's crop. Exactly one listener is registered per
     * pass, and the matching if chain in finally removes it.
     */
    private static void fertilizerDenials(final Fixture world, final BlockPos pos) {
        for (int kind = 0; kind < 3; kind++) {
            final HarvesterBlockEntity machine = world.machine(pos.east(kind * 32));
            machine.setItem(0, ValdaVik.FERTILIZER.get().getDefaultInstance());
            final BlockPos crop = machine.cell(0);
            world.set(crop, Blocks.WHEAT.defaultBlockState());
            final int[] calls = {0};
            final Consumer<BonemealEvent> bonemeal = event -> {
                if (event.getPos().equals(crop)) {
                    calls[0]++;
                    event.setCanceled(true);
                }
            };
            final Consumer<BreakBlockEvent> protection = event -> {
                if (event.getPos().equals(crop)) {
                    calls[0]++;
                    event.setCanceled(true);
                }
            };
            final Consumer<BlockEvent.EntityPlaceEvent> place = event -> {
                if (event.getPos().equals(crop)) {
                    calls[0]++;
                    event.setCanceled(true);
                }
            };
            if (kind == 0) {
                NeoForge.EVENT_BUS.addListener(bonemeal);
            } else if (kind == 1) {
                NeoForge.EVENT_BUS.addListener(protection);
            } else {
                NeoForge.EVENT_BUS.addListener(place);
            }
            try {
                machine.tick();
                // calls[0] > 0 proves the cancelled hook actually fired, so an unchanged crop is
                // not merely an untouched one. The crop must be back at age 0, and the full
                // 100_000 FE must remain.
                check(calls[0] > 0 && age(world.level, crop) == 0
                                && machine.energy.getAmountAsLong() == 100_000L,
                        "Canceled bonemeal, crop protection or post-growth placement "
                                + "restores the crop and charges no FE");
                resourcesUntouched(machine);
            } finally {
                if (kind == 0) {
                    NeoForge.EVENT_BUS.unregister(bonemeal);
                } else if (kind == 1) {
                    NeoForge.EVENT_BUS.unregister(protection);
                } else {
                    NeoForge.EVENT_BUS.unregister(place);
                }
                machine.setRunning(false);
            }
        }
    }

    /**
     * A base plot of 16 gives the new machine 256 cells, because Fixture.machine reads plotSide
     * after placement. The value is set back to 2 at the end.
     */
    private static void boundedFertilizer(final Fixture world, final BlockPos pos) {
        world.config("basePlotSide", 16);
        final HarvesterBlockEntity machine = world.machine(pos);
        machine.setItem(0, ValdaVik.FERTILIZER.get().getDefaultInstance());
        for (int index = 0; index < 256; index++) {
            // Skips the cell holding the machine itself, which Fixture.machine also leaves alone,
            // so wheat does not overwrite the harvester block.
            if (!machine.cell(index).equals(pos)) {
                world.set(machine.cell(index), Blocks.WHEAT.defaultBlockState());
            }
        }
        machine.tick();
        int grown = 0;
        for (int index = 0; index < 256; index++) {
            if (age(world.level, machine.cell(index)) > 0) {
                grown++;
            }
        }
        // Up to 255 young crops exceed both budgets, so exactly 4 attempts and 4 grown crops are
        // required. At 4 x 250 = 1000 FE, the balance drops to 99_000.
        check(machine.lastFertilizerAttempts() == 4 && machine.lastFertilizerScanSteps() <= 64
                        && grown == 4,
                "A dense field receives at most four distinct real crop growth "
                        + "attempts in one bounded cycle");
        check(machine.energy.getAmountAsLong() == 99_000L,
                "Four accepted attempts cost exactly1000 FE without supplied fertilizer");
        resourcesUntouched(machine);
        machine.setRunning(false);
        world.config("basePlotSide", 2);
    }

    /**
     * Reports whether NeoForge's farmland water manager holds a water ticket covering pos. The
     * machine's irrigation lease is observed only through this.
     */
    private static boolean watered(final Fixture world, final BlockPos pos) {
        return FarmlandWaterManager.hasBlockWaterTicket(world.level, pos);
    }

    private static void irrigation(final Fixture world, final BlockPos pos) {
        final HarvesterBlockEntity machine = world.machine(pos);
        machine.setItem(5,
                ValdaVik.IRRIGATION.get().getDefaultInstance());
        // Cell 0 is cleared to air, and the soil beneath is re-placed as default farmland with
        // moisture 0. The later random tick can then raise it to 7 only through the ticket.
        final BlockPos soil = machine.cell(0).below();
        world.set(machine.cell(0), Blocks.AIR.defaultBlockState());
        world.set(soil, Blocks.FARMLAND.defaultBlockState());
        check(!watered(world, soil), "Unpaid module insertion creates no irrigation ticket");

        machine.tick();
        // The first tick must pay exactly one unit: 100_000 - 10 = 99_990.
        check(machine.irrigationActive() && watered(world, soil)
                        && machine.energy.getAmountAsLong() == 99_990L,
                "First enabled irrigation cycle prepays exactly ten FE without water input");
        final ChunkArea area = machine.area();
        // Together with the soil at cell 0, this corner checks that the ticket spans the selected
        // area. The neighbours above, below and just outside the minimum corner must stay dry.
        final BlockPos opposite = new BlockPos(area.maxX(), soil.getY(), area.maxZ());
        check(watered(world, opposite) && !watered(world, soil.above())
                        && !watered(world, soil.below())
                        && !watered(world, new BlockPos(area.minX() - 1, soil.getY(), area.minZ())),
                "Irrigation covers both selected-area corners and only the selected soil plane");
        // Drives farmland's own random tick by hand, so moisture 7 can only come from the ticket
        // being treated as nearby water.
        world.level.getBlockState(soil).randomTick(world.level, soil, world.level.getRandom());
        check(world.level.getBlockState(soil).getValue(FarmlandBlock.MOISTURE) == 7,
                "Vanilla farmland random tick recognizes the irrigation ticket as water");
        // A null capability on each of the six faces means no fluid handler is exposed at the
        // machine.
        for (final Direction side : Direction.values()) {
            check(world.level.getCapability(Capabilities.Fluid.BLOCK, pos, side) == null,
                    "Harvester irrigation exposes no fluid-container automation capability");
        }
        // Checks every plot cell and the block beneath it for fluid state. Hydration must come
        // from the ticket alone.
        for (int index = 0; index < machine.plotSide() * machine.plotSide(); index++) {
            check(world.level.getFluidState(machine.cell(index)).isEmpty()
                            && world.level.getFluidState(machine.cell(index).below()).isEmpty(),
                    "Irrigation places no water or fluid blocks");
        }
        resourcesUntouched(machine);

        // After the first paid tick, 19 more ticks stay inside the 20-tick window, so the balance
        // must still be 99_990.
        ticks(machine, 19);
        check(machine.energy.getAmountAsLong() == 99_990L,
                "Paid irrigation does not charge again before its twenty-tick cadence");
        // Saves and reloads the same instance in place. Afterward the module stays in slot 5, but
        // the ticket must be gone until a new payment is made.
        final CompoundTag saved = machine.saveWithoutMetadata(world.level.registryAccess());
        machine.loadWithComponents(TagValueInput.create(
                ProblemReporter.DISCARDING, world.level.registryAccess(), saved));
        check(!watered(world, soil)
                        && machine.getItem(5)
                        .is(ValdaVik.IRRIGATION.get()),
                "Reload retains the installed module but never restores an unpaid water ticket");
        // reloadFe captures the balance after the reload, so the next tick must subtract exactly
        // 10 from it.
        final int reloadFe = (int) machine.energy.getAmountAsLong();
        machine.tick();
        check(watered(world, soil) && machine.energy.getAmountAsLong() == reloadFe - 10,
                "Reloaded irrigation prepays a new lease exactly once");

        // An area upgrade in slot 1 raises plotSide from 2 to 4. The old ticket must disappear at
        // once, before any tick.
        machine.setItem(1,
                ValdaVik.AREA.get().getDefaultInstance());
        check(machine.plotSide() == 4 && !watered(world, soil),
                "An area change immediately invalidates the old irrigation lease");
        machine.tick();
        final ChunkArea expanded = machine.area();
        check(watered(world, new BlockPos(expanded.minX(), soil.getY(), expanded.minZ()))
                        && watered(world, new BlockPos(expanded.maxX(), soil.getY(), expanded.maxZ())),
                "The next payment hydrates the expanded selected area");
        // 41 ticks span at least two 20-tick intervals, during which nothing may be charged while
        // irrigation is disabled.
        world.flag("irrigationEnabled", false);
        final int disabledFe = (int) machine.energy.getAmountAsLong();
        ticks(machine, 41);
        check(!watered(world, soil) && machine.energy.getAmountAsLong() == disabledFe,
                "Disabling irrigation invalidates its lease and prevents idle FE drain");
        world.flag("irrigationEnabled", true);
        machine.tick();
        check(watered(world, soil),
                "Re-enabling irrigation resumes normal paid work");

        machine.setItem(1, ItemStack.EMPTY);
        check(!watered(world, soil),
                "Removing an area upgrade also invalidates the previous water region");
        machine.tick();
        machine.setItem(5, ItemStack.EMPTY);
        check(!watered(world, soil),
                "Removing the irrigation module immediately invalidates its ticket");
        machine.setItem(5,
                ValdaVik.IRRIGATION.get().getDefaultInstance());
        // Reinsertion is followed by 21 ticks, so the check only requires water by the next work
        // cycle.
        ticks(machine, 21);
        check(watered(world, soil),
                "Reinserting a paid module restores irrigation on its next work cycle");

        machine.setRunning(false);
        check(!watered(world, soil), "Manual Stop immediately invalidates irrigation");
        final int stoppedFe = (int) machine.energy.getAmountAsLong();
        ticks(machine, 41);
        check(machine.energy.getAmountAsLong() == stoppedFe,
                "Stopped machines spend no irrigation energy");
        machine.setRunning(true);
        ticks(machine, 21);
        check(watered(world, soil),
                "Restarting resumes paid irrigation");

        // An empty store must end the lease on renewal rather than keep the old ticket. Refilling
        // to 100_000 must let renewal resume on its own.
        machine.energy.set(0);
        ticks(machine, 21);
        check(!watered(world, soil) && !machine.irrigationActive(),
                "An unpaid renewal clears the prior irrigation ticket");
        machine.energy.set(100_000);
        ticks(machine, 21);
        check(watered(world, soil),
                "Restored FE allows automatic irrigation renewal");
        // Called directly to stand for the chunk unloading; the ticket must vanish without a
        // further tick.
        machine.onChunkUnloaded();
        check(!watered(world, soil),
                "Chunk unloading immediately invalidates irrigation");
        machine.setRunning(false);

        final HarvesterBlockEntity expired = world.machine(pos.south(32));
        expired.setItem(0, ValdaVik.IRRIGATION.get().getDefaultInstance());
        expired.tick();
        final BlockPos expiredSoil = expired.cell(0).below();
        check(watered(world, expiredSoil),
                "Expiry fixture starts with a paid lease");
        final long time = world.level.getGameTime();
        try {
            ((ServerLevelData) world.level.getLevelData()).setGameTime(time + 21L);
            check(!watered(world, expiredSoil),
                    "A stalled machine cannot leave irrigation active after its "
                            + "prepaid real-time lease expires");
        } finally {
            ((ServerLevelData) world.level.getLevelData()).setGameTime(time);
            expired.setRunning(false);
        }

        final HarvesterBlockEntity removed = world.machine(pos.south(64));
        removed.setItem(0, ValdaVik.IRRIGATION.get().getDefaultInstance());
        removed.tick();
        final BlockPos removedSoil = removed.cell(0).below();
        check(watered(world, removedSoil),
                "Removal fixture starts paid");
        // setRemoved alone must drop the ticket, with no tick or chunk event involved.
        removed.setRemoved();
        check(!watered(world, removedSoil),
                "Block-entity removal immediately invalidates irrigation");
    }

    /**
     * AREA_IRON in slot 1 gives a 32 by 32 plot of 1024 blocks, which is 1024 / 256 = 4 irrigation
     * units.
     */
    private static void irrigationScale(final Fixture world, final BlockPos pos) {
        final HarvesterBlockEntity machine = world.machine(pos);
        machine.setItem(1,
                ValdaVik.AREA_IRON.get().getDefaultInstance());
        machine.setItem(0,
                ValdaVik.IRRIGATION.get().getDefaultInstance());
        check(machine.plotSide() == 32,
                "Irrigation scale fixture selects a32 by32 plot");
        final ChunkArea area = machine.area();
        // Loads every chunk the selected area touches before ticking. floorDiv by 16 maps block
        // coordinates to chunk coordinates, so X 21504..21535 covers chunks 1344 and 1345.
        for (int z = Math.floorDiv(area.minZ(), 16); z <= Math.floorDiv(area.maxZ(), 16); z++) {
            for (int x = Math.floorDiv(area.minX(), 16); x <= Math.floorDiv(area.maxX(), 16); x++) {
                world.level.getChunk(x, z);
            }
        }
        machine.tick();
        // 4 units x 10 FE = 40, so the balance is 100_000 - 40 = 99_960. The corners are checked
        // on the soil plane one block below the machine.
        check(machine.energy.getAmountAsLong() == 99_960L
                        && watered(world, new BlockPos(area.minX(), pos.getY() - 1, area.minZ()))
                        && watered(world, new BlockPos(area.maxX(), pos.getY() - 1, area.maxZ())),
                "A1024-block plot costs40 FE and waters the full selected plane "
                        + "without per-block fluid storage");
        machine.setRunning(false);
    }

    private static void combinedAndDisabled(final Fixture world, final BlockPos pos) {
        final HarvesterBlockEntity machine = world.machine(pos);
        machine.setItem(0, ValdaVik.FERTILIZER.get().getDefaultInstance());
        machine.setItem(5,
                ValdaVik.IRRIGATION.get().getDefaultInstance());
        final BlockPos crop = machine.cell(0);
        final BlockPos soil = crop.below();
        world.set(crop, Blocks.WHEAT.defaultBlockState());

        machine.tick();
        // Irrigation's 10 FE is taken once, plus 250 FE per fertilizer attempt. For example, one
        // attempt leaves 99_990 - 250 = 99_740.
        check(age(world.level, crop) > 0 && watered(world, soil)
                        && machine.energy.getAmountAsLong()
                        == 99_990L - 250L * machine.lastFertilizerAttempts(),
                "Both modules coexist and bill their separate FE-only work without "
                        + "external resources");
        resourcesUntouched(machine);

        // With both flags off, 41 ticks must leave crop age, ticket state and balance exactly as
        // captured.
        world.flag("fertilizerEnabled", false);
        world.flag("irrigationEnabled", false);
        final int fe = (int) machine.energy.getAmountAsLong();
        final int before = age(world.level, crop);
        ticks(machine, 41);
        check(age(world.level, crop) == before && !watered(world, soil)
                        && machine.energy.getAmountAsLong() == fe,
                "Disabled growth modules neither grow crops, retain irrigation nor "
                        + "burn FE over repeated work intervals");
        world.flag("fertilizerEnabled", true);
        world.flag("irrigationEnabled", true);
        // With both costs at 0 and the store at 0, one tick must still grow the crop and water the
        // soil. The balance must stay exactly 0 rather than going negative.
        world.config("fertilizerEnergyCost", 0);
        world.config("irrigationEnergyCost", 0);
        machine.energy.set(0);
        machine.tick();
        check(watered(world, soil) && age(world.level, crop) > before
                        && machine.energy.getAmountAsLong() == 0L,
                "Explicit zero-cost configuration allows both modules without "
                        + "underflow or phantom resource consumption");

        // Empty modules must not keep a lease alive or draw FE over 41 ticks, even with costs at
        // 0.
        machine.setItem(0, ItemStack.EMPTY);
        machine.setItem(5, ItemStack.EMPTY);
        ticks(machine, 41);
        check(!watered(world, soil) && machine.energy.getAmountAsLong() == 0L,
                "Removing both modules leaves no active lease or hidden FE drain");
        resourcesUntouched(machine);
        machine.setRunning(false);
        // Costs go back to 250 and 10 before the no-target machine, so a wrongful charge would
        // show in its balance.
        world.config("fertilizerEnergyCost", 250);
        world.config("irrigationEnergyCost", 10);

        // Cell 0 holds mature wheat and cell 1 nether wart on soul sand, while the other two cells
        // stay stone. Nothing can be fertilized, so 100_000 FE must remain after 41 ticks.
        final HarvesterBlockEntity noTargets = world.machine(pos.south(32));
        noTargets.setItem(0, ValdaVik.FERTILIZER.get().getDefaultInstance());
        world.set(noTargets.cell(0), ((CropBlock) Blocks.WHEAT).getStateForAge(7));
        world.set(noTargets.cell(1).below(), Blocks.SOUL_SAND.defaultBlockState());
        world.set(noTargets.cell(1), Blocks.NETHER_WART.defaultBlockState());
        ticks(noTargets, 41);
        check(noTargets.energy.getAmountAsLong() == 100_000L
                        && age(world.level, noTargets.cell(0)) == 7
                        && world.level.getBlockState(noTargets.cell(1)).getValue(NetherWartBlock.AGE) == 0,
                "Repeated fertilizer cycles with only mature or unsupported crops "
                        + "never charge FE");
        resourcesUntouched(noTargets);
        noTargets.setRunning(false);
    }

    /**
     * Records changes so close can undo them. previous holds each position's state from before its
     * first change, and ints and flags hold each config value from before its first change.
     * putIfAbsent keeps the oldest value when a key is written again. LinkedHashMap keeps
     * insertion order for the reverse replay.
     */
    private static final class Fixture implements AutoCloseable {
        final ServerLevel level;
        final Map<BlockPos, BlockState> previous = new LinkedHashMap<>();
        final Map<String, Integer> ints = new LinkedHashMap<>();
        final Map<String, Boolean> flags = new LinkedHashMap<>();
        final List<HarvesterBlockEntity> machines = new ArrayList<>();

        Fixture(final ServerLevel level) {
            this.level = level;
        }

        /**
         * Prefixes the name with "harvester." and saves the original value once. It then calls
         * clearCache so the next get reads the new value rather than a cached one.
         */
        void config(final String name, final int value) {
            final String key = "harvester." + name;
            final ModConfigSpec.IntValue setting = ModConfig.setting(key);
            ints.putIfAbsent(key, setting.get());
            setting.set(value);
            setting.clearCache();
        }

        /**
         * Boolean counterpart of config with the same save-once and cache-clearing steps.
         */
        void flag(final String name, final boolean value) {
            final String key = "harvester." + name;
            final ModConfigSpec.BooleanValue setting = ModConfig.booleanSetting(key);
            flags.putIfAbsent(key, setting.get());
            setting.set(value);
            setting.clearCache();
        }

        /**
         * immutable() keeps a mutable position from changing a map key after insertion. The
         * known-shape flag alone skips neighbour shape updates, so the layout stays as written.
         */
        void set(final BlockPos position, final BlockState state) {
            previous.putIfAbsent(position.immutable(), level.getBlockState(position));
            level.setBlock(position, state, Block.UPDATE_KNOWN_SHAPE);
        }

        HarvesterBlockEntity machine(final BlockPos position) {
            set(position, ValdaVik.HARVESTER.get().defaultBlockState());
            // The cast relies on placing the harvester block having created a HarvesterBlockEntity
            // at this position.
            final HarvesterBlockEntity machine = (HarvesterBlockEntity) level.getBlockEntity(position);
            machines.add(machine);
            // Every plot cell gets farmland at moisture 7 beneath and stone on top, except the
            // machine's own cell. Crops therefore exist only where a scenario places them.
            for (int index = 0; index < machine.plotSide() * machine.plotSide(); index++) {
                set(machine.cell(index).below(), Blocks.FARMLAND.defaultBlockState()
                        .setValue(FarmlandBlock.MOISTURE, 7));
                if (!machine.cell(index).equals(position)) {
                    set(machine.cell(index), Blocks.STONE.defaultBlockState());
                }
            }
            // Each machine starts with an undamaged hoe, 100_000 FE and running. The checks
            // measure their FE against that figure.
            machine.setItem(HarvesterBlockEntity.HOE_SLOT, Items.NETHERITE_HOE.getDefaultInstance());
            machine.energy.set(100_000);
            machine.setRunning(true);
            return machine;
        }

        /**
         * Stops and empties every registered machine first, then restores blocks and config
         * values.
         */
        @Override
        public void close() {
            for (final HarvesterBlockEntity machine : machines) {
                machine.setRunning(false);
                machine.clearContent();
            }
            // Reversing the insertion order replays the restores newest-first.
            final List<Map.Entry<BlockPos, BlockState>> entries = new ArrayList<>(previous.entrySet());
            Collections.reverse(entries);
            for (final Map.Entry<BlockPos, BlockState> entry : entries) {
                // All touched positions become air before any original state is written back. No
                // restored state is placed while other fixture blocks still stand.
                level.setBlock(entry.getKey(), Blocks.AIR.defaultBlockState(), Block.UPDATE_KNOWN_SHAPE);
            }
            for (final Map.Entry<BlockPos, BlockState> entry : entries) {
                level.setBlock(entry.getKey(), entry.getValue(), Block.UPDATE_KNOWN_SHAPE);
            }
            // Writes back each original config value and clears its cache so the restored value is
            // read immediately.
            ints.forEach((name, value) -> {
                final ModConfigSpec.IntValue setting = ModConfig.setting(name);
                setting.set(value);
                setting.clearCache();
            });
            flags.forEach((name, value) -> {
                final ModConfigSpec.BooleanValue setting = ModConfig.booleanSetting(name);
                setting.set(value);
                setting.clearCache();
            });
        }
    }
}
