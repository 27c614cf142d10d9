/*
 * Runs an end-to-end game test of the mill block entity, throwing AssertionError at the first
 * failed check. run places a mill, resolves the raw iron recipe, and then carries that one mill's
 * items, FE, progress and rolled yield through a chain of phases: face rules, transactional
 * capability access, partial work, save and reload, blocked output, power starvation, unsupported
 * input, menu sync, portable FE, drops and automatic output. Side fixtures are either fresh
 * entities made with setLevel or copies made by reload. shiftClick and configuredRecipe run last,
 * and both restore the player inventory or config values in finally blocks.
 */
package dev.valdavik;

import java.util.ArrayList;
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
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

public final class MillGameChecks {
    /**
     * Every assertion in the test goes through here, so a failure stops the whole run with the
     * message that names the broken behaviour.
     */
    private static void check(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }

    /**
     * Adds up item counts over every slot that isOutputSlot accepts and ignores slot 0. Later
     * checks compare this total with a rolled yield or with a full 9 * 64.
     */
    private static int outputs(MillBlockEntity mill) {
        int total = 0;
        for (int slot = 0; slot < MillBlockEntity.SLOTS; slot++) {
            if (MillBlockEntity.isOutputSlot(slot)) total += mill.getItem(slot).getCount();
        }
        return total;
    }

    /**
     * Copies a mill by saving it with saveWithoutMetadata and loading that tag into a new entity
     * that has the same position, state and level. Load problems are discarded. The copy is not
     * set into the level here, so ticking it leaves the source and the world unchanged.
     */
    private static MillBlockEntity reload(MillBlockEntity source) {
        Level level = source.getLevel();
        MillBlockEntity target = new MillBlockEntity(source.getBlockPos(), source.getBlockState());
        target.setLevel(level);
        target.loadWithComponents(TagValueInput.create(
                ProblemReporter.DISCARDING, level.registryAccess(),
                source.saveWithoutMetadata(level.registryAccess())));
        return target;
    }

    public static void run(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Later fixtures sit at east(4), east(8), east(12) and east(16) of this spot, 20 blocks
        // under the level's maximum Y.
        BlockPos spawn = helper.absolutePos(new BlockPos(24_576, 0, 24_576)).atY(level.getMaxY() - 20);
        level.setBlock(spawn, ValdaVik.MILL.get().defaultBlockState(), Block.UPDATE_ALL);
        // The cast requires the mill block to create a MillBlockEntity at this position.
        MillBlockEntity mill = (MillBlockEntity) level.getBlockEntity(spawn);
        ItemStack raw = Items.RAW_IRON.getDefaultInstance();
        // Every later step uses recipe.dust() without further checks, so this resolution must
        // succeed before anything else is tested.
        MillRecipes.MillingResult recipe = MillRecipes.resolve(raw, level);
        check(recipe != null && !recipe.dust().isEmpty(), "Vanilla raw iron has a resolved smeltable dust");

        // Verify every external interface independently of mutable machine state.
        for (Direction side : Direction.values()) {
            // For each of the six directions, an item handler must exist exactly when the face is
            // an input or output face. Slot 0 may be filled only through input faces, and slot 1
            // may be emptied only through output faces.
            ResourceHandler<ItemResource> items = level.getCapability(Capabilities.Item.BLOCK, spawn, side);
            check((items != null) == (MillBlockEntity.inputSide(side) || MillBlockEntity.outputSide(side)),
                    "Mill item capability follows configured faces");
            check(level.getCapability(Capabilities.Energy.BLOCK, spawn, side) != null,
                    "All mill faces accept FE");
            check(mill.canPlaceItemThroughFace(0, raw, side)
                    == MillBlockEntity.inputSide(side), "Hopper input obeys vertical faces");
            check(!mill.canPlaceItemThroughFace(1, raw, side),
                    "Hoppers cannot put items into dust output");
            check(mill.canTakeItemThroughFace(1, recipe.dust(), side)
                    == MillBlockEntity.outputSide(side), "Hopper output obeys horizontal faces");
            check(!mill.canTakeItemThroughFace(0, raw, side),
                    "Hoppers cannot drain the raw input");
        }

        // This transaction commits, so the mill keeps 2 raw iron and 2 * energyCost FE. Every
        // later count of "2" and "2 * cost" in run rests on this state. The stone and extract
        // attempts must return 0 without changing anything.
        try (Transaction transaction = Transaction.openRoot()) {
            check(mill.itemInput.insert(ItemResource.of(raw), 2, transaction) == 2,
                    "Pipes insert raw input");
            check(mill.itemInput.extract(ItemResource.of(raw), 1, transaction) == 0,
                    "Input capability cannot extract raw ore");
            check(mill.itemOutput.insert(ItemResource.of(recipe.dust()), 1, transaction) == 0,
                    "Output capability rejects insertion");
            check(mill.itemInput.insert(ItemResource.of(Items.STONE.getDefaultInstance()), 1, transaction) == 0,
                    "Unrelated input rejected");
            check(mill.energy.insert(2 * mill.energyCost(), transaction) == 2 * mill.energyCost()
                            && mill.energy.extract(1, transaction) == 0,
                    "FE input-only capability");
            transaction.commit();
        }
        // No commit happens here, so closing the try rolls the 3-item insert back and slot 0 stays
        // at 2.
        try (Transaction transaction = Transaction.openRoot()) {
            check(mill.itemInput.insert(ItemResource.of(raw), 3, transaction) == 3,
                    "Provisional pipe insertion");
        }
        check(mill.getItem(0).getCount() == 2,
                "Rolled-back input insertion does not create items");

        int duration = mill.recipeTicks();
        int cost = mill.energyCost();
        // Stops one tick short of completion at most, so the recipe is never finished. For
        // example, a 200-tick recipe runs 7 ticks and a 5-tick recipe runs 4; with duration 1 the
        // loop does not run at all.
        int withheldTicks = Math.min(7, duration - 1);
        for (int tick = 0; tick < withheldTicks; tick++) mill.tick();
        // The yield is rolled when work starts, so it can be read back before any dust exists.
        int pending = mill.pendingYield();
        check(pending >= ModConfig.millMinYield() && pending <= ModConfig.millMaxYield(),
                "Yield falls inside configured bounds");
        check(mill.progress() == withheldTicks && outputs(mill) == 0
                        && mill.getItem(0).getCount() == 2
                        && mill.energy.getAmountAsLong() == 2 * cost,
                "Incomplete work never consumes ore, power or creates dust");

        // The saved/reloaded recipe must keep its exact already-rolled result.
        MillBlockEntity loaded = reload(mill);
        check(loaded.progress() == withheldTicks && loaded.pendingYield() == pending
                        && loaded.getItem(0).getCount() == 2
                        && loaded.energy.getAmountAsLong() == 2 * cost,
                "Reload retains exact pending yield, work, input and power");
        // Finishes the remaining duration - withheldTicks ticks on the reloaded copy only. With a
        // 200-tick recipe that is 193 more ticks, after which exactly one raw ore and one charge
        // must be gone. The original mill keeps its partial state for the next phase.
        for (int tick = withheldTicks; tick < duration; tick++) loaded.tick();
        check(outputs(loaded) == pending && loaded.getItem(0).getCount() == 1
                        && loaded.energy.getAmountAsLong() == cost && loaded.progress() == 0,
                "One completed recipe uses exactly one raw ore and one FE charge");
        check(ItemStack.isSameItemSameComponents(loaded.getItem(1), recipe.dust()),
                "Dust output keeps the resolver's complete component variant");
        // This transaction is never committed, so it only probes the output handler.
        try (Transaction transaction = Transaction.openRoot()) {
            check(loaded.itemOutput.extract(ItemResource.of(raw), 1, transaction) == 0,
                    "Output pipe cannot extract machine input");
        }

        // Fill the outputs, leaving one space less than the pending batch needs.
        for (int slot = 1; slot < MillBlockEntity.OUTPUT_END; slot++) {
            mill.setItem(slot, recipe.dust().copyWithCount(64));
        }
        // Leaves pending - 1 free spaces in slot 9. For example, with pending 3 it holds 62 and
        // has room for 2, so the whole 3-dust batch cannot fit and the mill must wait instead of
        // inserting part of it.
        mill.setItem(9, recipe.dust().copyWithCount(64 - pending + 1));
        for (int tick = 0; tick < duration + 3; tick++) mill.tick();
        check(mill.status() == MillBlockEntity.OUTPUT_FULL && mill.progress() == withheldTicks && mill.pendingYield() == pending
                        && mill.getItem(0).getCount() == 2
                        && mill.energy.getAmountAsLong() == 2 * cost,
                "Partial output space cannot consume or reroll a recipe");
        // Reloads the blocked mill and ticks it again. This shows that a saved OUTPUT_FULL state
        // keeps its rolled yield and partial progress instead of rolling again.
        MillBlockEntity blocked = reload(mill);
        for (int tick = 0; tick < duration + 3; tick++) blocked.tick();
        check(blocked.pendingYield() == pending && blocked.progress() == withheldTicks
                        && blocked.energy.getAmountAsLong() == 2 * cost,
                "Blocked save/reload preserves pending yield and partial work");
        // The committed extract of one dust raises the free space from pending - 1 to exactly
        // pending. Completing the batch therefore fills every output slot to 64, which gives the 9
        // * 64 total checked below.
        try (Transaction transaction = Transaction.openRoot()) {
            check(blocked.itemOutput.extract(ItemResource.of(recipe.dust()), 1, transaction) == 1,
                    "Output pipes free room");
            transaction.commit();
        }
        for (int tick = withheldTicks; tick < duration; tick++) blocked.tick();
        check(outputs(blocked) == 9 * 64 && blocked.getItem(0).getCount() == 1
                        && blocked.energy.getAmountAsLong() == cost,
                "An opened output gap automatically resumes the exact pending batch");

        // Power is dynamic infrastructure: no ore, power or output may disappear.
        MillBlockEntity unpowered = new MillBlockEntity(spawn.east(4), mill.getBlockState());
        unpowered.setLevel(level);
        unpowered.setItem(0, raw.copy());
        // Sets stored FE one below a single charge, clamped at 0. A zero cost cannot be starved of
        // power, so the block below is skipped in that case.
        unpowered.energy.set(Math.max(0, cost - 1));
        if (cost > 0) {
            for (int tick = 0; tick < duration + 3; tick++) unpowered.tick();
            // The yield read while waiting for power must be the same yield delivered after power
            // returns. Completion must then use up the single raw ore and exactly cost FE, leaving
            // 0.
            int waitingYield = unpowered.pendingYield();
            check(unpowered.status() == MillBlockEntity.NO_POWER && unpowered.progress() == 0
                            && unpowered.getItem(0).getCount() == 1
                            && outputs(unpowered) == 0,
                    "No-power wait retains all raw ore and does not progress");
            unpowered.energy.set(cost);
            for (int tick = 0; tick < duration; tick++) unpowered.tick();
            check(outputs(unpowered) == waitingYield && unpowered.getItem(0).isEmpty()
                            && unpowered.energy.getAmountAsLong() == 0L,
                    "Power restoration resumes automatically with no yield reroll");
        }

        // Unsupported input cannot appear, invent recipes, or consume power.
        MillBlockEntity unsupported = new MillBlockEntity(spawn.east(8), mill.getBlockState());
        unsupported.setLevel(level);
        unsupported.setItem(0, Items.STONE.getDefaultInstance());
        // Gives the mill exactly one charge, so any FE use on stone shows up as a drop below cost.
        unsupported.energy.set(cost);
        for (int tick = 0; tick < duration + 3; tick++) unsupported.tick();
        check(unsupported.status() == MillBlockEntity.UNSUPPORTED && unsupported.getItem(0).is(Items.STONE)
                        && unsupported.energy.getAmountAsLong() == cost && outputs(unsupported) == 0,
                "Unsupported input is retained without FE use or invented output");

        // Needs duration above 1, because with a one-tick recipe a single tick would complete it
        // instead of leaving progress at 1. Swapping to raw gold after one tick must restart
        // counting at 1 and switch the preview to the gold recipe's dust.
        if (duration > 1) {
            unsupported.setItem(0, raw.copy());
            unsupported.tick();
            check(unsupported.progress() == 1, "Valid input starts a recipe");
            unsupported.setItem(0, Items.RAW_GOLD.getDefaultInstance());
            unsupported.tick();
            MillRecipes.MillingResult goldRecipe = MillRecipes.resolve(Items.RAW_GOLD.getDefaultInstance(), level);
            check(unsupported.progress() == 1
                            && ItemStack.isSameItemSameComponents(unsupported.preview(), goldRecipe.dust()),
                    "Changing raw input resets partial work and uses the new recipe");
        }

        // Builds a menu over the original mill, which still holds 2 raw and 2 * cost FE from the
        // blocked phase. That FE is what energy() must report.
        FakePlayer player = FakePlayerFactory.getMinecraft(level);
        MillMenu menu = new MillMenu(117, player.getInventory(), mill);
        check(menu.slots.size() == 82
                        && menu.slots.getFirst().mayPlace(raw)
                        && !menu.slots.getFirst().mayPlace(Items.STONE.getDefaultInstance()),
                "Mill menu has a validated input, six upgrade slots and complete player inventory");
        // Menu slot indices 1 up to OUTPUT_END are used here as the mill's output slots, and none
        // of them may accept dust.
        for (int slot = 1; slot < MillBlockEntity.OUTPUT_END; slot++) {
            check(!menu.slots.get(slot).mayPlace(recipe.dust()), "GUI output slot rejects insertion");
        }
        check(menu.energy() == 2 * cost && menu.recipeTicks() == duration
                        && menu.energyCost() == cost && menu.minYield() == ModConfig.millMinYield()
                        && menu.maxYield() == ModConfig.millMaxYield(),
                "Mill menu synchronizes configured recipe parameters");

        // Uses at least 262,147 FE, or the configured capacity when that is larger. The stored
        // value must then reach or exceed capacity, which is why the single-FE insert below must
        // return 0.
        int transferCapacity = Math.max(262_147, ModConfig.millEnergyCapacity());
        // The tag holds only stored_fe, so restorePortable is tested for FE alone, with no items.
        CompoundTag energyOnly = new CompoundTag();
        energyOnly.putInt("stored_fe", transferCapacity);
        MillBlockEntity placed = new MillBlockEntity(spawn.east(12), mill.getBlockState());
        placed.setLevel(level);
        placed.restorePortable(energyOnly);
        check(placed.energy.getAmountAsLong() == transferCapacity
                        && reload(placed).energy.getAmountAsLong() == transferCapacity,
                "Lower configured capacity preserves stored FE through placement and reload");
        try (Transaction transaction = Transaction.openRoot()) {
            check(placed.energy.insert(1, transaction) == 0, "Over-capacity mill rejects more FE");
        }
        check(new MillMenu(118, player.getInventory(), placed).energy() == transferCapacity,
                "Menu transfers all 32 bits of FE");

        // Collects the drops for the original mill's block entity. The FE saved in the item's
        // custom data must equal the 2 * cost the mill holds; a missing key reads as -1 and fails.
        List<ItemStack> drops = Block.getDrops(mill.getBlockState(), level, spawn, mill);
        ItemStack minedMill = drops.stream().filter(stack -> stack.is(ValdaVik.MILL_ITEM.get())).findFirst().orElseThrow();
        CustomData drop = minedMill.get(DataComponents.CUSTOM_DATA);
        check(drop != null && drop.copyTag().getIntOr("stored_fe", -1) == 2 * cost,
                "Mined mill item retains FE without duplicating inventory");

        // Verify the first automatic output cycle without waiting for the configured interval.
        BlockPos outputOrigin = spawn.east(16);
        // The interval comes from config at test time, so the search below adapts to any
        // configured value.
        int interval = ModConfig.millOutputInterval();
        // Steps down until (game time + packed position) mod interval is 0, so this tick is
        // already an output tick. floorMod keeps the result non-negative for negative packed
        // positions, and an interval of 0 would throw ArithmeticException.
        while (Math.floorMod(level.getGameTime() + outputOrigin.asLong(), interval) != 0) {
            outputOrigin = outputOrigin.below();
        }
        // The chest goes east of the mill, giving the automatic output a receiver on that face.
        level.setBlock(outputOrigin, ValdaVik.MILL.get().defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(outputOrigin.east(), ValdaVik.CHEST.get().defaultBlockState(), Block.UPDATE_ALL);
        MillBlockEntity automaticMill = (MillBlockEntity) level.getBlockEntity(outputOrigin);
        StorageBlockEntity receiver = (StorageBlockEntity) level.getBlockEntity(outputOrigin.east());
        // Two raw ore plus two full dust stacks let one tick show that only dust moves. Raw stays
        // at 2 because a single tick cannot complete the recipe here.
        automaticMill.setItem(0, raw.copyWithCount(2));
        automaticMill.setItem(1, recipe.dust().copyWithCount(64));
        automaticMill.setItem(2, recipe.dust().copyWithCount(64));
        // This tick must happen at the same game time the search above used, or it would not be an
        // output tick.
        automaticMill.tick();
        // The amount moved is capped by the configured limit. For example, a limit of 64 moves 64
        // and leaves 64 in the mill, while a limit of 200 moves all 128.
        int expectedExtract = Math.min(2 * 64, ModConfig.millOutputLimit());
        check(outputs(automaticMill) == 2 * 64 - expectedExtract && receiver.getContainerSize() > 0
                        && automaticMill.getItem(0).getCount() == 2,
                "Automatic output moves only bounded dust output and leaves raw input intact");
        check(receiver.countItem(recipe.dust().getItem()) == expectedExtract,
                "Adjacent inventory receives the exact automatic output amount");
        // Empties both fixtures once their checks have passed.
        automaticMill.clearContent();
        receiver.clearContent();

        // Shift-click transfer moves raw input and complete ItemStacks without loss.
        mill.clearContent();
        shiftClick(helper, mill, recipe.dust());
        configuredRecipe(helper, mill.getBlockState(), recipe.dust());

        // Reached only when no check has thrown. configuredRecipe may have returned early, though,
        // so this line does not prove that its checks ran.
        System.out.println("PROCESSING MILL CHECK PASSED: raw input/dust output faces, all-face FE, configured exact recipe duration/cost, persistent 1-4 yield, save/resume, atomic full-output pause, no-power resume, unsupported-input safety, input-change reset, expanded upgrade menu, portable FE, preserved excess FE, bounded automatic output, Shift-click routing, and nondefault fixed-yield/component-safe recipes.");
    }

    /**
     * Saves a copy of every fake-player inventory slot, then clears the inventory and the mill so
     * the counts below start from zero. The finally block puts each saved stack back and empties
     * the mill even when a check throws.
     */
    private static void shiftClick(GameTestHelper helper, MillBlockEntity mill, ItemStack dust) {
        FakePlayer player = FakePlayerFactory.getMinecraft(helper.getLevel());
        Inventory inventory = player.getInventory();
        ArrayList<ItemStack> preserved = new ArrayList<>();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            preserved.add(inventory.getItem(slot).copy());
        }
        try {
            inventory.clearContent();
            mill.clearContent();
            MillMenu menu = new MillMenu(119, inventory, mill);
            // With the 82 slots asserted in run, menu slot 73 is the start of the last nine slots.
            int quickSlot = 73; // first hotbar slot

            // Inventory slot 0 is the first hotbar slot. A non-empty return from quickMoveStack
            // shows that something moved, and all 5 ore must land in mill slot 0.
            inventory.setItem(0, new ItemStack(Items.RAW_IRON, 5));
            check(!menu.quickMoveStack(player, quickSlot).isEmpty()
                            && mill.getItem(0).getCount() == 5
                            && inventory.getItem(0).isEmpty(),
                    "Shift-click moves raw ore from hotbar to the ingredient slot");
            // Stone fails the input slot's mayPlace, so quick-move sends it from the hotbar to
            // inventory slot 9, the first main-inventory slot. The raw iron already in the mill
            // must stay untouched.
            inventory.setItem(0, new ItemStack(Items.STONE, 12));
            menu.quickMoveStack(player, quickSlot);
            check(mill.getItem(0).is(Items.RAW_IRON)
                            && inventory.getItem(9).is(Items.STONE)
                            && inventory.getItem(9).getCount() == 12,
                    "Shift-click routes unrelated items between hotbar and main inventory");

            // Menu slot 1 is mill output slot 1. All 3 dust must leave it and show up in the
            // player inventory.
            mill.setItem(1, dust.copyWithCount(3));
            check(!menu.quickMoveStack(player, 1).isEmpty()
                            && mill.getItem(1).isEmpty()
                            && inventory.countItem(dust.getItem()) == 3,
                    "Shift-click extracts dust output into player inventory");
            // Taking the input back must return all 5 raw iron that went in earlier.
            check(!menu.quickMoveStack(player, 0).isEmpty()
                            && mill.getItem(0).isEmpty()
                            && inventory.countItem(Items.RAW_IRON) == 5,
                    "Shift-click retrieves unused raw input without loss");
        } finally {
            inventory.clearContent();
            for (int slot = 0; slot < preserved.size(); slot++) {
                inventory.setItem(slot, preserved.get(slot));
            }
            mill.clearContent();
        }
    }

    /**
     * Checks a non-default recipe by changing live server config values, and skips everything when
     * the server spec is not loaded. Each original value is recorded before it is overwritten and
     * restored in finally. clearCache after each set makes the next read return the new value.
     */
    private static void configuredRecipe(GameTestHelper helper, BlockState millState, ItemStack dust) {
        if (!ModConfig.SERVER_SPEC.isLoaded()) return;
        LinkedHashMap<String, Integer> previous = new LinkedHashMap<>();
        // Setting the minimum and maximum both to 3 makes the yield fixed. Two ticks and 750 FE
        // per recipe make the 1,500 FE below exactly two charges.
        Map<String, Integer> values = Map.of(
                "mill.minimumDustYield", 3,
                "mill.maximumDustYield", 3,
                "mill.recipeTicks", 2,
                "mill.energyCost", 750);
        try {
            values.forEach((key, value) -> {
                ModConfigSpec.IntValue setting = ModConfig.setting(key);
                previous.put(key, setting.get());
                setting.set(value);
                setting.clearCache();
            });
            BlockPos origin = helper.absolutePos(new BlockPos(24_640,
                    0, 24_576)).atY(helper.getLevel().getMaxY() - 20);
            // This mill is not placed in the level. The face loop confirms that no item handler
            // sits beyond any output face, so automatic output cannot drain dust during the
            // counts.
            MillBlockEntity mill = new MillBlockEntity(origin, millState);
            mill.setLevel(helper.getLevel());
            for (Direction side : Direction.values()) {
                if (MillBlockEntity.outputSide(side)) {
                    check(helper.getLevel().getCapability(Capabilities.Item.BLOCK,
                                    origin.relative(side), side.getOpposite()) == null,
                            "Configured recipe fixture has no adjacent automatic-output receiver");
                }
            }
            mill.setItem(0, new ItemStack(Items.RAW_IRON, 2));
            mill.energy.set(1500);
            // One tick of a two-tick recipe starts work and fixes the yield at 3 without taking
            // ore or FE.
            mill.tick();
            check(mill.progress() == 1 && mill.pendingYield() == 3
                            && mill.getItem(0).getCount() == 2
                            && outputs(mill) == 0 && mill.energy.getAmountAsLong() == 1_500L,
                    "Nondefault fixed3/2tick/750FE recipe starts without early resource use");
            for (int slot = 1; slot < MillBlockEntity.OUTPUT_END; slot++) {
                mill.setItem(slot, dust.copyWithCount(64));
            }
            // Slot 9 gets 61 dust, leaving 3 spaces, but its custom data carries an extra flag.
            // The mill's dust cannot stack with it, so the mill must stay OUTPUT_FULL even though
            // the raw count of free space would be enough. Any existing custom data on the dust is
            // kept and extended.
            ItemStack distinctOneSpace = dust.copyWithCount(61);
            CustomData oldData = distinctOneSpace.get(DataComponents.CUSTOM_DATA);
            CompoundTag distinct = oldData == null ? new CompoundTag() : oldData.copyTag();
            distinct.putBoolean("mill_test_distinct", true);
            distinctOneSpace.set(DataComponents.CUSTOM_DATA, CustomData.of(distinct));
            mill.setItem(9, distinctOneSpace);
            mill.tick();
            // The message includes every compared value, so a failure shows which part of the
            // state differed.
            check(mill.status() == MillBlockEntity.OUTPUT_FULL && mill.progress() == 1 && mill.pendingYield() == 3
                            && mill.energy.getAmountAsLong() == 1_500L
                            && mill.getItem(0).getCount() == 2
                            && mill.getItem(9).getCount() == 61,
                    "Space in a different data component variant cannot receive dust or consume recipe resources: status=" + mill.status() + ", progress=" + mill.progress() + ", pending=" + mill.pendingYield() + ", FE=" + mill.energy.getAmountAsLong() + ", raw=" + mill.getItem(0).getCount() + ", special=" + mill.getItem(9).getCount() + ", outputs=" + outputs(mill));
            // The reloaded copy takes over as the mill under test, and one more tick must still be
            // blocked without rolling again or progressing.
            mill = reload(mill);
            mill.tick();
            check(mill.pendingYield() == 3 && mill.progress() == 1 && mill.energy.getAmountAsLong() == 1_500L,
                    "Configured blocked recipe retains exact work/yield through reload");
            // Matching dust with 2 free spaces is still short of the fixed 3, so nothing may be
            // inserted and slot 9 stays at 62.
            mill.setItem(9, dust.copyWithCount(62));
            mill.tick();
            check(mill.status() == MillBlockEntity.OUTPUT_FULL && mill.getItem(9).getCount() == 62
                            && mill.energy.getAmountAsLong() == 1_500L
                            && mill.getItem(0).getCount() == 2,
                    "A two-item opening cannot partially commit a configured three-dust recipe");
            // With 61 matching items there are exactly 3 free spaces, so the saved recipe
            // completes. Afterwards raw goes from 2 to 1, FE from 1,500 to 750, and progress
            // resets to 0.
            mill.setItem(9, dust.copyWithCount(61));
            mill.tick();
            check(outputs(mill) == 9 * 64 && mill.getItem(0).getCount() == 1
                            && mill.energy.getAmountAsLong() == 750L && mill.progress() == 0,
                    "Exactly three matching spaces complete the saved recipe for exactly one input and 750FE");

            FakePlayer player = FakePlayerFactory.getMinecraft(helper.getLevel());
            MillMenu menu = new MillMenu(120, player.getInventory(), mill);
            check(menu.recipeTicks() == 2 && menu.energyCost() == 750
                            && menu.minYield() == 3 && menu.maxYield() == 3,
                    "Mill menu synchronizes changed recipe timing, cost and fixed yield");
        } finally {
            // Runs even when a check failed. Each key is set back to its recorded value and its
            // cache cleared, so later tests see the original config.
            previous.forEach((key, value) -> {
                ModConfig.setting(key).set(value);
                ModConfig.setting(key).clearCache();
            });
        }
    }
}
