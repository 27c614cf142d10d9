/*
 * Game-test scenario that checks a harvester machine end to end against a live server level: face
 * access, pipe transfer, planting and harvesting cadence, FE and hoe wear, pauses for full output,
 * no power and protection, save/reload of pending work, area and other upgrades, and the menu. The
 * machine is driven by calling tick() directly, so tick counts and resource totals are exact.
 * Save/reload is done by serializing into a fresh, unplaced block entity that later steps keep
 * ticking. Each sub-scenario builds its own harvester further east in the same level, and every
 * check throws on failure, so the final summary prints only when all checks pass.
 */
package dev.valdavik;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmlandBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

public final class HarvesterGameChecks {
    /**
     * Throws AssertionError with the message when the condition is false, which aborts the whole
     * game test at that point; later checks never run.
     */
    private static void check(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }

    /**
     * Prefixes "harvester." and reads the tuning value from ModConfig, so expectations follow the
     * configuration instead of fixed numbers.
     */
    private static int cfg(String name) { return ModConfig.value("harvester." + name); }

    /**
     * Sums the counts of matching stacks over the half-open slot range from OUTPUT_START to
     * OUTPUT_END; two output slots holding 64 and 3 wheat give 67.
     */
    private static int outputCount(HarvesterBlockEntity machine, net.minecraft.world.item.Item item) {
        int total = 0;
        for (int slot = HarvesterBlockEntity.OUTPUT_START; slot < HarvesterBlockEntity.OUTPUT_END; slot++) {
            if (machine.getItem(slot).is(item)) total += machine.getItem(slot).getCount();
        }
        return total;
    }

    /**
     * Sums from SEED_START up to but excluding OUTPUT_START, so the seed input range is taken to
     * be the slots just before the outputs.
     */
    private static int inputCount(HarvesterBlockEntity machine, net.minecraft.world.item.Item item) {
        int total = 0;
        for (int slot = HarvesterBlockEntity.SEED_START; slot < HarvesterBlockEntity.OUTPUT_START; slot++) {
            if (machine.getItem(slot).is(item)) total += machine.getItem(slot).getCount();
        }
        return total;
    }

    /**
     * Round-trips the machine through saveWithoutMetadata into a new instance with the same
     * position and state; the copy is not placed in the level, and load problems are discarded, so
     * a lost field shows up only as a failed check later.
     */
    private static HarvesterBlockEntity reload(HarvesterBlockEntity source) {
        HarvesterBlockEntity loaded = new HarvesterBlockEntity(source.getBlockPos(), source.getBlockState());
        loaded.setLevel(source.getLevel());
        loaded.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING,
                source.getLevel().registryAccess(), source.saveWithoutMetadata(source.getLevel().registryAccess())));
        return loaded;
    }

    /**
     * Prepares every column of the machine's area at the machine's height: moisture-7 farmland
     * below and air in the crop cell. The machine's own position is skipped so it is not
     * overwritten; flag 3 notifies neighbours and clients.
     */
    private static void soil(HarvesterBlockEntity machine) {
        net.minecraft.world.level.Level level = machine.getLevel();
        dev.valdavik.ChunkArea area = machine.area();
        for (int z = area.minZ(); z <= area.maxZ(); z++) {
            for (int x = area.minX(); x <= area.maxX(); x++) {
                net.minecraft.core.BlockPos pos = new net.minecraft.core.BlockPos(x, machine.getBlockPos().getY(), z);
                if (pos.equals(machine.getBlockPos())) continue;
                level.setBlock(pos.below(), Blocks.FARMLAND.defaultBlockState()
                        .setValue(FarmlandBlock.MOISTURE, 7), 3);
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            }
        }
    }

    /**
     * Puts age-0 wheat on cells 1 to plotSide squared minus 1 (cells 1 to 3 on a 2x2 plot),
     * leaving cell 0 for the scenario, so the other cells hold immature crops rather than empty
     * farmland.
     */
    private static void youngOthers(HarvesterBlockEntity machine) {
        for (int index = 1; index < machine.plotSide() * machine.plotSide(); index++) {
            machine.getLevel().setBlock(machine.cell(index), Blocks.WHEAT.defaultBlockState(), 3);
        }
    }

    /**
     * Calls tick() directly, independent of the level's own ticking, so a count of n means exactly
     * n machine ticks.
     */
    private static void ticks(HarvesterBlockEntity machine, int count) {
        for (int i = 0; i < count; i++) machine.tick();
    }

    public static void run(GameTestHelper test) {
        ServerLevel level = test.getLevel();
        // Converts the test-relative offset to absolute coordinates and sets the height to 40
        // blocks below the level's maximum.
        net.minecraft.core.BlockPos origin = test.absolutePos(new net.minecraft.core.BlockPos(32_768, 0, 32_768))
                .atY(level.getMaxY() - 40);
        // Snaps to one block past the chunk's minimum corner; floorDiv rounds negatives down, so x
        // = -5 gives floorDiv -1, then -16 + 1 = -15.
        net.minecraft.core.BlockPos pos = new net.minecraft.core.BlockPos(
                Math.floorDiv(origin.getX(), 16) * 16 + 1, origin.getY(),
                Math.floorDiv(origin.getZ(), 16) * 16 + 1);
        level.setBlock(pos, ValdaVik.HARVESTER.get().defaultBlockState(), 3);
        HarvesterBlockEntity machine = (HarvesterBlockEntity) level.getBlockEntity(pos);
        // The hoe's damage value is used below as a counter of committed operations.
        machine.setItem(HarvesterBlockEntity.HOE_SLOT, Items.NETHERITE_HOE.getDefaultInstance());

        // maxX - minX == 1 means two inclusive columns, and the floorDiv by 16 compares chunk
        // indices of the plot and the machine.
        check(machine.plotSide() == 2 && machine.area().maxX() - machine.area().minX() == 1
                        && Math.floorDiv(machine.area().minX(), 16) == Math.floorDiv(pos.getX(), 16),
                "Base plot is chunk-centered 2x2 inside the harvester chunk");
        check(HarvesterBlockEntity.initialArea(pos).equals(machine.area()),
                "Held preview and the placed base harvester share exact bounds");
        // Checks all six faces: energy on every face, items only where inputSide or outputSide
        // allows.
        for (Direction side : Direction.values()) {
            check(level.getCapability(Capabilities.Energy.BLOCK, pos, side) != null,
                    "Every harvester face accepts FE");
            check((level.getCapability(Capabilities.Item.BLOCK, pos, side) != null)
                            == (HarvesterBlockEntity.inputSide(side)
                            || HarvesterBlockEntity.outputSide(side)),
                    "Pipe faces follow harvester configuration");
            // Slot 6 takes seeds only through input faces, slot 15 never takes seeds, and slot 6
            // never gives seeds back out.
            check(machine.canPlaceItemThroughFace(6, Items.WHEAT_SEEDS.getDefaultInstance(), side)
                            == HarvesterBlockEntity.inputSide(side),
                    "Hopper seed input follows vertical access");
            check(!machine.canPlaceItemThroughFace(15, Items.WHEAT_SEEDS.getDefaultInstance(), side)
                            && !machine.canTakeItemThroughFace(6, Items.WHEAT_SEEDS.getDefaultInstance(), side),
                    "Automation cannot put seeds in outputs or extract seed inputs");
            check(machine.canTakeItemThroughFace(15, Items.WHEAT.getDefaultInstance(), side)
                            == HarvesterBlockEntity.outputSide(side),
                    "Hopper harvest output follows horizontal access");
        }
        // The pipe transfers run inside a root transaction; the commit keeps the four inserted
        // seeds, which the planting checks below expect to find in slot 6.
        try (net.neoforged.neoforge.transfer.transaction.Transaction tx =
                     net.neoforged.neoforge.transfer.transaction.Transaction.openRoot()) {
            check(machine.itemInput.insert(net.neoforged.neoforge.transfer.item.ItemResource.of(
                            Items.WHEAT_SEEDS.getDefaultInstance()), 4, tx) == 4,
                    "Pipes insert planting seeds");
            check(machine.itemInput.insert(net.neoforged.neoforge.transfer.item.ItemResource.of(
                            Items.STONE.getDefaultInstance()), 1, tx) == 0
                            && machine.itemInput.extract(net.neoforged.neoforge.transfer.item.ItemResource.of(
                            Items.WHEAT_SEEDS.getDefaultInstance()), 1, tx) == 0,
                    "Seed input rejects nonseeds and cannot be drained");
            check(machine.itemOutput.insert(net.neoforged.neoforge.transfer.item.ItemResource.of(
                            Items.WHEAT.getDefaultInstance()), 1, tx) == 0,
                    "Output pipes cannot insert harvest items");
            tx.commit();
        }

        // Energy is set to exactly 20 operations' worth so each deduction can be checked as a
        // multiple of one operation's cost.
        soil(machine);
        int cadence = machine.operationTicks();
        int fuel = machine.energyCost();
        machine.energy.set(20 * fuel);
        machine.setRunning(true);
        // One tick short of the cadence: cell 0 must still be air with four seeds and full energy,
        // so nothing is spent early.
        ticks(machine, cadence - 1);
        check(level.getBlockState(machine.cell(0)).isAir()
                        && machine.getItem(6).getCount() == 4
                        && machine.energy.getAmountAsLong() == 20 * fuel,
                "Planting waits exact cadence without early seed or FE use");

        // Reloading at progress cadence - 1 and finishing on the copy shows that stored progress,
        // not a restart, completes the operation.
        HarvesterBlockEntity loaded = reload(machine);
        check(loaded.running() && loaded.progress() == cadence - 1 && loaded.cursor() == machine.cursor()
                        && loaded.getItem(6).getCount() == 4,
                "Save/load preserves enabled state, cursor, work and seeds");
        loaded.tick();
        // After the one remaining tick: age-0 wheat, seeds 4 to 3, energy 20 to 19 operations, hoe
        // damage 0 to 1.
        check(level.getBlockState(loaded.cell(0)).is(Blocks.WHEAT)
                        && ((CropBlock) Blocks.WHEAT).getAge(level.getBlockState(loaded.cell(0))) == 0
                        && loaded.getItem(6).getCount() == 3
                        && loaded.energy.getAmountAsLong() == 19 * fuel,
                "Planting consumes exactly one supplied seed and one operation's FE");
        check(loaded.getItem(HarvesterBlockEntity.HOE_SLOT).getDamageValue() == 1,
                "One committed planting charges one durability after save/load");

        // Stopped while the plot is rearranged so no tick runs against a half-built layout; cell 0
        // then gets age-7 carrots.
        loaded.setRunning(false);
        youngOthers(loaded);
        net.minecraft.core.BlockPos crop = loaded.cell(0);
        level.setBlock(crop, ((CropBlock) Blocks.CARROTS).getStateForAge(7), 3);
        loaded.setRunning(true);
        ticks(loaded, cadence);
        // Carrots are both harvest and seed, so after replanting any surplus must land in seed
        // input and none in outputs.
        check(level.getBlockState(crop).is(Blocks.CARROTS)
                        && ((CropBlock) Blocks.CARROTS).getAge(level.getBlockState(crop)) == 0
                        && inputCount(loaded, Items.CARROT) >= 1
                        && outputCount(loaded, Items.CARROT) == 0,
                "Mature carrots replant once and return surplus planting carrots to seed input");
        check(loaded.getItem(HarvesterBlockEntity.HOE_SLOT).getDamageValue() == 2,
                "Harvest plus replant is one operation and charges one durability");

        // Baselines taken before two full cadences over a plot with only immature crops; nothing
        // may change.
        int durabilityBeforeSkips = loaded.getItem(HarvesterBlockEntity.HOE_SLOT).getDamageValue();
        int energyBeforeSkips = (int) loaded.energy.getAmountAsLong();
        int seedInputBeforeSkips = inputCount(loaded, Items.CARROT);
        ticks(loaded, cadence * 2);
        check(loaded.energy.getAmountAsLong() == energyBeforeSkips
                        && inputCount(loaded, Items.CARROT) == seedInputBeforeSkips,
                "Immature crops are untouched and cost no FE");
        check(loaded.getItem(HarvesterBlockEntity.HOE_SLOT).getDamageValue() == durabilityBeforeSkips,
                "Immature crop skips never wear the hoe");

        // Fills every output slot with 64 cobblestone so no harvest fits, then places mature wheat
        // at cell 0.
        for (int slot = HarvesterBlockEntity.OUTPUT_START; slot < HarvesterBlockEntity.OUTPUT_END; slot++) {
            loaded.setItem(slot, new ItemStack(Items.COBBLESTONE, 64));
        }
        level.setBlock(crop, ((CropBlock) Blocks.WHEAT).getStateForAge(7), 3);
        ticks(loaded, cadence);
        int blockedCursor = loaded.cursor();
        // The pending drops are saved now; after a reload and two more cadences the saved tag must
        // be equal, showing the drops were kept, not rolled again.
        net.minecraft.nbt.Tag pending = loaded.saveWithoutMetadata(level.registryAccess())
                .get("pending_drops");
        check(loaded.status() == HarvesterBlockEntity.OUTPUT_FULL
                        && ((CropBlock) Blocks.WHEAT).isMaxAge(level.getBlockState(crop))
                        && loaded.energy.getAmountAsLong() == energyBeforeSkips,
                "A full buffer preserves crop, cursor and FE");
        loaded = reload(loaded);
        ticks(loaded, cadence * 2);
        check(loaded.cursor() == blockedCursor
                        && loaded.saveWithoutMetadata(level.registryAccess()).get("pending_drops")
                        .equals(pending),
                "Blocked save/reload cannot reroll harvest drops or move the cursor");
        check(loaded.getItem(HarvesterBlockEntity.HOE_SLOT).getDamageValue() == durabilityBeforeSkips,
                "Full-output waits and reload do not wear the hoe");
        // Freeing slot 15 lets the next cadence finish; energy drops by exactly one operation from
        // the baseline because the blocked attempts cost nothing.
        loaded.setItem(15, ItemStack.EMPTY);
        ticks(loaded, cadence);
        check(((CropBlock) Blocks.WHEAT).getAge(level.getBlockState(crop)) == 0
                        && outputCount(loaded, Items.WHEAT) > 0
                        && loaded.energy.getAmountAsLong() == energyBeforeSkips - fuel,
                "Opening output space automatically resumes harvest and replant");

        level.setBlock(crop, ((CropBlock) Blocks.CARROTS).getStateForAge(7), 3);
        // One unit short of an operation; Math.max keeps the value at 0 if the cost is 0. With a
        // cost of 50 the buffer holds 49. cadence + 1 ticks ensure at least one attempt.
        loaded.energy.set(Math.max(0, fuel - 1));
        int carrotInputBefore = inputCount(loaded, Items.CARROT);
        ticks(loaded, cadence + 1);
        check(loaded.status() == HarvesterBlockEntity.NO_POWER
                        && ((CropBlock) Blocks.CARROTS).isMaxAge(level.getBlockState(crop))
                        && inputCount(loaded, Items.CARROT) == carrotInputBefore,
                "No-power pause leaves mature crop and seed input unchanged");
        // Exactly one operation's energy, so a completed harvest must leave the buffer at 0.
        loaded.energy.set(fuel);
        ticks(loaded, cadence);
        check(((CropBlock) Blocks.CARROTS).getAge(level.getBlockState(crop)) == 0
                        && loaded.energy.getAmountAsLong() == 0L,
                "Restoring FE resumes the same crop automatically");

        loaded.setRunning(false);
        loaded.clearContent();
        // Slot 0 holds area upgrades in these checks; one base upgrade must give a 4x4 plot that
        // stays inside the machine's chunk.
        loaded.setItem(0, ValdaVik.AREA.get().getDefaultInstance());
        check(loaded.plotSide() == 4 && Math.floorDiv(loaded.area().minX(), 16)
                        == Math.floorDiv(pos.getX(), 16)
                        && Math.floorDiv(loaded.area().maxX(), 16) == Math.floorDiv(pos.getX(), 16),
                "One base Area Upgrade grows the centered plot to4x4 in the same chunk");
        // A 64-stack set into slot 0 must be trimmed to areaUpgradeLimit, and the plot side must
        // stop at maxBasePlotSide.
        loaded.setItem(0, new ItemStack(ValdaVik.AREA.get(), 64));
        check(loaded.getItem(0).getCount() == cfg("areaUpgradeLimit")
                        && loaded.plotSide() == cfg("maxBasePlotSide"),
                "Area stack cap is global and base plots stop at configured chunk size");
        loaded.setItem(0, ValdaVik.AREA_IRON.get().getDefaultInstance());
        // A side of 32 with minX a multiple of 16 is two whole chunks per axis, aligned to chunk
        // borders.
        check(loaded.plotSide() == 32 && Math.floorMod(loaded.area().minX(), 16) == 0,
                "One iron Area Upgrade expands to a chunk-aligned2x2-chunk plot");

        loaded.setItem(1, ValdaVik.SPEED.get().getDefaultInstance());
        loaded.setItem(2, ValdaVik.EFFICIENCY.get().getDefaultInstance());
        // Expected cost is max(minimumEnergyCost, energyCost - efficiencyReduction); for example
        // 100, 30 and 20 give 70.
        check(loaded.speedUnits() == 1 + cfg("baseSpeedBonus")
                        && loaded.energyCost() == Math.max(cfg("minimumEnergyCost"),
                        cfg("energyCost") - cfg("efficiencyReduction")),
                "Speed and efficiency upgrades use their own harvester tuning");
        // With an iron area upgrade in slot 0, slot 3 accepts zero gold area upgrades, so tiers
        // cannot mix.
        check(loaded.upgradeSlotLimit(3, ValdaVik.AREA_GOLD.get().getDefaultInstance()) == 0
                        && !HarvesterBlockEntity.acceptsUpgrade(ValdaVik.RECOVERY.get().getDefaultInstance()),
                "Harvester rejects mixed area tiers and unrelated miner modules");
        // Clearing slot 0 returns to the 2x2 base plot, and cursor and progress must reset to 0.
        loaded.setItem(0, ItemStack.EMPTY);
        check(loaded.plotSide() == 2 && loaded.cursor() == 0 && loaded.progress() == 0,
                "Removing the last area upgrade restores base bounds and resets stale work");

        // A fake player's inventory backs the menu; 70 slots are expected in total.
        FakePlayer player = FakePlayerFactory.getMinecraft(level);
        HarvesterMenu menu = new HarvesterMenu(731, player.getInventory(), loaded);
        check(menu.slots.size() == 70 && menu.machinePos().equals(loaded.getBlockPos())
                        && menu.minX() == loaded.area().minX() && menu.minZ() == loaded.area().minZ()
                        && menu.plotSide() == 2,
                "Menu synchronizes70slots and exact preview bounds");
        check(!menu.slots.get(15).mayPlace(Items.WHEAT.getDefaultInstance())
                        && menu.slots.get(6).mayPlace(Items.WHEAT_SEEDS.getDefaultInstance()),
                "GUI distinguishes seed input and output slots");
        // While running, the menu's area slot must refuse an upgrade, so the plot cannot change
        // under active work.
        loaded.setRunning(true);
        check(!menu.slots.get(0).mayPlace(ValdaVik.AREA.get().getDefaultInstance()),
                "Running harvesters cannot change the crop footprint through the GUI");
        loaded.setRunning(false);
        // Each sub-scenario is 64 blocks further east, with its own harvester in the same level.
        seedIndependentHarvest(test, pos.east(64));
        protection(test, pos.east(128));
        netherWart(test, pos.east(192));
        HarvesterHoeGameChecks.run(test, pos.east(256));
        HarvesterSeedGameChecks.run(test, pos.east(320));
        HarvesterTillingGameChecks.run(test, pos.east(640));
        // Empties the harvester placed in the level; the reloaded copies ticked above are
        // separate, unplaced instances.
        machine.clearContent();
        // Reached only when every check passed, since a failing check throws first.
        System.out.println("HARVESTER CHECK PASSED: same-chunk2x2/4x4 and tiered area bounds,"
                + " actual mature crop loot/replanting, supplied-seed planting, precise FE/cadence,"
                + " pending-loot save/resume, full/no-power automatic pause, seedless harvest and legacy"
                + " pending migration, later planting, protection rollback, nether wart, generic upgrades,"
                + "70-slot menu and automation faces.");
    }

    /**
     * Builds an unplaced harvester with a hoe, a soiled plot, young wheat on every cell except 0,
     * energy at energyCapacity, and running; callers set cell 0 themselves.
     */
    private static HarvesterBlockEntity fixture(GameTestHelper test, net.minecraft.core.BlockPos pos) {
        HarvesterBlockEntity machine = new HarvesterBlockEntity(pos, ValdaVik.HARVESTER.get().defaultBlockState());
        machine.setLevel(test.getLevel());
        machine.setItem(HarvesterBlockEntity.HOE_SLOT, Items.NETHERITE_HOE.getDefaultInstance());
        soil(machine); youngOthers(machine); machine.energy.set(cfg("energyCapacity")); machine.setRunning(true);
        return machine;
    }

    /**
     * Builds pending work by hand in the save data: a mature wheat harvest with pending_seed_slot
     * -2, plan version 0 and one rolled wheat drop, which the check messages call legacy
     * missing-seed work.
     */
    private static void seedIndependentHarvest(GameTestHelper test, net.minecraft.core.BlockPos pos) {
        ServerLevel level = test.getLevel();
        HarvesterBlockEntity source = fixture(test, pos);
        BlockState grown = ((CropBlock) Blocks.WHEAT).getStateForAge(7);
        level.setBlock(source.cell(0), grown, 3);
        // Starts from a real save of the fixture so every other field is valid, then overwrites
        // only the pending keys.
        CompoundTag data = source.saveWithoutMetadata(level.registryAccess());
        RegistryOps<net.minecraft.nbt.Tag> ops = level.registryAccess().createSerializationContext(NbtOps.INSTANCE);
        data.putInt("pending_cursor", 0);
        data.putInt("pending_seed_slot", -2);
        data.putInt("pending_seed_plan_version", 0);
        data.putInt("progress", 0);
        // States and stacks are encoded with registry-aware ops; getOrThrow fails the test at once
        // if encoding fails.
        data.put("pending_state", BlockState.CODEC.encodeStart(ops, grown).getOrThrow());
        data.put("pending_next", BlockState.CODEC.encodeStart(ops, Blocks.WHEAT.defaultBlockState()).getOrThrow());
        data.put("pending_seed", ItemStack.CODEC.encodeStart(ops,
                Items.WHEAT_SEEDS.getDefaultInstance()).getOrThrow());
        data.put("pending_drops", ItemStack.CODEC.listOf().encodeStart(ops,
                List.of(Items.WHEAT.getDefaultInstance())).getOrThrow());
        HarvesterBlockEntity loaded = new HarvesterBlockEntity(pos, source.getBlockState());
        loaded.setLevel(level);
        loaded.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING,
                level.registryAccess(), data));
        // The hand-written drop list is the reference; after loading and one more reload, the
        // saved pending_drops must be equal to it.
        net.minecraft.nbt.Tag restoredDrops = data.get("pending_drops");
        loaded = reload(loaded);
        int energyAfterRestore = (int) loaded.energy.getAmountAsLong();
        check(restoredDrops.equals(loaded.saveWithoutMetadata(level.registryAccess()).get("pending_drops")),
                "Legacy missing-seed pending work reloads with its exact rolled harvest");
        // One operation must commit exactly the one stored wheat and leave cell 0 as air, since no
        // seeds were supplied, without reporting NO_SEEDS.
        ticks(loaded, loaded.operationTicks());
        check(loaded.status() != HarvesterBlockEntity.NO_SEEDS && outputCount(loaded, Items.WHEAT) == 1
                        && inputCount(loaded, Items.WHEAT_SEEDS) == 0
                        && level.getBlockState(loaded.cell(0)).isAir(),
                "Legacy missing-seed pending work commits its exact harvest into air without supplied seeds");
        check(loaded.energy.getAmountAsLong() == energyAfterRestore - loaded.energyCost()
                        && loaded.getItem(HarvesterBlockEntity.HOE_SLOT).getDamageValue() == 1,
                "A harvest without replanting charges exactly one FE operation and one hoe use");
        // Two more cadences with no seeds must change nothing: no second drop, no energy, no hoe
        // wear.
        ticks(loaded, loaded.operationTicks() * 2);
        check(level.getBlockState(loaded.cell(0)).isAir()
                        && outputCount(loaded, Items.WHEAT) == 1
                        && loaded.energy.getAmountAsLong() == energyAfterRestore - loaded.energyCost()
                        && loaded.getItem(HarvesterBlockEntity.HOE_SLOT).getDamageValue() == 1,
                "Empty farmland without seeds stays idle without duplicate loot or resource use");
        // A single seed in slot 6 lets the empty cell be planted as its own operation, costing a
        // second unit of energy and hoe use.
        loaded.setItem(6, Items.WHEAT_SEEDS.getDefaultInstance());
        ticks(loaded, loaded.operationTicks());
        check(outputCount(loaded, Items.WHEAT) == 1 && loaded.getItem(6).isEmpty()
                        && level.getBlockState(loaded.cell(0)).is(Blocks.WHEAT)
                        && ((CropBlock) Blocks.WHEAT).getAge(level.getBlockState(loaded.cell(0))) == 0,
                "Supplying seeds later plants the empty harvested cell without repeating its loot");
        check(loaded.energy.getAmountAsLong() == energyAfterRestore - 2 * loaded.energyCost()
                        && loaded.getItem(HarvesterBlockEntity.HOE_SLOT).getDamageValue() == 2,
                "Later planting is a separate operation with one supplied seed, FE charge and hoe use");
    }

    /**
     * Checks rollback when world events veto the machine's break or replant at cell 0.
     */
    private static void protection(GameTestHelper test, net.minecraft.core.BlockPos pos) {
        HarvesterBlockEntity machine = fixture(test, pos);
        net.minecraft.core.BlockPos target = machine.cell(0);
        int hoeDamage = machine.getItem(HarvesterBlockEntity.HOE_SLOT).getDamageValue();
        test.getLevel().setBlock(target, ((CropBlock) Blocks.CARROTS).getStateForAge(7), 3);
        // Cancels only breaks at the target cell, so other positions are unaffected.
        Consumer<BreakBlockEvent> breakVeto = event -> {
            if (event.getPos().equals(target)) event.setCanceled(true);
        };
        NeoForge.EVENT_BUS.addListener(breakVeto);
        int energy = (int) machine.energy.getAmountAsLong();
        // The listener is removed in finally so a throwing tick cannot leave the veto on the
        // shared event bus for later scenarios.
        try { ticks(machine, machine.operationTicks()); }
        finally { NeoForge.EVENT_BUS.unregister(breakVeto); }
        // A refused break must stop the machine with PROTECTED and leave the mature carrots,
        // inventories and energy as they were.
        check(!machine.running() && machine.status() == HarvesterBlockEntity.PROTECTED
                        && ((CropBlock) Blocks.CARROTS).isMaxAge(test.getLevel().getBlockState(target))
                        && outputCount(machine, Items.CARROT) == 0
                        && inputCount(machine, Items.CARROT) == 0
                        && machine.energy.getAmountAsLong() == energy,
                "Canceled break permission preserves crop, seed input, loot and FE");

        // The break is now allowed and only the replant is vetoed; everything must still roll
        // back, so the harvested carrots must not appear either.
        Consumer<BlockEvent.EntityPlaceEvent> placeVeto = event -> {
            if (event.getPos().equals(target)) event.setCanceled(true);
        };
        NeoForge.EVENT_BUS.addListener(placeVeto);
        // The previous veto stopped the machine, so it is restarted before the second attempt.
        machine.setRunning(true);
        try { ticks(machine, machine.operationTicks()); }
        finally { NeoForge.EVENT_BUS.unregister(placeVeto); }
        check(!machine.running() && machine.status() == HarvesterBlockEntity.PROTECTED
                        && ((CropBlock) Blocks.CARROTS).isMaxAge(test.getLevel().getBlockState(target))
                        && outputCount(machine, Items.CARROT) == 0
                        && inputCount(machine, Items.CARROT) == 0
                        && machine.energy.getAmountAsLong() == energy,
                "Canceled replant permission rolls back crop, seed input and all output transfers");
        // Neither refused operation may wear the hoe.
        check(machine.getItem(HarvesterBlockEntity.HOE_SLOT).getDamageValue() == hoeDamage,
                "Canceled break and replant operations never consume hoe durability");
    }

    /**
     * Soul sand replaces the farmland under cell 0, and the wart is set to age 3, the age this
     * check treats as mature; replanting must reset it to 0 and return surplus wart to seed input.
     */
    private static void netherWart(GameTestHelper test, net.minecraft.core.BlockPos pos) {
        HarvesterBlockEntity machine = fixture(test, pos);
        net.minecraft.core.BlockPos crop = machine.cell(0);
        test.getLevel().setBlock(crop.below(), Blocks.SOUL_SAND.defaultBlockState(), 3);
        test.getLevel().setBlock(crop, Blocks.NETHER_WART.defaultBlockState()
                .setValue(NetherWartBlock.AGE, 3), 3);
        ticks(machine, machine.operationTicks());
        check(test.getLevel().getBlockState(crop).is(Blocks.NETHER_WART)
                        && test.getLevel().getBlockState(crop).getValue(NetherWartBlock.AGE) == 0
                        && inputCount(machine, Items.NETHER_WART) >= 1
                        && outputCount(machine, Items.NETHER_WART) == 0,
                "Mature nether wart replants on soul sand and returns surplus wart to seed input");
    }

}
