/*
 * Runs one long in-game scenario against a fluid processor block entity, throwing AssertionError
 * from check at the first broken expectation. run places a processor and drives its tick method
 * directly through a fixed sequence: face capabilities, fluid and FE input rules, recipe
 * conservation, save and reload, power and output-full pauses, bucket filling, loot data, menu
 * sync, over-capacity storage, a temporarily reconfigured batch recipe, and pushing into an
 * adjacent chest. Each stage expects the exact tank, FE and output amounts left by the stage
 * before it. Reordering or dropping a step means recalculating the numbers that follow. fill and
 * outputs are the shared helpers for loading both tanks and counting obsidian.
 */
package dev.valdavik;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.TagValueInput;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

/** Real-game checks for resource faces, conservation, persistence, resumable work and loot. */
public final class ProcessorGameChecks {
    /**
     * Nothing in run catches this error, so one failed condition ends the whole scenario and later
     * stages never execute.
     */
    private static void check(boolean ok, String message) {
        if (!ok) throw new AssertionError(message);
    }

    /**
     * Counts obsidian only in slots 0 up to OUTPUT_END, so upgrade slots and other items are
     * ignored; nine full stacks give 576.
     */
    private static int outputs(ProcessorBlockEntity be) {
        int count = 0;
        for (int i = 0; i < ProcessorBlockEntity.OUTPUT_END; i++) if (be.getItem(i).is(Items.OBSIDIAN)) count += be.getItem(i).getCount();
        return count;
    }

    /**
     * Both inserts share one root transaction that is committed only after both amount checks
     * pass; a short insert throws first, so the transaction closes uncommitted.
     */
    private static void fill(ProcessorBlockEntity be, int water, int lava) {
        try (Transaction tx = Transaction.openRoot()) {
            check(be.fluidInput.insert(FluidResource.of(Fluids.WATER), water, tx) == water, "Water input amount");
            check(be.fluidInput.insert(FluidResource.of(Fluids.LAVA), lava, tx) == lava, "Lava input amount");
            tx.commit();
        }
    }

    /**
     * Every position is derived from the helper, and the summary line prints only if no check has
     * thrown.
     */
    public static void run(GameTestHelper helper) {
        // The processor sits 20 blocks below the maximum build height, at a large horizontal
        // offset from the test origin.
        var level = helper.getLevel(); int y = level.getMaxY() - 20;
        BlockPos pos = helper.absolutePos(new BlockPos(16384, 0, 16384)).atY(y);
        level.setBlock(pos, ValdaVik.PROCESSOR.get().defaultBlockState(), 3);
        var be = (ProcessorBlockEntity) level.getBlockEntity(pos);
        // work is a mid-recipe progress strictly below ticks whenever ticks exceeds 1: with 20
        // ticks it is 7, with 5 ticks it is 4. initialEnergy holds six recipe charges.
        int ticks = be.recipeTicks(), cost = be.energyCost(), work = Math.min(7, ticks - 1), initialEnergy = 6 * cost;

        // Side-specific automation capabilities.
        for (Direction side : Direction.values()) {
            // For each of the six faces, fluid access must match fluidSide, item access must match
            // itemSide, and FE must always be present; face slots mirror itemSide with nine slots
            // or none.
            check((level.getCapability(Capabilities.Fluid.BLOCK, pos, side) != null) == ProcessorBlockEntity.fluidSide(side), "Processor fluid access is top/bottom only");
            check((level.getCapability(Capabilities.Item.BLOCK, pos, side) != null) == ProcessorBlockEntity.itemSide(side), "Processor item access is horizontal only");
            check(level.getCapability(Capabilities.Energy.BLOCK, pos, side) != null, "Every processor face accepts FE");
            check(be.getSlotsForFace(side).length == (ProcessorBlockEntity.itemSide(side) ? 9 : 0), "Hoppers obey the same output face rule");
            // Slot 0 is an output slot, so face insertion must fail there even on faces that
            // expose items.
            check(!be.canPlaceItemThroughFace(0, Items.STONE.getDefaultInstance(), side), "Hopper insertion into output rejected");
        }
        ResourceHandler<FluidResource> input = level.getCapability(Capabilities.Fluid.BLOCK, pos, Direction.UP);
        try (Transaction tx = Transaction.openRoot()) {
            // Only the still fluid counts as input, so FLOWING_WATER must insert nothing; the
            // indexed insert then targets tank 0, which must refuse lava.
            check(input.insert(FluidResource.of(Fluids.FLOWING_WATER), 1000, tx) == 0, "Flowing variant is not a bucket input");
            check(input.insert(0, FluidResource.of(Fluids.LAVA), 1000, tx) == 0, "Lava cannot occupy the water tank");
            check(be.itemOutput.insert(ItemResource.of(Items.STONE.getDefaultInstance()), 1, tx) == 0, "Automation cannot insert output items");
            // This transaction is committed, so energy starts the recipe checks at initialEnergy;
            // an extract result of 0 shows the FE buffer only takes power in.
            check(be.energy.insert(initialEnergy, tx) == initialEnergy && be.energy.extract(1, tx) == 0, "FE capability accepts power and cannot extract it");
            tx.commit();
        }
        // 3000 mB of each fluid is three recipes' worth, since each completed recipe drops both
        // tanks by 1000 in the checks below.
        fill(be, 3000, 3000);
        // The transaction is never committed, so any extraction would roll back; the check only
        // needs the returned 0.
        try (Transaction tx = Transaction.openRoot()) { check(input.extract(FluidResource.of(Fluids.WATER), 1000, tx) == 0, "Fluid inputs cannot be drained by pipes"); }

        // Conservation: nothing is consumed before the recipe completes.
        for (int i = 0; i < ticks - 1; i++) be.tick();
        // After ticks - 1 ticks, progress sits one short of completion with water and FE
        // untouched, so costs are charged only on the completing tick.
        check(outputs(be) == 0 && be.progress() == ticks - 1 && be.water() == 3000 && be.energy.getAmountAsLong() == initialEnergy, "No pre-completion resource consumption");
        // The completing tick charges everything at once: each tank goes from 3000 to 2000 mB, FE
        // drops by one cost, and one obsidian appears.
        be.tick(); check(outputs(be) == 1 && be.water() == 2000 && be.lava() == 2000 && be.energy.getAmountAsLong() == initialEnergy - cost, "One obsidian uses exactly both buckets and one FE charge at its configured cadence");

        // Save in the middle of work and restore the saved server-side authority.
        for (int i = 0; i < work; i++) be.tick();
        // The snapshot is taken at progress work. restored is a separate instance, so be keeps
        // that same state for the power checks further down.
        CompoundTag save = be.saveWithoutMetadata(level.registryAccess());
        var restored = new ProcessorBlockEntity(pos, be.getBlockState()); restored.setLevel(level);
        // Problems while loading are discarded, so a malformed tag shows up only through the value
        // checks that follow.
        restored.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), save));
        check(restored.progress() == work && restored.water() == 2000 && restored.lava() == 2000 && outputs(restored) == 1 && restored.energy.getAmountAsLong() == initialEnergy - cost, "Server save/load retains output, tanks, FE and partial work");
        // ticks - work further ticks finish exactly the saved partial recipe, for example 13 ticks
        // from progress 7 of 20.
        for (int i = work; i < ticks; i++) restored.tick();
        check(outputs(restored) == 2 && restored.water() == 1000 && restored.lava() == 1000 && restored.energy.getAmountAsLong() == initialEnergy - 2 * cost, "Saved partial work resumes exactly");

        // Insufficient FE pauses atomically and resumes when energy is restored.
        if (cost > 0) {
            // Guarded by cost > 0 because cost - 1 would otherwise be negative. Progress is
            // recorded so the check can prove it froze.
            be.energy.set(cost - 1); int progress = be.progress();
            // More than a full recipe's worth of ticks, so any progress that still advanced would
            // have completed a recipe.
            for (int i = 0; i < ticks + 3; i++) be.tick();
            check(be.status() == ProcessorBlockEntity.NO_POWER && be.progress() == progress && be.water() == 2000 && outputs(be) == 1 && be.energy.getAmountAsLong() == cost - 1, "Insufficient FE pauses without charging, fluid loss or progress advancement");
        }
        // be still holds progress work, so ticks - work ticks complete one recipe; four charges
        // minus that one leave 3 * cost.
        be.energy.set(4 * cost);
        for (int i = work; i < ticks; i++) be.tick();
        check(outputs(be) == 2 && be.water() == 1000 && be.energy.getAmountAsLong() == 3 * cost, "Restoring FE automatically resumes");

        // Output-only/full-output pause, then automatic one-slot extraction resume.
        for (int i = 0; i < ProcessorBlockEntity.OUTPUT_END; i++) be.setItem(i, new ItemStack(Items.OBSIDIAN, 64));
        // All nine output stacks are at 64 for forty ticks. Progress is already 0 from the last
        // completion and must not move.
        for (int i = 0; i < 40; i++) be.tick();
        check(be.status() == ProcessorBlockEntity.OUTPUT_FULL && be.water() == 1000 && be.lava() == 1000 && be.energy.getAmountAsLong() == 3 * cost && be.progress() == 0, "Full outputs retain all ingredients and FE");
        // Committing this extraction opens exactly one item of room, so the count goes from 576 to
        // 575.
        try (Transaction tx = Transaction.openRoot()) { check(be.itemOutput.extract(ItemResource.of(Items.OBSIDIAN.getDefaultInstance()), 1, tx) == 1, "Pipes extract output"); tx.commit(); }
        for (int i = 0; i < ticks; i++) be.tick();
        // One recipe refills the gap to 576, drains the last 1000 mB of each tank and uses one FE
        // charge.
        check(outputs(be) == 576 && be.water() == 0 && be.lava() == 0 && be.energy.getAmountAsLong() == 2 * cost, "One opened output space resumes automatically and consumes only one recipe");
        // Outputs are still full here, so this status shows that empty ingredients are reported
        // ahead of a full output.
        be.tick(); check(be.status() == ProcessorBlockEntity.WAITING, "Empty ingredients wait for input");

        // Bucket safety: rejected fill leaves everything untouched; complete fill preserves change.
        fill(be, 32000, 32000);
        // The fake player's current hand item is copied so it can be put back after the bucket
        // checks.
        var player = FakePlayerFactory.getMinecraft(level);
        var original = player.getMainHandItem().copy();
        player.setItemInHand(InteractionHand.MAIN_HAND, Items.WATER_BUCKET.getDefaultInstance());
        // Both tanks were just filled to 32000. With no room, the water bucket must stay in hand
        // and the tank must stay unchanged.
        check(!be.fillBucket(player, InteractionHand.MAIN_HAND) && player.getMainHandItem().is(Items.WATER_BUCKET) && be.water() == 32000, "A full tank never consumes the player's bucket");
        be.tanks.set(0, FluidResource.of(Fluids.WATER), 31001);
        // 31001 leaves only 999 mB of room, one short of a bucket, so the fill is refused whole
        // instead of inserting 999.
        check(!be.fillBucket(player, InteractionHand.MAIN_HAND) && be.water() == 31001, "A partial bucket insertion rolls back");
        be.tanks.set(0, FluidResource.of(Fluids.WATER), 31000);
        // 31000 leaves exactly 1000 mB of room, so the same bucket now fits and brings the tank
        // back to 32000.
        check(be.fillBucket(player, InteractionHand.MAIN_HAND) && be.water() == 32000, "A whole bucket fits and adds exactly 1000mB");
        // Players with infinite materials keep their bucket, so the empty-bucket result is checked
        // only for the others.
        if (!player.hasInfiniteMaterials()) check(player.getMainHandItem().is(Items.BUCKET), "Survival players receive an empty bucket");
        player.setItemInHand(InteractionHand.MAIN_HAND, original);

        // Portable machine data preserves fluids and FE, while outputs remain regular playable drops.
        var drops = Block.getDrops(be.getBlockState(), level, pos, be);
        // orElseThrow ends the run if no processor item dropped.
        var machine = drops.stream().filter(s -> s.is(ValdaVik.PROCESSOR_ITEM.get())).findFirst().orElseThrow();
        var portable = machine.get(DataComponents.CUSTOM_DATA);
        // getIntOr defaults to 0, so a missing stored_water, stored_lava or stored_fe key fails
        // the equality.
        check(portable != null && portable.copyTag().getIntOr("stored_water", 0) == 32000 && portable.copyTag().getIntOr("stored_lava", 0) == 32000 && portable.copyTag().getIntOr("stored_fe", 0) == 2 * cost, "Loot carries exactly the machine's fluid and FE state");
        // placed is never added to the world. restorePortable alone must rebuild fluids and FE and
        // leave every slot empty, even though be still holds 576 obsidian.
        ProcessorBlockEntity placed = new ProcessorBlockEntity(pos.east(4), be.getBlockState()); placed.setLevel(level); placed.restorePortable(portable.copyTag());
        check(placed.water() == 32000 && placed.lava() == 32000 && placed.energy.getAmountAsLong() == 2 * cost && placed.isEmpty(), "Replacing a portable processor restores fluids/FE without duplicating output drops");

        // The menu is built against the server level, so its data getters compute live values
        // rather than reading synced ones.
        ProcessorMenu menu = new ProcessorMenu(112, player.getInventory(), be);
        // The 51 slots are nine outputs, six upgrades and 36 player inventory slots.
        check(menu.slots.size() == 51 && menu.water() == 32000 && menu.lava() == 32000 && menu.energy() == 2 * cost, "Processor menu synchronizes nine outputs, six upgrades, two tanks, FE and the player inventory");
        // getFirst is menu slot 0, the first output slot.
        check(!menu.slots.getFirst().mayPlace(Items.OBSIDIAN.getDefaultInstance()), "GUI output slots reject player insertion");
        check(menu.tankCapacity() == ModConfig.processorTankCapacity() && menu.energyCapacity() == ModConfig.processorEnergyCapacity() && menu.recipeTicks() == be.recipeTicks() && menu.energyCost() == be.energyCost() && menu.waterCost() == ModConfig.processorWaterCost() && menu.lavaCost() == ModConfig.processorLavaCost(), "Menu synchronizes configured capacities, recipe timing and all recipe costs");

        // Lowering configured capacity cannot delete carried/saved resources; the entire
        // oversized value crosses the 32-bit menu boundary and further input is rejected.
        int storedFluid = Math.max(131073, ModConfig.processorTankCapacity()), storedEnergy = Math.max(262147, ModConfig.processorEnergyCapacity());
        // 131073 splits into a low half of 1 and a high half of 2, and 262147 into 3 and 4, so
        // both 16-bit halves of the menu encoding carry data. max keeps each amount at or above
        // its configured capacity.
        var carried = new CompoundTag(); carried.putInt("stored_water", storedFluid); carried.putInt("stored_lava", storedFluid); carried.putInt("stored_fe", storedEnergy);
        ProcessorBlockEntity overfilled = new ProcessorBlockEntity(pos.east(8), be.getBlockState()); overfilled.setLevel(level); overfilled.restorePortable(carried);
        check(overfilled.water() == storedFluid && overfilled.lava() == storedFluid && overfilled.energy.getAmountAsLong() == storedEnergy, "Portable resources above a lowered configured capacity are preserved");
        // Left uncommitted. Both inserts must return exactly 0, not a negative room value, when
        // stored amounts exceed capacity.
        try (Transaction tx = Transaction.openRoot()) { check(overfilled.fluidInput.insert(FluidResource.of(Fluids.WATER), 1, tx) == 0 && overfilled.energy.insert(1, tx) == 0, "Over-capacity buffers reject additional input without negative transfer results"); }
        var overfilledMenu = new ProcessorMenu(113, player.getInventory(), overfilled);
        check(overfilledMenu.water() == storedFluid && overfilledMenu.lava() == storedFluid && overfilledMenu.energy() == storedEnergy, "Menu transfers all 32 bits of stored fluid and energy amounts");
        // The same over-capacity instance goes through save and load to show the tag path keeps
        // amounts above capacity as well.
        var overflowSave = overfilled.saveWithoutMetadata(level.registryAccess());
        ProcessorBlockEntity overflowReload = new ProcessorBlockEntity(pos.east(8), be.getBlockState()); overflowReload.setLevel(level);
        overflowReload.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), overflowSave));
        check(overflowReload.water() == storedFluid && overflowReload.lava() == storedFluid && overflowReload.energy.getAmountAsLong() == storedEnergy, "World reload preserves resources above configured capacity");

        // Configurable multi-output recipes still conserve all resources and wait atomically
        // until every produced item can enter its configured buffer.
        if (ModConfig.SERVER_SPEC.isLoaded()) {
            // The current value is saved, and each set is followed by clearCache. The finally
            // block repeats both steps, so the setting is restored even when a check throws.
            int previousOutput = ModConfig.value("processor.obsidianPerRecipe");
            ModConfig.setting("processor.obsidianPerRecipe").set(4);
            ModConfig.setting("processor.obsidianPerRecipe").clearCache();
            try {
                ProcessorBlockEntity batch = new ProcessorBlockEntity(pos.east(12), be.getBlockState()); batch.setLevel(level);
                // Starting at 1500 FE and expecting 1000 and then 500 means these checks hold only
                // when one recipe costs 500 FE.
                fill(batch, 3000, 3000); batch.energy.set(1500);
                for (int i = 0; i < batch.recipeTicks(); i++) batch.tick();
                // With four obsidian per recipe, one recipe still uses 1000 mB of each fluid and
                // one charge.
                check(outputs(batch) == 4 && batch.water() == 2000 && batch.lava() == 2000 && batch.energy.getAmountAsLong() == 1000L, "Configured recipe produces four obsidian for one ingredient/FE charge");
                check(new ProcessorMenu(114, player.getInventory(), batch).outputCount() == 4, "Menu synchronizes configured recipe output count");
                for (int i = 0; i < ProcessorBlockEntity.OUTPUT_END; i++) batch.setItem(i, new ItemStack(Items.OBSIDIAN, 64));
                // Slot 8 at 61 leaves 3 items of room, 573 in total, one short of the four-item
                // batch.
                batch.setItem(8, new ItemStack(Items.OBSIDIAN, 61));
                for (int i = 0; i < 40; i++) batch.tick();
                check(batch.status() == ProcessorBlockEntity.OUTPUT_FULL && outputs(batch) == 573 && batch.water() == 2000 && batch.lava() == 2000 && batch.energy.getAmountAsLong() == 1000L && batch.progress() == 0, "A three-item gap cannot consume a four-item recipe or advance progress");
                // Custom data makes this stack a different variant, so its four free spaces cannot
                // take plain obsidian and the batch keeps waiting.
                var special = new ItemStack(Items.OBSIDIAN, 60); var specialData = new CompoundTag(); specialData.putBoolean("special", true); special.set(DataComponents.CUSTOM_DATA, CustomData.of(specialData));
                batch.setItem(8, special); for (int i = 0; i < 40; i++) batch.tick();
                check(batch.status() == ProcessorBlockEntity.OUTPUT_FULL && batch.water() == 2000 && batch.energy.getAmountAsLong() == 1000L, "Room in a different component variant cannot accept ordinary recipe output");
                // A plain stack of 60 gives four matching spaces. One recipe fills them to 576 and
                // takes the next fluid and FE charge.
                batch.setItem(8, new ItemStack(Items.OBSIDIAN, 60));
                for (int i = 0; i < batch.recipeTicks(); i++) batch.tick();
                check(outputs(batch) == 576 && batch.water() == 1000 && batch.lava() == 1000 && batch.energy.getAmountAsLong() == 500L, "Four matching output spaces resume the whole batch automatically");
            } finally {
                ModConfig.setting("processor.obsidianPerRecipe").set(previousOutput);
                ModConfig.setting("processor.obsidianPerRecipe").clearCache();
            }
        }

        // Keep the adjacent-output check isolated from the fluid-work assertions above.
        be.clearContent(); be.tanks.set(0, FluidResource.of(Fluids.WATER), 0); be.tanks.set(1, FluidResource.of(Fluids.LAVA), 0);
        // The loop below moves east until game time plus the packed position is a multiple of 5.
        // The single tick that follows is expected to push output on that aligned tick.
        BlockPos transferPos = pos.east(16);
        while (Math.floorMod(level.getGameTime() + transferPos.asLong(), 5) != 0) transferPos = transferPos.east();
        // Flag 3 places the block with a neighbour update and a client notification.
        level.setBlock(transferPos, ValdaVik.PROCESSOR.get().defaultBlockState(), 3);
        level.setBlock(transferPos.east(), ValdaVik.CHEST.get().defaultBlockState(), 3);
        ProcessorBlockEntity sender = (ProcessorBlockEntity) level.getBlockEntity(transferPos);
        StorageBlockEntity receiver = (StorageBlockEntity) level.getBlockEntity(transferPos.east());
        // Two full stacks make 128 items, so after one tick 64 leaving and 64 remaining show the
        // push is capped per tick.
        sender.setItem(0, new ItemStack(Items.OBSIDIAN, 64)); sender.setItem(1, new ItemStack(Items.OBSIDIAN, 64));
        sender.tick();
        check(outputs(sender) == 64 && receiver.countItem(Items.OBSIDIAN) == 64, "Automatic horizontal output moves at most 64 items in one scheduled tick");
        sender.clearContent(); receiver.clearContent();
        System.out.println("FLUID PROCESSOR CHECK PASSED: vertical input/horizontal output/all-face FE, exact configured recipe cadence, save/resume, full/no-power automatic pause, bucket rollback, portable fluid/FE loot, expanded upgrade menu and configured 32-bit values, preserved over-capacity resources, configurable atomic recipe batches and bounded adjacent-container pushing.");
    }
}
