/*
 * Runs an in-world game test of the builder machine by placing it beside a vanilla chest on its
 * east side and calling its tick method directly through build, save/reload, reclaim, pause and
 * resume scenarios. Each step is verified from real effects: world block states, chest item
 * counts, stored FE and status. The main scenarios share one machine and its front target in a
 * fixed order, and each helper stops the machine and clears what it placed so the next starts from
 * a known state. The protection and skip scenarios build fresh fixtures further east. A failed
 * check throws AssertionError, and finally blocks remove placed blocks and restore changed config
 * values.
 */
package dev.valdavik;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmlandBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.storage.TagValueInput;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

/**
 * Production-path Builder scenarios. Real capability queries and real adjacent vanilla chests
 * verify that the actual FE and external item hands are used without a fake source or output.
 */
public final class BuilderGameChecks {
    /**
     * Throws rather than logging, so a failure aborts the whole run and unwinds through the
     * finally blocks that restore blocks and config.
     */
    private static void check(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }

    /**
     * Prefixes the key with "builder.", so cfg("energyCapacity") reads the
     * "builder.energyCapacity" value.
     */
    private static int cfg(String key) {
        return ModConfig.value("builder." + key);
    }

    /**
     * Calls tick directly instead of waiting on level ticks, so count equals the exact number of
     * machine steps; the cadence and energy checks rely on this.
     */
    private static void ticks(BuilderBlockEntity machine, int count) {
        for (int i = 0; i < count; i++) machine.tick();
    }

    /**
     * Builds a BOX card of width by height by length blocks at offset (x, y, z). For example,
     * shape(1, 1, 1, 0, 0, 3) yields exactly one target position.
     */
    private static ShapeCardData shape(int width, int height, int length, int x, int y, int z) {
        return new ShapeCardData(ShapeCardData.Shape.BOX, false, width, height, length, x, y, z);
    }

    /**
     * Round-trips the machine through saveWithoutMetadata and loadWithComponents into a new object
     * at the same position and state, discarding load problems. The copy only gets the level
     * through setLevel and is not registered at the position, so callers keep ticking the returned
     * object themselves.
     */
    private static BuilderBlockEntity reload(BuilderBlockEntity source) {
        BuilderBlockEntity loaded = new BuilderBlockEntity(source.getBlockPos(), source.getBlockState());
        loaded.setLevel(source.getLevel());
        loaded.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING,
                source.getLevel().registryAccess(), source.saveWithoutMetadata(source.getLevel().registryAccess())));
        return loaded;
    }

    /**
     * Both the builder spot and its east neighbour must be air, so fixtures never overwrite other
     * test blocks. The machine gets a shape card in slot 0, a single-block shape and energy filled
     * to the configured capacity, so every scenario starts powered and aimed at one target.
     */
    private static BuilderBlockEntity fixture(GameTestHelper helper, BlockPos builderPos) {
        ServerLevel level = helper.getLevel();
        check(level.getBlockState(builderPos).isAir()
                && level.getBlockState(builderPos.east()).isAir(), "Builder fixtures begin in unused air");
        level.setBlock(builderPos, ValdaVik.BUILDER.get().defaultBlockState()
                .setValue(BuilderBlock.FACING, Direction.NORTH), Block.UPDATE_ALL);
        level.setBlock(builderPos.east(), Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
        // The cast relies on placing the builder block having created its block entity at that
        // position.
        BuilderBlockEntity machine = (BuilderBlockEntity) level.getBlockEntity(builderPos);
        machine.setItem(0, ValdaVik.SHAPE_CARD.get().getDefaultInstance());
        machine.applySettings(shape(1, 1, 1, 0, 0, 3));
        machine.energy.set(cfg("energyCapacity"));
        return machine;
    }

    /**
     * Reads the block entity at the machine's east side. If that block was removed, the cast of
     * null yields null, which cleanup checks for.
     */
    private static ChestBlockEntity chest(BuilderBlockEntity machine) {
        return (ChestBlockEntity) machine.getLevel().getBlockEntity(machine.getBlockPos().east());
    }

    /**
     * Contents are cleared before the blocks are removed, so the removed chest and machine have
     * nothing left in them when they go.
     */
    private static void cleanup(BuilderBlockEntity machine) {
        Level level = machine.getLevel();
        ChestBlockEntity externalChest = chest(machine);
        if (externalChest != null) externalChest.clearContent();
        machine.clearContent();
        level.removeBlock(machine.getBlockPos(), false);
        level.removeBlock(machine.getBlockPos().east(), false);
    }

    public static void run(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The large offset and the height 48 below the top of the level put the fixture in air
        // that the test structure does not use. Later scenarios step east by 64, 128 and 256 so
        // their fixtures stay apart.
        BlockPos base = helper.absolutePos(new BlockPos(63_000, 0, 63_000)).atY(level.getMaxY() - 48);
        BuilderBlockEntity main = fixture(helper, base);
        ChestBlockEntity sourceChest = chest(main);
        // With the single-block shape, target 0 is the only position the machine acts on.
        BlockPos front = main.target(0);
        // Cost and period are read once here and used for exact FE and tick arithmetic below.
        int buildCost = main.energyCost();
        int period = main.operationTicks();

        try {
            // Seven slots are the card slot plus six upgrade slots, and slot 0 refusing stone
            // shows materials cannot be inserted there.
            check(main.getContainerSize() == 7 && !main.canPlaceItem(0, Items.STONE.getDefaultInstance()),
                    "The builder has its original shape-card slot, six manual upgrade slots and no material/output buffer");
            // All six faces are checked, so both FE access and the absence of an item handler hold
            // on every side.
            for (Direction side : Direction.values()) {
                check(level.getCapability(Capabilities.Energy.BLOCK, base, side) != null,
                        "Every builder face accepts FE");
                check(level.getCapability(Capabilities.Item.BLOCK, base, side) == null
                        && main.getSlotsForFace(side).length == 0,
                        "Cards remain GUI-only, with no pipe or hopper inventory");
            }
            check(level.getCapability(Capabilities.Item.BLOCK, base.east(), Direction.WEST) != null,
                    "A real adjacent vanilla chest supplies the transfer capability");

            // Two stones go in so that exactly one remains after a placement, proving a single
            // extraction.
            sourceChest.setItem(0, new ItemStack(Items.STONE, 2));
            int energyBeforeFirst = (int) main.energy.getAmountAsLong();
            main.setRunning(true);
            // Ticking one short of the period must leave the world, chest and FE untouched.
            ticks(main, period - 1);
            check(level.getBlockState(front).isAir() && sourceChest.getItem(0).getCount() == 2
                    && main.energy.getAmountAsLong() == energyBeforeFirst,
                    "Build cadence consumes neither material nor FE early");

            // Saving with progress at period - 1 and ticking the reloaded copy once tests that
            // progress survives save and load. For example, with a period of 20, the machine runs
            // 19 ticks, is reloaded, and then one more tick places the block. From here on main
            // refers to the reloaded object.
            main = reload(main);
            check(main.running() && main.progress() == period - 1 && main.cursor() == 0
                    && main.card().is(ValdaVik.SHAPE_CARD.get()),
                    "Saved construction preserves the card, enabled state, cursor and work");
            main.tick();
            check(level.getBlockState(front).is(Blocks.STONE)
                    && sourceChest.getItem(0).getCount() == 1
                    && main.energy.getAmountAsLong() == energyBeforeFirst - buildCost
                    && main.status() == BuilderBlockEntity.COMPLETE && !main.running(),
                    "One real placement consumes exactly one external block and the configured FE, then completes");
            check(main.card().getCount() == 1, "Materials never enter the card slot");

            // The shape is already built, so a restart scans again, finds the target occupied and
            // completes within one tick without taking the remaining stone.
            main.setRunning(true);
            main.tick();
            check(main.status() == BuilderBlockEntity.COMPLETE && sourceChest.getItem(0).getCount() == 1,
                    "Starting a finished shape resets and scans again without overwriting occupied blocks");

            // Emptying the chest first means the only cobblestone found afterwards can come from
            // the reclaimed block.
            sourceChest.clearContent();
            main.setMode(BuilderBlockEntity.RECLAIM);
            main.setRunning(true);
            // Mode 1 is reclaim. Mined stone yields cobblestone, so finding cobblestone rather
            // than stone in the chest proves the loot was rolled. The 2 * buildCost figure means
            // reclaim costs the same FE as a placement.
            ticks(main, period);
            check(level.getBlockState(front).isAir()
                    && sourceChest.countItem(Items.COBBLESTONE) == 1
                    && sourceChest.countItem(Items.STONE) == 0
                    && main.energy.getAmountAsLong() == energyBeforeFirst - 2 * buildCost,
                    "Reclaim inserts actual stone loot into the external chest rather than fabricating the placed item");

            // These helpers run in this order on the same machine and target, and each one leaves
            // the machine stopped and the front position cleared.
            fullAndResume(helper, main, front);
            noResources(helper, main, front);
            boundedInventory(helper, main, front);
            tinyBudgetBatch(helper, main, front);
        } finally {
            level.removeBlock(front, false);
            // After the reload, the block entity in the level is a different object from main, so
            // it is cleared separately before cleanup removes the blocks.
            if (level.getBlockEntity(base) instanceof BuilderBlockEntity placed) placed.clearContent();
            cleanup(main);
        }
        // These run outside the try, so they only run once the main scenarios have passed and
        // cleaned up.
        protection(helper, base.east(64));
        skips(helper, base.east(128));
        BuilderUpgradeGameChecks.run(helper, base.east(256));
        System.out.println("BUILDER CHECK PASSED: GUI-only card and upgrade slots, all-face FE, real adjacent vanilla chest supplies/output, exact FE and cadence, actual stone loot, complete/restart behavior, saved pending loot, full/no inventory/no material/no power automatic resume, bounded indexed scans, break/place protection rollback, and block-entity/fluid/bedrock/self skip.");
    }

    /**
     * Fills every chest slot with full dirt stacks so no room is left for the reclaimed loot, then
     * frees one slot to check that the machine resumes on its own.
     */
    private static void fullAndResume(GameTestHelper helper, BuilderBlockEntity main, BlockPos front) {
        ServerLevel level = helper.getLevel();
        ChestBlockEntity externalChest = chest(main);
        // The machine is stopped before the mode change and started again afterwards, so reclaim
        // begins from a fresh start.
        main.setRunning(false);
        main.setMode(BuilderBlockEntity.RECLAIM);
        main.setRunning(true);
        level.setBlock(front, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        for (int slot = 0; slot < externalChest.getContainerSize(); slot++)
            externalChest.setItem(slot, new ItemStack(Items.DIRT, 64));
        int energyBefore = (int) main.energy.getAmountAsLong();
        ticks(main, main.operationTicks());
        // The machine pauses while still running, and the stone stays in place with no FE spent.
        check(main.status() == BuilderBlockEntity.OUTPUT_FULL && main.running() && level.getBlockState(front).is(Blocks.STONE)
                && main.energy.getAmountAsLong() == energyBefore,
                "A full external chest pauses before removing the world block or consuming FE");
        int progress = main.progress();
        // The pending_drops tag is captured before the reload so the reloaded copy's saved loot
        // can be compared exactly.
        Tag pending = main.saveWithoutMetadata(level.registryAccess()).get("pending_drops");
        BuilderBlockEntity saved = reload(main);
        // Two full periods on the reloaded copy must change neither progress nor cursor while the
        // output is still blocked.
        ticks(saved, main.operationTicks() * 2);
        check(saved.progress() == progress && saved.cursor() == main.cursor()
                && pending.equals(saved.saveWithoutMetadata(level.registryAccess()).get("pending_drops"))
                && level.getBlockState(front).is(Blocks.STONE),
                "Full-output save/load preserves the exact rolled loot and target");
        // Emptying one slot makes room for the single cobblestone. FE drops by exactly one
        // energyCost, so the earlier paused attempts were never charged.
        externalChest.setItem(0, ItemStack.EMPTY);
        ticks(saved, saved.operationTicks());
        check(level.getBlockState(front).isAir()
                && externalChest.countItem(Items.COBBLESTONE) == 1
                && saved.energy.getAmountAsLong() == energyBefore - saved.energyCost(),
                "Opening external capacity resumes the whole saved drop batch automatically");
        main.setRunning(false);
        externalChest.clearContent();
    }

    /**
     * Checks the three missing-resource pauses in turn (no materials, no inventory, no power),
     * then restores everything and expects the build to continue without another setRunning call.
     */
    private static void noResources(GameTestHelper helper, BuilderBlockEntity main, BlockPos front) {
        ServerLevel level = helper.getLevel();
        ChestBlockEntity externalChest = chest(main);
        externalChest.clearContent();
        main.setMode(BuilderBlockEntity.BUILD);
        main.setRunning(true);
        int energyBefore = (int) main.energy.getAmountAsLong();
        // A single tick already reports NO_MATERIALS, before a full period has passed, and costs
        // no FE.
        main.tick();
        check(main.status() == BuilderBlockEntity.NO_MATERIALS && level.getBlockState(front).isAir()
                && main.energy.getAmountAsLong() == energyBefore,
                "An empty external inventory pauses without spending FE");
        level.removeBlock(main.getBlockPos().east(), false);
        main.tick();
        check(main.status() == BuilderBlockEntity.NO_INVENTORY && main.running(),
                "Missing adjacent inventory is a distinct automatic pause");
        // Placing a new chest creates a new block entity, so the chest reference is fetched again.
        level.setBlock(main.getBlockPos().east(), Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
        externalChest = chest(main);
        externalChest.setItem(0, Items.STONE.getDefaultInstance());
        // Sets energy one below a single operation's cost, floored at zero. When the cost is zero
        // the machine cannot be underpowered, so that check is skipped.
        main.energy.set(Math.max(0, main.energyCost() - 1));
        main.tick();
        if (main.energyCost() > 0)
            check(main.status() == BuilderBlockEntity.NO_POWER && externalChest.countItem(Items.STONE) == 1
                    && level.getBlockState(front).isAir(),
                    "No-power pause leaves the supplied material intact");
        // Only energy is restored here; completing the placement within one period shows that the
        // paused run resumed by itself.
        main.energy.set(cfg("energyCapacity"));
        ticks(main, main.operationTicks());
        check(level.getBlockState(front).is(Blocks.STONE) && externalChest.isEmpty(),
                "Restoring inventory, materials and power resumes without a second Start click");
        main.setRunning(false);
        level.removeBlock(front, false);
    }

    /**
     * Limits inventory scanning to 4 slots per tick and places the only stone in the chest's last
     * slot, so finding it takes several scan windows.
     */
    private static void boundedInventory(GameTestHelper helper, BuilderBlockEntity main, BlockPos front) {
        ModConfigSpec.IntValue setting =
                ModConfig.setting("builder.inventoryScanSlotsPerTick");
        int previous = cfg("inventoryScanSlotsPerTick");
        ChestBlockEntity externalChest = chest(main);
        externalChest.clearContent();
        externalChest.setItem(externalChest.getContainerSize() - 1, Items.STONE.getDefaultInstance());
        try {
            setting.set(4);
            setting.clearCache();
            main.setMode(BuilderBlockEntity.RECLAIM);
            main.setMode(BuilderBlockEntity.BUILD);
            main.setRunning(true);
            // The loop allows nine periods plus 20 ticks and stops once the machine stops running.
            // Every tick's inspection count is checked against the budget of 4.
            for (int i = 0; i < main.operationTicks() * 9 + 20 && main.running(); i++) {
                main.tick();
                check(main.lastInventoryInspections() <= 4,
                        "Each tick obeys the indexed external slot inspection budget");
            }
            // A vanilla single chest has 27 slots, so with 4 slots per tick the last slot is only
            // reached after about seven ticks of scanning.
            check(helper.getLevel().getBlockState(front).is(Blocks.STONE) && externalChest.isEmpty(),
                    "A complete bounded inventory pass eventually discovers and samples a material beyond the first budget window");
        } finally {
            // Restoring the setting and clearing its cache keeps the narrowed budget from
            // affecting later scenarios.
            setting.set(previous);
            setting.clearCache();
            main.setRunning(false);
            helper.getLevel().removeBlock(front, false);
        }
    }

    /**
     * Reclaims a mature wheat crop, which drops wheat and seeds, while allowing one slot
     * inspection and one operation per tick. Both drop kinds must find a place in the chest across
     * several ticks before the batch is committed.
     */
    private static void tinyBudgetBatch(GameTestHelper helper, BuilderBlockEntity main, BlockPos front) {
        ServerLevel level = helper.getLevel();
        ChestBlockEntity externalChest = chest(main);
        externalChest.clearContent();
        ModConfigSpec.IntValue setting =
                ModConfig.setting("builder.inventoryScanSlotsPerTick");
        ModConfigSpec.IntValue operationLimit =
                ModConfig.setting("builder.maximumOperationsPerTick");
        int previousOperationLimit = cfg("maximumOperationsPerTick");
        int previous = cfg("inventoryScanSlotsPerTick");
        int energyBefore = (int) main.energy.getAmountAsLong();
        // Moist farmland below gives the wheat valid support, so it is still in place when the
        // machine reaches it.
        level.setBlock(front.below(), Blocks.FARMLAND.defaultBlockState()
                .setValue(FarmlandBlock.MOISTURE, FarmlandBlock.MAX_MOISTURE), Block.UPDATE_ALL);
        level.setBlock(front, ((CropBlock) Blocks.WHEAT).getStateForAge(CropBlock.MAX_AGE), Block.UPDATE_ALL);
        try {
            setting.set(1);
            setting.clearCache();
            operationLimit.set(1);
            operationLimit.clearCache();
            main.setMode(BuilderBlockEntity.RECLAIM);
            main.setRunning(true);
            // The loop allows one period plus one tick per chest slot plus a margin of 5 ticks,
            // and ends early once the machine completes.
            for (int i = 0; i < main.operationTicks() + externalChest.getContainerSize() + 5 && main.running(); i++) {
                main.tick();
                check(main.lastInventoryInspections() <= 1,
                        "One-slot budgets inspect at most one new external slot per tick");
            }
            // FE drops by exactly one energyCost, so the multi-tick discovery is charged once, for
            // the whole batch.
            check(main.status() == BuilderBlockEntity.COMPLETE && !main.running() && level.getBlockState(front).isAir()
                    && externalChest.countItem(Items.WHEAT) == 1
                    && externalChest.countItem(Items.WHEAT_SEEDS) > 0
                    && main.energy.getAmountAsLong() == energyBefore - main.energyCost(),
                    "A one-slot discovery budget collects distinct wheat and seed destinations across ticks and commits the whole batch once");
        } finally {
            setting.set(previous);
            setting.clearCache();
            operationLimit.set(previousOperationLimit);
            operationLimit.clearCache();
            main.setRunning(false);
            externalChest.clearContent();
            level.removeBlock(front, false);
            level.removeBlock(front.below(), false);
        }
    }

    /**
     * Uses event listeners that cancel placing or breaking at the target to check that a vetoed
     * action undoes its world change, chest extraction and FE charge.
     */
    private static void protection(GameTestHelper helper, BlockPos builderPos) {
        BuilderBlockEntity main = fixture(helper, builderPos);
        ServerLevel level = helper.getLevel();
        BlockPos front = main.target(0);
        ChestBlockEntity externalChest = chest(main);
        externalChest.setItem(0, Items.STONE.getDefaultInstance());
        int energy = (int) main.energy.getAmountAsLong();
        // The listener is typed by its event class, so the event bus delivers only place events to
        // it, and it cancels only those at the target.
        Consumer<BlockEvent.EntityPlaceEvent> veto = placed -> {
            if (placed.getPos().equals(front)) placed.setCanceled(true);
        };
        NeoForge.EVENT_BUS.addListener(veto);
        main.setRunning(true);
        try {
            ticks(main, main.operationTicks());
        } finally {
            // Unregistering in finally keeps the veto from affecting later scenarios even if
            // ticking throws.
            NeoForge.EVENT_BUS.unregister(veto);
        }
        try {
            // The machine stops with PROTECTED, the target stays air, and the stone is back in the
            // chest.
            check(!main.running() && main.status() == BuilderBlockEntity.PROTECTED && level.getBlockState(front).isAir()
                    && externalChest.countItem(Items.STONE) == 1
                    && main.energy.getAmountAsLong() == energy,
                    "Canceled placement restores both the target and transactional external extraction");

            externalChest.clearContent();
            level.setBlock(front, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            main.setMode(BuilderBlockEntity.RECLAIM);
            main.setRunning(true);
            // The same veto pattern is used for breaking, so reclaim is tested against a canceled
            // break of the stone.
            Consumer<BreakBlockEvent> reclaimVeto = event -> {
                if (event.getPos().equals(front)) event.setCanceled(true);
            };
            NeoForge.EVENT_BUS.addListener(reclaimVeto);
            try {
                ticks(main, main.operationTicks());
            } finally {
                NeoForge.EVENT_BUS.unregister(reclaimVeto);
            }
            check(!main.running() && main.status() == BuilderBlockEntity.PROTECTED && level.getBlockState(front).is(Blocks.STONE)
                    && externalChest.isEmpty() && main.energy.getAmountAsLong() == energy,
                    "Canceled reclaim preserves the block, external inventory and FE");
        } finally {
            level.removeBlock(front, false);
            cleanup(main);
        }
    }

    /**
     * Places a block entity, a fluid and an unbreakable block in three reclaim targets, expects
     * all three to be left alone, then checks an offset aimed back at the machine.
     */
    private static void skips(GameTestHelper helper, BlockPos builderPos) {
        BuilderBlockEntity main = fixture(helper, builderPos);
        ServerLevel level = helper.getLevel();
        // A width of 3 gives targets 0, 1 and 2, one for each kind of block that should be
        // skipped.
        main.applySettings(shape(3, 1, 1, 0, 0, 3));
        BlockPos entity = main.target(0);
        BlockPos fluid = main.target(1);
        BlockPos bedrock = main.target(2);
        int energy = (int) main.energy.getAmountAsLong();
        level.setBlock(entity, Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(fluid, Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(bedrock, Blocks.BEDROCK.defaultBlockState(), Block.UPDATE_ALL);
        try {
            main.setMode(BuilderBlockEntity.RECLAIM);
            main.setRunning(true);
            // Since every target is skipped, a single tick is enough to reach COMPLETE without
            // waiting a full period or spending FE.
            main.tick();
            check(main.status() == BuilderBlockEntity.COMPLETE && level.getBlockState(entity).is(Blocks.CHEST)
                    && level.getBlockState(fluid).is(Blocks.WATER)
                    && level.getBlockState(bedrock).is(Blocks.BEDROCK)
                    && main.energy.getAmountAsLong() == energy,
                    "Reclaim skips block entities, liquids and unbreakable blocks without FE");
            // After this offset, the check below expects the builder block itself to remain and
            // the run to complete.
            main.applySettings(shape(1, 1, 1, 0, 0, -1));
            main.setRunning(true);
            main.tick();
            check(level.getBlockState(builderPos).is(ValdaVik.BUILDER.get()) && main.status() == BuilderBlockEntity.COMPLETE,
                    "An offset can never reclaim the builder itself");
            // These items are rejected as build materials: a two-block plant, a door, a block with
            // a block entity and a bucket.
            check(!BuilderBlockEntity.isBuildingMaterial(Items.OAK_DOOR.getDefaultInstance())
                    && !BuilderBlockEntity.isBuildingMaterial(Items.CHEST.getDefaultInstance())
                    && !BuilderBlockEntity.isBuildingMaterial(Items.WATER_BUCKET.getDefaultInstance())
                    && !BuilderBlockEntity.isBuildingMaterial(Items.SUNFLOWER.getDefaultInstance()),
                    "Build sources reject multiblock plants/doors, block entities and buckets");
        } finally {
            level.removeBlock(entity, false);
            level.removeBlock(fluid, false);
            level.removeBlock(bedrock, false);
            cleanup(main);
        }
    }

    /**
     * Private constructor, since the class only holds static test routines.
     */
    private BuilderGameChecks() {
    }
}
