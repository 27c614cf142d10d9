/*
 * Runs in-game checks against real recipe lookups, placed miner block entities, and mill and
 * processor block entities, and throws an AssertionError at the first broken expectation. run
 * covers the crusher recipes and drops, the rejection and delayed migration of the obsidian
 * module, and a wide-area miner, then calls runMachines. runMachines overrides server config
 * values and then calls machineInventory, machineBlocked and machineTiming in that order. Those
 * helpers read the overridden values, so their expected numbers only hold inside that call.
 * Overrides made through setting are restored from their first recorded values in runMachines'
 * finally block, while machineTiming restores its own direct changes.
 */
package dev.valdavik;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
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
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.TagValueInput;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

/** Game checks for material-specific crushers, delayed legacy-module migration and machine upgrades. */
public final class ProcessingUpgradeGameChecks {
    /**
     * Throws AssertionError with the message when the condition is false, so the first failed
     * expectation stops the whole run; no check below collects failures and continues.
     */
    private static void check(boolean ok, String message) {
        if (!ok) throw new AssertionError(message);
    }

    public static void run(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Every miner sits six blocks below the level's top build height, and each mining target
        // uses this same y, so targets lie on the miner's own layer.
        int y = level.getMaxY() - 6;
        // upgrades and materials are index-aligned: index 0 pairs the sand crusher with sand and
        // index 1 pairs the gravel crusher with gravel, and both loops below rely on that pairing.
        Item[] upgrades = {ValdaVik.SAND_CRUSHER.get(), ValdaVik.GRAVEL_CRUSHER.get()};
        Item[] materials = {Items.SAND, Items.GRAVEL};
        for (int i = 0; i < 2; i++) {
            // Builds the shipped 3x3 grid for the upgrade from the recipe layout helper and
            // requires that the server recipe manager finds a crafting recipe for it that
            // assembles into the matching crusher; orElseThrow fails the run when nothing matches.
            var input = CraftingInput.of(3, 3, ProgressionRecipeGameChecks.cells(
                    level, i == 0 ? "sand_crusher_upgrade" : "gravel_crusher_upgrade"));
            check(level.getServer().getRecipeManager()
                    .getRecipeFor(RecipeType.CRAFTING, input, level).orElseThrow().value()
                    .assemble(input).is(upgrades[i]), "Loaded processing recipe produces correct upgrade");
            // Row-major 3x3 grid of the cheaper pattern: iron, material, iron / empty, piston,
            // empty / iron, redstone, iron.
            var cheap = CraftingInput.of(3, 3, List.of(
                    new ItemStack(Items.IRON_INGOT), new ItemStack(materials[i]), new ItemStack(Items.IRON_INGOT),
                    ItemStack.EMPTY, new ItemStack(Items.PISTON), ItemStack.EMPTY, new ItemStack(Items.IRON_INGOT),
                    new ItemStack(Items.REDSTONE), new ItemStack(Items.IRON_INGOT)));
            // Copied into a local because the loop variable i is changed by i++ and so cannot be
            // captured by the lambda below.
            Item expected = upgrades[i];
            // Passes when no recipe matches (orElse(true)) or when a match assembles into
            // something other than the crusher; only a match that yields the crusher fails.
            check(level.getServer().getRecipeManager()
                    .getRecipeFor(RecipeType.CRAFTING, cheap, level)
                    .map(old -> !old.value().assemble(cheap).is(expected)).orElse(true),
                    "Old crusher pattern cannot bypass compressed plates and control circuits");
        }

        // Mode 0 runs the sand crusher and mode 1 the gravel crusher, each on its own miner placed
        // 64 blocks apart in x.
        for (int mode = 0; mode < 2; mode++) {
            BlockPos pos = helper.absolutePos(new BlockPos(3072 + mode * 64, 0, 3072)).atY(y);
            // Flag 3 makes setBlock update neighbours and send the change to clients; the block
            // entity comes from placing the block, so it is read back from the level and cast.
            level.setBlock(pos, ValdaVik.MINER.get().defaultBlockState()
                    .setValue(MinerBlock.FACING, Direction.NORTH), 3);
            MinerBlockEntity miner = (MinerBlockEntity) level.getBlockEntity(pos);
            var area = miner.area();
            // The corner of the working area at minimum x and z must be mined within the first 60
            // ticks, and the stone at x+1 is the block checked in the second phase.
            BlockPos target = new BlockPos(area.minX(), y, area.minZ());
            // Slot 1 holds the crusher and slot 5 Silk Touch, so the drop check covers both
            // together, and the energy buffer starts at 90,000.
            miner.setItem(1, new ItemStack(upgrades[mode]));
            miner.setItem(5, new ItemStack(ValdaVik.SILK_TOUCH.get()));
            miner.energy.set(90_000);
            // Asks about slot 2 with the other crusher while one is already in slot 1, so the rule
            // has to look across slots rather than only at the slot being filled.
            check(!miner.canPlaceItem(2, new ItemStack(upgrades[1 - mode])),
                    "Sand and gravel crushers are mutually exclusive across generic slots");
            BlockPos next = target.offset(1, 0, 0);
            // Flag 2 sends the change to clients without neighbour updates; stone goes beside the
            // target and diamond ore at the target.
            level.setBlock(next, Blocks.STONE.defaultBlockState(), 2);
            level.setBlock(target, Blocks.DIAMOND_ORE.defaultBlockState(), 2);
            // The miner is switched on, ticked by hand 60 times and switched off, so it stays idle
            // between the two phases.
            miner.setRunning(true);
            for (int t = 0; t < 60; t++) miner.tick();
            miner.setRunning(false);
            // Output slot 6 must hold exactly one unit of the crusher's material even though Silk
            // Touch is installed and the target was diamond ore, and the target must now be air.
            check(miner.getItem(6).is(materials[mode])
                            && miner.getItem(6).getCount() == 1
                            && level.getBlockState(target).isAir(),
                    "Crusher replaces even Silk Touch ore loot with one output");
            // With the dirt replacement in slot 4, another 60 ticks must turn the stone at next
            // into dirt and add a second unit to slot 6.
            miner.setItem(4, new ItemStack(ValdaVik.DIRT_REPLACEMENT.get()));
            miner.setRunning(true);
            for (int t = 0; t < 60; t++) miner.tick();
            miner.setRunning(false);
            check(level.getBlockState(next).is(Blocks.DIRT)
                            && miner.getItem(6).getCount() == 2,
                    "Crusher works with free dirt replacement");
        }

        // A negative upgradeFamily result is what the check treats as belonging to no upgrade
        // family.
        check(ValdaVik.upgradeFamily(new ItemStack(ValdaVik.OBSIDIAN.get())) < 0,
                "Legacy obsidian module is no longer a miner upgrade");
        // A single obsidian module in a 1x1 grid must match some crafting recipe that assembles
        // into the processor item; orElseThrow fails when nothing matches.
        var legacyInput = CraftingInput.of(1, 1, List.of(new ItemStack(ValdaVik.OBSIDIAN.get())));
        check(level.getServer().getRecipeManager()
                .getRecipeFor(RecipeType.CRAFTING, legacyInput, level).orElseThrow().value()
                .assemble(legacyInput).is(ValdaVik.PROCESSOR_ITEM.get()),
                "Legacy inventory module crafts into the standalone processor");
        // Row-major grid of the retired module pattern: iron, obsidian, iron / empty, bucket,
        // empty / iron, redstone, iron. It passes when nothing matches or the match yields
        // something other than the module.
        var retiredRecipe = CraftingInput.of(3, 3, List.of(
                new ItemStack(Items.IRON_INGOT), new ItemStack(Items.OBSIDIAN), new ItemStack(Items.IRON_INGOT),
                ItemStack.EMPTY, new ItemStack(Items.BUCKET), ItemStack.EMPTY, new ItemStack(Items.IRON_INGOT),
                new ItemStack(Items.REDSTONE), new ItemStack(Items.IRON_INGOT)));
        check(level.getServer().getRecipeManager()
                .getRecipeFor(RecipeType.CRAFTING, retiredRecipe, level)
                .map(r -> !r.value().assemble(retiredRecipe).is(ValdaVik.OBSIDIAN.get())).orElse(true),
                "Retired obsidian module cannot be crafted");

        // A third miner for the migration sequence, with recovery in slot 0 and tank in slot 1.
        BlockPos pos = helper.absolutePos(new BlockPos(3328, 0, 3328)).atY(y);
        level.setBlock(pos, ValdaVik.MINER.get().defaultBlockState()
                .setValue(MinerBlock.FACING, Direction.NORTH), 3);
        MinerBlockEntity miner = (MinerBlockEntity) level.getBlockEntity(pos);
        miner.setItem(0, new ItemStack(ValdaVik.RECOVERY.get()));
        miner.setItem(1, new ItemStack(ValdaVik.TANK.get()));
        // Slot 5 must refuse the module through normal placement, which is why the module is
        // injected below through saved data instead.
        check(!miner.canPlaceItem(5, new ItemStack(ValdaVik.OBSIDIAN.get())),
                "Retired obsidian module cannot enter any upgrade slot");
        // Both tanks at 2000 mB and energy at 90,000 are the baselines that the migration check
        // compares against after the tick.
        miner.tanks.set(0, FluidResource.of(Fluids.WATER), 2000);
        miner.tanks.set(1, FluidResource.of(Fluids.LAVA), 2000);
        miner.energy.set(90_000);
        // Slots 6 through 41, 36 slots in all, get full stone stacks, so no output slot has room
        // when the module is first seen.
        for (int i = 6; i < 42; i++) {
            miner.setItem(i, new ItemStack(Items.STONE, 64));
        }

        // Saves the miner, then replaces its Items list with one built from slots 0 to 43 in which
        // slot 5 holds the obsidian module; loading that puts the module in place without passing
        // canPlaceItem.
        CompoundTag saved = miner.saveWithoutMetadata(level.registryAccess());
        ListTag inventory = new ListTag();
        // RegistryOps carries registry access into NBT encoding so the item references inside
        // ItemStackWithSlot can be written.
        RegistryOps<Tag> ops = level.registryAccess().createSerializationContext(NbtOps.INSTANCE);
        for (int i = 0; i < 44; i++) {
            ItemStack stack = i == 5
                    ? new ItemStack(ValdaVik.OBSIDIAN.get()) : miner.getItem(i);
            // Empty slots are skipped, so the list holds only occupied slots, each tagged with its
            // own index.
            if (!stack.isEmpty()) inventory.add(ItemStackWithSlot.CODEC
                    .encodeStart(ops, new ItemStackWithSlot(i, stack)).getOrThrow());
        }
        saved.put("Items", inventory);
        // ProblemReporter.DISCARDING drops any problems reported during load instead of failing on
        // them.
        miner.loadWithComponents(TagValueInput.create(
                ProblemReporter.DISCARDING, level.registryAccess(), saved));
        // One tick with the output full: the module must stay in slot 5, upgradeCount(45) must be
        // zero, and both tanks and the FE buffer must keep their baselines.
        miner.tick();
        check(miner.getItem(5).is(ValdaVik.OBSIDIAN.get())
                        && miner.upgradeCount(45) == 0,
                "Full output preserves an installed legacy module but it remains inactive");
        check(miner.tanks.getAmountAsLong(0) == 2000 && miner.tanks.getAmountAsLong(1) == 2000
                        && miner.energy.getAmountAsLong() == 90_000,
                "Legacy migration never consumes fluids or FE");

        // Emptying slot 6 opens exactly one output slot; the next tick must clear slot 5 and leave
        // a single processor item in slot 6.
        miner.setItem(6, ItemStack.EMPTY);
        miner.tick();
        check(miner.getItem(5).isEmpty()
                        && miner.getItem(6).is(ValdaVik.PROCESSOR_ITEM.get())
                        && miner.getItem(6).getCount() == 1,
                "Legacy module automatically becomes one standalone processor when output space opens");

        // A second module is written straight into slot 42 and slot 7 is emptied for it; after one
        // tick slot 42 must be empty and the processors in slots 6 to 41 must total two, the
        // earlier one plus this one.
        miner.setItem(42, new ItemStack(ValdaVik.OBSIDIAN.get()));
        miner.setItem(7, ItemStack.EMPTY);
        miner.tick();
        // Counts over the whole output range, because the check does not fix which free slot
        // receives the new processor.
        int processors = 0;
        for (int i = 6; i < 42; i++) {
            if (miner.getItem(i).is(ValdaVik.PROCESSOR_ITEM.get())) processors += miner.getItem(i).getCount();
        }
        check(miner.getItem(42).isEmpty() && processors == 2,
                "Hidden legacy utility slots also migrate without activating obsidian generation");

        // A fourth miner tests a stacked setup: six area upgrades in slot 0, one speed, one iron
        // efficiency and the sand crusher.
        BlockPos widePos = helper.absolutePos(new BlockPos(4096, 0, 4096)).atY(y);
        level.setBlock(widePos, ValdaVik.MINER.get().defaultBlockState()
                .setValue(MinerBlock.FACING, Direction.NORTH), 3);
        MinerBlockEntity wide = (MinerBlockEntity) level.getBlockEntity(widePos);
        wide.setItem(0, new ItemStack(ValdaVik.AREA.get(), 6));
        wide.setItem(2, new ItemStack(ValdaVik.SPEED.get()));
        wide.setItem(4, new ItemStack(ValdaVik.EFFICIENCY_IRON.get()));
        wide.setItem(5, new ItemStack(ValdaVik.SAND_CRUSHER.get()));
        // configureArea(6, 6) must report success with six area upgrades installed; the area is
        // read only afterwards, so the target corner reflects the configured size.
        check(wide.configureArea(6, 6), "Reported six-area-upgrade configuration");
        var wideArea = wide.area();
        // Stone at the configured area's minimum corner must be mined and turned into sand in slot
        // 6 within 40 hand-driven ticks.
        BlockPos wideTarget = new BlockPos(wideArea.minX(), y, wideArea.minZ());
        level.setBlock(wideTarget, Blocks.STONE.defaultBlockState(), 2);
        wide.energy.set(90_000);
        wide.setRunning(true);
        for (int tick = 0; tick < 40; tick++) wide.tick();
        check(wide.getItem(6).is(Items.SAND)
                        && level.getBlockState(wideTarget).isAir(),
                "Six area, one speed, one iron efficiency and sand crusher mine and convert after startup scanning");
        wide.setRunning(false);
        // Machine checks follow the miner checks; runMachines returns at once when the server
        // config is not loaded, so in that case no machine checks run.
        runMachines(helper);

        // Reached only when every check above passed, since any failure throws first.
        System.out.println("PROCESSING UPGRADE CHECK PASSED: sand/gravel recipes and drops, crusher exclusivity, dirt compatibility, retired obsidian recipe/slot rejection and lossless delayed migration to standalone processors.");
    }

    /**
     * Sums stack counts over slots from start (inclusive) to end (exclusive); empty stacks count
     * as zero, so an empty range gives 0.
     */
    private static int outputs(Container machine, int start, int end) {
        int count = 0;
        for (int i = start; i < end; i++) count += machine.getItem(i).getCount();
        return count;
    }

    /**
     * Builds a mill block entity directly instead of placing a block and binds it to the test
     * level, with two raw iron in slot 0 and 10,000 FE. The offset separates instances along x,
     * and tests advance it by calling tick themselves.
     */
    private static MillBlockEntity mill(GameTestHelper helper, int offset) {
        var machine = new MillBlockEntity(
                helper.absolutePos(new BlockPos(68_000 + offset,
                        0, 68_000)).atY(helper.getLevel().getMaxY() - 40),
                ValdaVik.MILL.get().defaultBlockState());
        machine.setLevel(helper.getLevel());
        machine.setItem(0, new ItemStack(Items.RAW_IRON, 2));
        machine.energy.set(10_000);
        return machine;
    }

    /**
     * Processor counterpart of mill, at base x 68,256, with 10,000 FE, 3000 mB of water in tank 0,
     * 3000 mB of lava in tank 1, and no item input.
     */
    private static ProcessorBlockEntity processor(GameTestHelper helper, int offset) {
        var machine = new ProcessorBlockEntity(
                helper.absolutePos(new BlockPos(68_256 + offset,
                        0, 68_000)).atY(helper.getLevel().getMaxY() - 40),
                ValdaVik.PROCESSOR.get().defaultBlockState());
        machine.setLevel(helper.getLevel());
        machine.energy.set(10_000);
        machine.tanks.set(0, FluidResource.of(Fluids.WATER), 3000);
        machine.tanks.set(1, FluidResource.of(Fluids.LAVA), 3000);
        return machine;
    }

    /**
     * Round-trips a mill through its own saved data into a fresh instance at the same position and
     * state, so later checks see only what serialization kept. Callers must use the returned
     * object from then on.
     */
    private static MillBlockEntity reload(MillBlockEntity source) {
        var restored = new MillBlockEntity(source.getBlockPos(), source.getBlockState());
        restored.setLevel(source.getLevel());
        restored.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING,
                source.getLevel().registryAccess(), source.saveWithoutMetadata(source.getLevel().registryAccess())));
        return restored;
    }

    /**
     * Processor counterpart of the mill reload.
     */
    private static ProcessorBlockEntity reload(ProcessorBlockEntity source) {
        var restored = new ProcessorBlockEntity(source.getBlockPos(), source.getBlockState());
        restored.setLevel(source.getLevel());
        restored.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING,
                source.getLevel().registryAccess(), source.saveWithoutMetadata(source.getLevel().registryAccess())));
        return restored;
    }

    /**
     * Writes a config value and clears its cache so the change takes effect at once. putIfAbsent
     * keeps only the first old value per key, so repeated overrides of the same key still restore
     * the original.
     */
    private static void setting(Map<String, Integer> previous, String key, int value) {
        var setting = ModConfig.setting(key);
        previous.putIfAbsent(key, setting.get());
        setting.set(value);
        setting.clearCache();
    }

    private static void runMachines(GameTestHelper helper) {
        // Returns before any override when the server config spec is not loaded, so in that case
        // none of the machine checks run.
        if (!ModConfig.SERVER_SPEC.isLoaded()) return;
        LinkedHashMap<String, Integer> previous = new LinkedHashMap<>();
        // Both arrays list the five tiers in the same order as the names array below, so index
        // tier selects base, iron, gold, diamond or netherite.
        Item[] speed = {ValdaVik.SPEED.get(), ValdaVik.SPEED_IRON.get(), ValdaVik.SPEED_GOLD.get(),
                ValdaVik.SPEED_DIAMOND.get(), ValdaVik.SPEED_NETHERITE.get()};
        Item[] efficiency = {ValdaVik.EFFICIENCY.get(), ValdaVik.EFFICIENCY_IRON.get(),
                ValdaVik.EFFICIENCY_GOLD.get(), ValdaVik.EFFICIENCY_DIAMOND.get(),
                ValdaVik.EFFICIENCY_NETHERITE.get()};
        try {
            for (String prefix : new String[]{"mill", "processor"}) {
                // Mill and processor get parallel settings: 100 and 60 recipe ticks, 1000 and 500
                // FE per recipe, floors of 100 and 50 FE, and per-item reductions of 50 and 25.
                setting(previous, prefix + ".recipeTicks", prefix.equals("mill") ? 100 : 60);
                setting(previous, prefix + ".energyCost", prefix.equals("mill") ? 1000 : 500);
                setting(previous, prefix + ".speedUpgradeLimit", 8);
                setting(previous, prefix + ".efficiencyUpgradeLimit", 8);
                setting(previous, prefix + ".minimumEnergyCost", prefix.equals("mill") ? 100 : 50);
                setting(previous, prefix + ".efficiencyReduction", prefix.equals("mill") ? 50 : 25);
                String[] names = {"base", "iron", "gold", "diamond", "netherite"};
                // The tier speed bonuses double per tier: base 1, iron 2, gold 4, diamond 8,
                // netherite 16.
                for (int tier = 0; tier < names.length; tier++) {
                    setting(previous, prefix + "." + names[tier] + "SpeedBonus", 1 << tier);
                }
            }
            // Minimum and maximum dust yield are both 3, so the mill's roll is fixed; the
            // processor makes one obsidian per recipe for 1000 mB each of water and lava.
            setting(previous, "mill.minimumDustYield", 3);
            setting(previous, "mill.maximumDustYield", 3);
            setting(previous, "processor.obsidianPerRecipe", 1);
            setting(previous, "processor.waterCost", 1000);
            setting(previous, "processor.lavaCost", 1000);

            for (int tier = 0; tier < speed.length; tier++) {
                // Fresh machines at offset tier*4 for each tier; each gets three speed items split
                // over two slots and two efficiency items.
                var mill = mill(helper, tier * 4);
                var processor = processor(helper, tier * 4);
                mill.setItem(10, new ItemStack(speed[tier], 2));
                mill.setItem(13, new ItemStack(speed[tier]));
                mill.setItem(11, new ItemStack(efficiency[tier], 2));
                processor.setItem(9, new ItemStack(speed[tier], 2));
                processor.setItem(12, new ItemStack(speed[tier]));
                processor.setItem(10, new ItemStack(efficiency[tier], 2));
                // units is the base 1 plus three speed items times the tier bonus. Ticks round the
                // division up. Cost subtracts 100 (mill) or 50 (processor) per bonus step, which
                // matches two items at reductions of 50 and 25, and stops at the floor. For
                // example, tier 0 gives units 4, 25 and 15 ticks, and 900 and 450 FE; tier 4 gives
                // units 49, 3 and 2 ticks, and the floors 100 and 50.
                int units = 1 + 3 * (1 << tier);
                int millTicks = (100 + units - 1) / units;
                int processorTicks = (60 + units - 1) / units;
                int millCost = Math.max(100, 1000 - 100 * (1 << tier));
                int processorCost = Math.max(50, 500 - 50 * (1 << tier));
                check(mill.recipeTicks() == millTicks && processor.recipeTicks() == processorTicks
                                && mill.energyCost() == millCost && processor.energyCost() == processorCost,
                        "Every tier uses its own configured Speed and Efficiency strength");
                // Ticking one short of the recipe length must leave the mill input at 2, all
                // output empty, and every FE and fluid amount untouched, so nothing is used before
                // completion.
                for (int tick = 0; tick < millTicks - 1; tick++) mill.tick();
                for (int tick = 0; tick < processorTicks - 1; tick++) processor.tick();
                check(outputs(mill, 1, MillBlockEntity.OUTPUT_END) == 0
                                && mill.getItem(0).getCount() == 2
                                && mill.energy.getAmountAsLong() == 10_000
                                && processor.water() == 3000 && processor.lava() == 3000
                                && processor.energy.getAmountAsLong() == 10_000
                                && outputs(processor, 0, ProcessorBlockEntity.OUTPUT_END) == 0,
                        "Upgraded partial work consumes no input, fluids or FE");
                // The rolled yield is captured before reload so the check can compare it
                // afterwards; the reloaded copies replace the local variables.
                int yield = mill.pendingYield();
                mill = reload(mill);
                processor = reload(processor);
                // upgradeCount(4) must equal the three speed items and upgradeCount(5) the two
                // efficiency items, and progress must still be one tick short of the recipe
                // length.
                check(mill.upgradeCount(4) == 3
                                && mill.upgradeCount(5) == 2
                                && mill.upgradeTier(4) == tier
                                && mill.pendingYield() == yield && mill.progress() == millTicks - 1
                                && processor.upgradeCount(4) == 3
                                && processor.upgradeCount(5) == 2
                                && processor.upgradeTier(5) == tier
                                && processor.progress() == processorTicks - 1,
                        "Appended upgrade slots and exact partial recipes survive serialization");
                // Menus are built over the live machines with distinct ids; their reported
                // cadence, cost and upgrade state must equal the values computed above.
                FakePlayer player = FakePlayerFactory.getMinecraft(helper.getLevel());
                var millMenu = new MillMenu(170 + tier, player.getInventory(), mill);
                var processorMenu = new ProcessorMenu(180 + tier, player.getInventory(), processor);
                check(millMenu.recipeTicks() == millTicks && millMenu.energyCost() == millCost
                                && millMenu.upgradeCount(4) == 3
                                && millMenu.upgradeTier(4) == tier
                                && processorMenu.recipeTicks() == processorTicks
                                && processorMenu.energyCost() == processorCost
                                && processorMenu.upgradeCount(5) == 2
                                && processorMenu.upgradeTier(5) == tier,
                        "Menus synchronize effective cadence, FE charge and upgrade family state");
                // The final tick completes exactly one recipe. The mill outputs the fixed yield of
                // 3 and drops to one raw iron. The processor outputs one obsidian and uses 1000 mB
                // of each fluid, and each machine pays its computed cost once.
                mill.tick();
                processor.tick();
                check(outputs(mill, 1, MillBlockEntity.OUTPUT_END) == 3
                                && mill.getItem(0).getCount() == 1
                                && mill.energy.getAmountAsLong() == 10_000 - millCost
                                && outputs(processor, 0, ProcessorBlockEntity.OUTPUT_END) == 1
                                && processor.water() == 2000 && processor.lava() == 2000
                                && processor.energy.getAmountAsLong() == 10_000 - processorCost,
                        "Each upgraded recipe commits exactly once at its effective cadence and exact FE charge");
            }
            // These helpers run while the overrides are still active and depend on them;
            // machineBlocked gets the netherite tier and machineTiming the iron speed item.
            machineInventory(helper, speed, efficiency);
            machineBlocked(helper, speed[4], efficiency[4]);
            machineTiming(helper, speed[1]);
            // Zero energy costs go through setting so they are restored as well; fresh machines
            // with nothing installed must report zero rather than being raised to the 100 and 50
            // floors.
            setting(previous, "mill.energyCost", 0);
            setting(previous, "processor.energyCost", 0);
            check(mill(helper, 100).energyCost() == 0
                            && processor(helper, 100).energyCost() == 0,
                    "Configured zero-energy processing remains free despite a positive efficiency floor");
            System.out.println("MACHINE UPGRADE CHECK PASSED: all five tiers, split-stack caps, tier/component exclusivity, manual Shift-click slots, pipe/hopper isolation, bounded automatic output, exact upgraded cadence/FE, atomic blocked batches, saved yields, safe timing rescaling and zero-energy configuration.");
        } finally {
            // Restores every key to the first value recorded for it, even when a check threw, so
            // the overrides do not carry over into later tests.
            previous.forEach((key, value) -> {
                ModConfig.setting(key).set(value);
                ModConfig.setting(key).clearCache();
            });
        }
    }

    /**
     * Checks Shift-click routing, slot rules and automation isolation for upgrades. The fake
     * player's inventory is copied first and restored in finally, because the test empties and
     * refills it.
     */
    private static void machineInventory(GameTestHelper helper, Item[] speed, Item[] efficiency) {
        var mill = mill(helper, 40);
        var processor = processor(helper, 40);
        FakePlayer player = FakePlayerFactory.getMinecraft(helper.getLevel());
        Inventory inventory = player.getInventory();
        ArrayList<ItemStack> saved = new ArrayList<>();
        for (int i = 0; i < inventory.getContainerSize(); i++) saved.add(inventory.getItem(i).copy());
        try {
            inventory.clearContent();
            // Both menus share the player's inventory; the loop runs the same sequence on the mill
            // (index 0) and then on the processor (index 1).
            var millMenu = new MillMenu(190, inventory, mill);
            var processorMenu = new ProcessorMenu(191, inventory, processor);
            for (int machineIndex = 0; machineIndex < 2; machineIndex++) {
                Container machine = machineIndex == 0 ? mill : processor;
                AbstractContainerMenu menu = machineIndex == 0 ? millMenu : processorMenu;
                int start = machineIndex == 0 ? MillBlockEntity.UPGRADE_START : ProcessorBlockEntity.UPGRADE_START;
                int size = machine.getContainerSize();
                // Five base speed items are spread as 3 and 2 over two upgrade slots.
                // Shift-clicking 64 may add only 3 more to reach the cap of 8, so the player keeps
                // 61, the first stack grows to 6 and the second stays at 2.
                machine.setItem(start, new ItemStack(speed[0], 3));
                machine.setItem(start + 2, new ItemStack(speed[0], 2));
                inventory.setItem(0, new ItemStack(speed[0], 64));
                // Menu index size + 27 is the slot the checks treat as player inventory slot 0,
                // which is the slot they read back.
                check(!menu.quickMoveStack(player, size + 27).isEmpty()
                                && inventory.getItem(0).getCount() == 61
                                && machine.getItem(start).getCount() == 6
                                && machine.getItem(start + 2).getCount() == 2,
                        "Shift-click respects a family cap across existing split stacks");

                // An iron speed item cannot join the installed base-tier speed stacks, so the
                // Shift-click returns empty and the item stays in slot 0.
                inventory.setItem(0, new ItemStack(speed[1]));
                check(menu.quickMoveStack(player, size + 27).isEmpty()
                                && inventory.getItem(0).is(speed[1]),
                        "Shift-click leaves an incompatible tier in player inventory");
                machine.setItem(start + 2, ItemStack.EMPTY);
                // A base speed item carrying extra custom data must be refused by both the
                // container and the menu slot. An Area item must be accepted only by the mill's
                // slot, and stone must be refused everywhere.
                ItemStack special = new ItemStack(speed[0]);
                CompoundTag tag = new CompoundTag();
                tag.putBoolean("different_upgrade_component", true);
                special.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
                check(!machine.canPlaceItem(start + 2, special)
                                && !menu.slots.get(start + 2).mayPlace(special)
                                && (machineIndex == 0
                                ? menu.slots.get(start + 2).mayPlace(new ItemStack(ValdaVik.AREA.get()))
                                : !menu.slots.get(start + 2).mayPlace(new ItemStack(ValdaVik.AREA.get())))
                                && !menu.slots.get(start + 2).mayPlace(new ItemStack(Items.STONE)),
                        "Processing slots reject mixed components and unrelated items; Size upgrades are accepted by the mill only");
                // Gold efficiency is counted apart from the installed speed items; 8 of the 64
                // move in under its own cap of 8, leaving 56.
                inventory.setItem(0, new ItemStack(efficiency[2], 64));
                check(!menu.quickMoveStack(player, size + 27).isEmpty()
                                && inventory.getItem(0).getCount() == 56,
                        "Efficiency has its own global cap and routes into any free upgrade slot");

                // With slot 0 cleared, Shift-clicking the first upgrade slot must empty it and
                // leave at least 6 base speed items, the size of that stack, in the player's
                // inventory.
                inventory.setItem(0, ItemStack.EMPTY);
                check(!menu.quickMoveStack(player, start).isEmpty()
                                && machine.getItem(start).isEmpty()
                                && inventory.countItem(speed[0]) >= 6,
                        "Shift-click retrieves installed upgrades without consuming them");
                // Clearing the inventory before the next machine keeps the exact counts of 61 and
                // 56 valid on the second pass.
                inventory.clearContent();
            }

            // Each machine gets two base speed items, so the automation checks below have
            // installed upgrades to hide.
            mill.setItem(10, new ItemStack(speed[0], 2));
            processor.setItem(9, new ItemStack(speed[0], 2));
            ItemResource resource = ItemResource.of(new ItemStack(speed[0]));
            // The mill's pipe views span 46 indices and the processor's output view 9; the loop
            // then requires every mill upgrade index to read as empty with amount 0.
            check(mill.itemInput.size() == 46
                            && mill.itemOutput.size() == 46
                            && processor.itemOutput.size() == 9,
                    "Expanded pipe views retain manual upgrade-slot isolation");
            for (int i = MillBlockEntity.UPGRADE_START; i < MillBlockEntity.UPGRADE_START + MillBlockEntity.UPGRADE_SLOTS; i++) {
                check(mill.itemInput.getResource(i).isEmpty()
                                && mill.itemInput.getAmountAsLong(i) == 0
                                && mill.itemOutput.getResource(i).isEmpty()
                                && mill.itemOutput.getAmountAsLong(i) == 0,
                        "Pipe resource views hide every installed manual upgrade");
            }
            // For every face, hopper slot lists must leave out mill upgrade slots and stay below 9
            // on the processor. Face insertion and removal on the upgrade slots must be refused,
            // and any non-null mill handler must move nothing.
            for (Direction side : Direction.values()) {
                check(Arrays.stream(mill.getSlotsForFace(side))
                                .allMatch(i -> !MillBlockEntity.isUpgradeSlot(i))
                                && Arrays.stream(processor.getSlotsForFace(side))
                                .allMatch(i -> i < 9),
                        "Hopper slot inventories never include upgrades");
                check(!mill.canPlaceItemThroughFace(10, new ItemStack(speed[0]), side)
                                && !mill.canTakeItemThroughFace(10, new ItemStack(speed[0]), side)
                                && !processor.canPlaceItemThroughFace(
                                        9, new ItemStack(speed[0]), side)
                                && !processor.canTakeItemThroughFace(
                                        9, new ItemStack(speed[0]), side),
                        "Hoppers cannot insert or remove installed upgrades on any face");
                ResourceHandler<ItemResource> handler = mill.itemHandler(side);
                // A null handler for a side is skipped. The transaction is closed without commit,
                // which rolls it back in NeoForge's transfer API, and the checks need only the
                // returned amounts to be zero.
                if (handler != null) try (Transaction tx = Transaction.openRoot()) {
                    check(handler.insert(10, resource, 1, tx) == 0
                                    && handler.extract(10, resource, 1, tx) == 0
                                    && handler.extract(resource, 64, tx) == 0,
                            "Every mill pipe view blocks direct and aggregate upgrade access");
                }
            }
            // Applies the same zero-transfer rule to the processor's output view, both for slot 9
            // and for aggregate extraction by resource.
            try (Transaction tx = Transaction.openRoot()) {
                check(processor.itemOutput.insert(9, resource, 1, tx) == 0
                                && processor.itemOutput.extract(9, resource, 1, tx) == 0
                                && processor.itemOutput.extract(resource, 64, tx) == 0,
                        "Processor pipes cannot insert or export installed upgrades");
            }
            // The machines still hold their two speed items, and those stacks are copied into the
            // placed machines.
            autoOutputUpgradeSafety(helper, mill, processor);
        } finally {
            inventory.clearContent();
            for (int i = 0; i < saved.size(); i++) inventory.setItem(i, saved.get(i));
        }
    }

    /**
     * Places a real mill and a real processor, each with a chest to the east, and checks that one
     * tick at a scheduled output moment moves no installed upgrade into the chest.
     */
    private static void autoOutputUpgradeSafety(
            GameTestHelper helper, MillBlockEntity sourceMill,
            ProcessorBlockEntity sourceProcessor) {
        var level = helper.getLevel();
        BlockPos pos = helper.absolutePos(new BlockPos(68_512, 0, 68_000)).atY(level.getMaxY() - 40);
        // The loop below moves the position down until game time plus the packed position is a
        // multiple of the interval, so the tick runs at that alignment. floorMod keeps the
        // remainder non-negative, and each step down changes the packed value by one.
        int interval = ModConfig.millOutputInterval();
        while (Math.floorMod(level.getGameTime() + pos.asLong(), interval) != 0) pos = pos.below();
        level.setBlock(pos, ValdaVik.MILL.get().defaultBlockState(), 3);
        level.setBlock(pos.east(), ValdaVik.CHEST.get().defaultBlockState(), 3);
        var mill = (MillBlockEntity) level.getBlockEntity(pos);
        var receiver = (StorageBlockEntity) level.getBlockEntity(pos.east());
        // Only the copied upgrade stack goes in, so the mill has nothing else to output; the chest
        // must stay empty and upgradeCount(4) must stay at the two speed items.
        mill.setItem(10, sourceMill.getItem(10).copy());
        mill.tick();
        check(receiver.isEmpty() && mill.upgradeCount(4) == 2,
                "Scheduled automatic mill output never exports upgrades when only upgrades are installed");

        // The processor goes eight blocks south of the mill's final position and is aligned to its
        // own output interval in the same way.
        pos = pos.south(8);
        interval = ModConfig.processorOutputInterval();
        while (Math.floorMod(level.getGameTime() + pos.asLong(), interval) != 0) pos = pos.below();
        level.setBlock(pos, ValdaVik.PROCESSOR.get().defaultBlockState(), 3);
        level.setBlock(pos.east(), ValdaVik.CHEST.get().defaultBlockState(), 3);
        var processor = (ProcessorBlockEntity) level.getBlockEntity(pos);
        receiver = (StorageBlockEntity) level.getBlockEntity(pos.east());
        processor.setItem(9, sourceProcessor.getItem(9).copy());
        processor.tick();
        check(receiver.isEmpty() && processor.upgradeCount(4) == 2,
                "Scheduled automatic processor output never exports upgrades when only upgrades are installed");
        // Both placed machines are emptied afterwards.
        mill.clearContent();
        processor.clearContent();
    }

    /**
     * Raises both machines to 8 netherite speed and 8 netherite efficiency. units becomes 1 + 8*16
     * = 129, so ceil(100/129) and ceil(60/129) are both 1 tick. 1000 - 8*50*16 and 500 - 8*25*16
     * fall below zero, so the 100 and 50 floors apply.
     */
    private static void machineBlocked(GameTestHelper helper, Item speed, Item efficiency) {
        var mill = mill(helper, 60);
        var processor = processor(helper, 60);
        mill.setItem(10, new ItemStack(speed, 8));
        mill.setItem(11, new ItemStack(efficiency, 8));
        processor.setItem(9, new ItemStack(speed, 8));
        processor.setItem(10, new ItemStack(efficiency, 8));
        check(mill.recipeTicks() == 1 && processor.recipeTicks() == 1
                        && mill.energyCost() == 100 && processor.energyCost() == 50,
                "Maximum Netherite stacks reach a bounded one-recipe-per-tick cadence and the configured FE floor");

        // Resolves the dust that raw iron mills into, so the output slots can be filled with
        // exactly the stack the mill would produce.
        ItemStack dust = MillRecipes.resolve(Items.RAW_IRON.getDefaultInstance(),
                helper.getLevel()).dust();
        // Every mill output slot from 1 below OUTPUT_END and every processor output slot from 0 is
        // filled to 64. The next tick must therefore report OUTPUT_FULL, consume nothing, and keep
        // the rolled yield of 3 pending.
        for (int i = 1; i < MillBlockEntity.OUTPUT_END; i++) {
            mill.setItem(i, dust.copyWithCount(64));
        }
        for (int i = 0; i < ProcessorBlockEntity.OUTPUT_END; i++) {
            processor.setItem(i, new ItemStack(Items.OBSIDIAN, 64));
        }
        mill.tick();
        processor.tick();
        check(mill.status() == MillBlockEntity.OUTPUT_FULL && mill.getItem(0).getCount() == 2
                        && mill.energy.getAmountAsLong() == 10_000
                        && mill.pendingYield() == 3
                        && processor.status() == ProcessorBlockEntity.OUTPUT_FULL && processor.water() == 3000
                        && processor.lava() == 3000
                        && processor.energy.getAmountAsLong() == 10_000,
                "Empty upgrade slots never count as output capacity and blocked fast recipes consume nothing");

        // After a reload, a gap of 2 in slot 9 is smaller than the pending yield of 3, so the mill
        // must stay blocked with its input and energy intact.
        mill = reload(mill);
        processor = reload(processor);
        mill.setItem(9, dust.copyWithCount(62));
        mill.tick();
        check(mill.status() == MillBlockEntity.OUTPUT_FULL && mill.pendingYield() == 3
                        && mill.getItem(0).getCount() == 2
                        && mill.energy.getAmountAsLong() == 10_000,
                "A reloaded upgraded mill retains its rolled batch when the output gap is too small");

        // Gaps of exactly 3 in the mill's slot 9 and 1 in the processor's slot 8 fit one recipe
        // each. Afterwards both output ranges must total 576, nine full stacks, and each machine
        // must have paid its floor once, leaving 9,900 and 9,950 FE.
        mill.setItem(9, dust.copyWithCount(61));
        processor.setItem(8, new ItemStack(Items.OBSIDIAN, 63));
        mill.tick();
        processor.tick();
        check(outputs(mill, 1, MillBlockEntity.OUTPUT_END) == 576
                        && mill.getItem(0).getCount() == 1
                        && mill.energy.getAmountAsLong() == 9_900
                        && outputs(processor, 0, ProcessorBlockEntity.OUTPUT_END) == 576
                        && processor.water() == 2000 && processor.lava() == 2000
                        && processor.energy.getAmountAsLong() == 9_950
                        && mill.upgradeCount(4) == 8
                        && processor.upgradeCount(5) == 8,
                "Opening exactly enough capacity commits one saved recipe, charges its floor and preserves every installed upgrade");

        // Extracts one item from each output view inside a root transaction that is closed without
        // commit, so both totals must be back at 576 afterwards.
        try (Transaction tx = Transaction.openRoot()) {
            check(mill.itemOutput.extract(ItemResource.of(dust), 1, tx) == 1
                            && processor.itemOutput.extract(ItemResource.of(Items.OBSIDIAN.getDefaultInstance()), 1, tx) == 1,
                    "Upgraded machine output extraction participates in a transaction");
        }
        check(outputs(mill, 1, MillBlockEntity.OUTPUT_END) == 576
                        && outputs(processor, 0, ProcessorBlockEntity.OUTPUT_END) == 576,
                "Aborted output extraction restores both upgraded inventories exactly");

        // Clearing the last output slots removes the capacity limit. Energy one below each floor,
        // 99 and 49, must give NO_POWER with input, pending yield and fluids unchanged.
        mill.setItem(9, ItemStack.EMPTY);
        processor.setItem(8, ItemStack.EMPTY);
        mill.energy.set(99);
        processor.energy.set(49);
        mill.tick();
        processor.tick();
        check(mill.status() == MillBlockEntity.NO_POWER && mill.getItem(0).getCount() == 1
                        && mill.pendingYield() == 3 && mill.energy.getAmountAsLong() == 99
                        && processor.status() == ProcessorBlockEntity.NO_POWER && processor.water() == 2000
                        && processor.lava() == 2000 && processor.energy.getAmountAsLong() == 49,
                "Upgraded recipes require the exact discounted FE charge before committing any resources");

        // Energy set to exactly energyCost allows one recipe: the mill uses its last raw iron,
        // both buffers fall to 0, and the processor's tanks drop to 1000 mB each.
        mill.energy.set(mill.energyCost());
        processor.energy.set(processor.energyCost());
        mill.tick();
        processor.tick();
        check(mill.getItem(0).isEmpty() && mill.energy.getAmountAsLong() == 0
                        && processor.water() == 1000 && processor.lava() == 1000
                        && processor.energy.getAmountAsLong() == 0,
                "Restoring exactly the discounted charge resumes one fast recipe without an extra FE charge");
    }

    /**
     * Checks how partial progress is rescaled when the recipe length changes, starting from the
     * runMachines settings of 100 and 60 ticks with no upgrades installed.
     */
    private static void machineTiming(GameTestHelper helper, Item speed) {
        var mill = mill(helper, 80);
        var processor = processor(helper, 80);
        // 40 of 100 mill ticks and 24 of 60 processor ticks both leave the recipes 40 percent
        // done.
        for (int i = 0; i < 40; i++) mill.tick();
        for (int i = 0; i < 24; i++) processor.tick();
        int yield = mill.pendingYield();
        // One iron speed item gives units 1 + 2 = 3, so the lengths become ceil(100/3) = 34 and
        // 60/3 = 20. Forty percent of those is 13.6, kept as 13, and exactly 8.
        mill.setItem(10, new ItemStack(speed));
        processor.setItem(9, new ItemStack(speed));
        check(mill.recipeTicks() == 34 && mill.progress() == 13
                        && mill.pendingYield() == yield
                        && processor.recipeTicks() == 20 && processor.progress() == 8
                        && mill.energy.getAmountAsLong() == 10_000
                        && processor.water() == 3000,
                "Installing speed rescales completed fraction without resetting a yield or committing resources");

        mill = reload(mill);
        processor = reload(processor);
        check(mill.progress() == 13 && processor.progress() == 8
                        && mill.pendingYield() == yield,
                "Serialization retains rescaled partial work exactly");
        // Removing the speed item restores 100 and 60 ticks: 13/34 of 100 is about 38.2, kept as
        // 38, and 8/20 of 60 is 24.
        mill.removeItem(10, 1);
        processor.removeItem(9, 1);
        check(mill.progress() == 38 && processor.progress() == 24,
                "Removing speed safely rescales partial work to the slower interval");

        // Saves are taken at 38 of 100 and 24 of 60, before the lengths change, for the load check
        // below.
        var millSave = mill.saveWithoutMetadata(helper.getLevel().registryAccess());
        var processorSave = processor.saveWithoutMetadata(helper.getLevel().registryAccess());
        // These two settings are written directly, not through setting, so runMachines does not
        // record them; the finally block below resets them to 100 and 60, the values runMachines
        // configured.
        var millSetting = ModConfig.setting("mill.recipeTicks");
        var processorSetting = ModConfig.setting("processor.recipeTicks");
        millSetting.set(200);
        millSetting.clearCache();
        processorSetting.set(120);
        processorSetting.clearCache();
        try {
            // Doubling the lengths to 200 and 120 rescales 38 to 76 and 24 to 48, and the tick
            // then adds one step, giving 77 and 49 with no recipe completing.
            mill.tick();
            processor.tick();
            check(mill.progress() == 77 && processor.progress() == 49
                            && mill.pendingYield() == yield
                            && mill.energy.getAmountAsLong() == 10_000
                            && processor.water() == 3000,
                    "Live timing changes rescale work before the next productive tick without a premature recipe");

            // Fresh machines loaded from the saves made at the old lengths must show 76 and 48
            // from loading alone, with no tick, and keep the pending yield and all resources.
            var loadedMill = mill(helper, 84);
            var loadedProcessor = processor(helper, 84);
            loadedMill.loadWithComponents(TagValueInput.create(
                    ProblemReporter.DISCARDING, helper.getLevel().registryAccess(), millSave));
            loadedProcessor.loadWithComponents(TagValueInput.create(
                    ProblemReporter.DISCARDING, helper.getLevel().registryAccess(), processorSave));
            check(loadedMill.progress() == 76 && loadedMill.pendingYield() == yield
                            && loadedProcessor.progress() == 48
                            && loadedMill.energy.getAmountAsLong() == 10_000
                            && loadedProcessor.water() == 3000,
                    "Reload under changed server timing preserves completed fraction and all resources");
        } finally {
            millSetting.set(100);
            millSetting.clearCache();
            processorSetting.set(60);
            processorSetting.clearCache();
        }
    }
}
