/*
 * Exercises the harvester's menu, Shift-click routing and automation transfer inside a game test,
 * throwing AssertionError on the first failed check. run snapshots the shared fake player's
 * inventory and places a harvester in air. It then drives HarvesterMenu.quickMoveStack against the
 * live block entity and the player inventory, checking slot layout, seed and upgrade routing,
 * per-family caps, tier mixing and the running lock. It ends by calling transfers at a second
 * position, which pairs a harvester with an adjacent chest to check transaction rollback, partial
 * capacity, hoe-slot isolation and one scheduled output tick. Both methods undo their block
 * placements and contents in finally blocks.
 */
package dev.valdavik;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

public final class HarvesterInventoryGameChecks {
    /**
     * Every check throws instead of returning, so one failure skips the remaining checks but still
     * runs the enclosing finally cleanup.
     */
    private static void check(boolean ok, String message) {
        if (!ok) throw new AssertionError(message);
    }

    /**
     * Adds up the counts of stacks matching the item across OUTPUT_START inclusive to OUTPUT_END
     * exclusive, so other items sharing those slots are ignored.
     */
    private static int outputs(HarvesterBlockEntity be, Item item) {
        int count = 0;
        for (int i = HarvesterBlockEntity.OUTPUT_START; i < HarvesterBlockEntity.OUTPUT_END; i++) if (be.getItem(i).is(item)) count += be.getItem(i).getCount();
        return count;
    }

    /**
     * Covers SEED_START up to, but not including, OUTPUT_START, which leaves out the generic
     * upgrade slots and the hoe slot.
     */
    private static int inputs(HarvesterBlockEntity be, Item item) {
        int count = 0;
        for (int i = HarvesterBlockEntity.SEED_START; i < HarvesterBlockEntity.OUTPUT_START; i++) if (be.getItem(i).is(item)) count += be.getItem(i).getCount();
        return count;
    }

    public static void run(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        var player = FakePlayerFactory.getMinecraft(level);
        var inventory = player.getInventory();
        var previous = new ArrayList<ItemStack>();
        // Copies are stored because the checks clear and overwrite these slots, and the finally
        // block writes the copies back.
        for (int i = 0; i < inventory.getContainerSize(); i++) previous.add(inventory.getItem(i).copy());
        BlockPos pos = helper.absolutePos(new BlockPos(50_000, 0, 50_000)).atY(level.getMaxY() - 56);
        // Requiring air first means the removeBlock cleanup can only delete the harvester placed
        // here, never an existing block.
        check(level.getBlockState(pos).isAir(), "Inventory test fixture begins in unused air");
        level.setBlock(pos, ValdaVik.HARVESTER.get().defaultBlockState(), 3);
        var be = (HarvesterBlockEntity) level.getBlockEntity(pos);
        try {
            inventory.clearContent();
            be.clearContent();
            // The menu wraps the live player inventory and block entity, so each quickMoveStack
            // call below changes both directly and the checks read results from them.
            var menu = new HarvesterMenu(741, inventory, be);
            check(menu.slots.size() == 70, "Harvester has34machine slots and36player slots");
            check(menu.slots.get(33).x == 104 && menu.slots.get(33).y == 108 && menu.slots.get(33).getMaxStackSize() == 1,
                "Appended hoe slot uses its own single-item GUI position");
            check(menu.slots.get(33).mayPlace(Items.WOODEN_HOE.getDefaultInstance())
                && !menu.slots.get(33).mayPlace(Items.IRON_SHOVEL.getDefaultInstance()),
                "Hoe slot accepts tagged hoes and rejects other tools");
            inventory.setItem(0, Items.WOODEN_HOE.getDefaultInstance());
            // Menu index 61 is the slot backed by inventory slot 0, which fits 34 machine slots
            // followed by the 27 main-inventory slots.
            check(!menu.quickMoveStack(player, 61) .isEmpty()
                && be.getItem(HarvesterBlockEntity.HOE_SLOT).is(Items.WOODEN_HOE) && inventory.getItem(0).isEmpty(),
                "Hotbar Shift-click routes a hoe only into the appended tool slot");
            // Moving from menu slot 33 reverses the previous step, so the hoe must leave HOE_SLOT
            // and land somewhere in the player inventory.
            check(!menu.quickMoveStack(player, 33).isEmpty()
                && be.getItem(HarvesterBlockEntity.HOE_SLOT).isEmpty() && inventory.countItem(Items.WOODEN_HOE) == 1,
                "Tool Shift-click returns the exact hoe to the player");
            inventory.clearContent();
            inventory.setItem(0, new ItemStack(Items.WHEAT_SEEDS, 13));
            check(!menu.quickMoveStack(player, 61) .isEmpty()
                && inputs(be, Items.WHEAT_SEEDS) == 13 && inventory.getItem(0).isEmpty(),
                "Hotbar Shift-click places seeds only in input slots6through14");
            // All 13 seeds staying in one stack at slot 6 shows routing fills the first seed slot
            // before any later one.
            check(be.getItem(6).getCount() == 13, "Seed routing begins at the first seed slot");
            for (int i = 0; i < 6; i++) check(be.getItem(i).isEmpty(), "Seeds never enter generic upgrade slots");
            for (int i = HarvesterBlockEntity.OUTPUT_START; i < HarvesterBlockEntity.OUTPUT_END; i++) check(be.getItem(i).isEmpty(), "Seeds never enter harvest output through Shift-click");

            Item[] upgrades = {ValdaVik.AREA.get(), ValdaVik.SPEED.get(), ValdaVik.EFFICIENCY.get()};
            // Each index pairs an upgrade item with its upgradeCount family key and its config cap
            // key, so the three arrays must keep the same order.
            int[] families = {3, 4, 5};
            String[] capKeys = {"areaUpgradeLimit", "speedUpgradeLimit", "efficiencyUpgradeLimit"};
            for (int u = 0; u < upgrades.length; u++) {
                for (int slot = 0; slot < 6; slot++) {
                    check(menu.slots.get(slot).mayPlace(upgrades[u].getDefaultInstance()), "Each supported upgrade fits any free generic slot");
                }
                inventory.setItem(0, upgrades[u].getDefaultInstance());
                check(!menu.quickMoveStack(player, 61) .isEmpty()
                    && be.upgradeCount(families[u]) == 1 && inventory.getItem(0).isEmpty(),
                    "Shift-click routes Area, Speed and Efficiency into generic upgrades");
            }
            for (int u = 0; u < upgrades.length; u++) {
                be.clearContent();
                inventory.clearContent();
                int cap = ModConfig.value("harvester." + capKeys[u]);
                // Two pre-filled slots each take a third of the cap, and Shift-click must supply
                // only the rest: with cap 9, slots 0 and 4 hold 3 each, 3 more move, and the
                // player keeps 61; with cap 1, second is 0, nothing moves and all 64 stay.
                int first = Math.max(1, cap / 3);
                int second = cap > 1 ? Math.max(1, cap / 3) : 0;
                be.setItem(0, new ItemStack(upgrades[u], first));
                if (second > 0) be.setItem(4, new ItemStack(upgrades[u], second));
                inventory.setItem(0, new ItemStack(upgrades[u], 64));
                // The returned stack is ignored because it is empty when the family is already
                // full and nothing moves.
                menu.quickMoveStack(player, 61);
                check(be.upgradeCount(families[u]) == cap
                    && inventory.getItem(0).getCount() == 64 - (cap - first - second),
                    "Shift-click enforces the global family cap across existing stacks and multiple slots");
                int total = 0;
                // Counting every generic slot, not just 0 and 4, catches excess placed in slots
                // that were empty.
                for (int i = 0; i < 6; i++) if (be.getItem(i).is(upgrades[u])) total += be.getItem(i).getCount();
                check(total == cap, "A full upgrade family cannot spill excess into empty slots");
            }
            be.clearContent();
            inventory.clearContent();
            // A plain Area upgrade is installed first, so the iron-tier Area item is the mixed
            // case and must be refused entirely.
            be.setItem(0, ValdaVik.AREA.get().getDefaultInstance());
            inventory.setItem(0, ValdaVik.AREA_IRON.get().getDefaultInstance());
            check(menu.quickMoveStack(player, 61) .isEmpty()
                && inventory.getItem(0).is(ValdaVik.AREA_IRON.get()) && be.upgradeCount(3) == 1,
                "Mixed Area tiers remain entirely in the player's inventory");
            inventory.clearContent();
            inventory.setItem(0, ValdaVik.FILTER.get().getDefaultInstance());
            // Inventory slot 9 is the first main-inventory slot, so an item the harvester rejects
            // moves from hotbar to main storage instead.
            check(!menu.quickMoveStack(player, 61) .isEmpty()
                && inventory.getItem(0).isEmpty() && inventory.getItem(9).is(ValdaVik.FILTER.get()),
                "An unrelated module moves from hotbar to main inventory without entering the harvester");
            inventory.clearContent();
            // Slot 15 is the first output slot, the same one the outputs helper starts counting
            // from.
            be.setItem(15, new ItemStack(Items.WHEAT, 7));
            check(!menu.quickMoveStack(player, 15).isEmpty() && be.getItem(15).isEmpty()
                && inventory.countItem(Items.WHEAT) == 7,
                "Harvest output Shift-click returns the exact stack to the player");
            // Running state must lock the generic slots both against pickup and against placing
            // Area upgrades; the Area item from the earlier check is still in slot 0.
            be.setRunning(true);
            check(!menu.slots.get(0).mayPickup(player) && menu.quickMoveStack(player, 0) .isEmpty()
                && be.getItem(0).is(ValdaVik.AREA.get()),
                "Enabled Area upgrades cannot be removed by Shift-click");
            for (int i = 0; i < 6; i++) {
                check(!menu.slots.get(i).mayPlace(ValdaVik.AREA.get().getDefaultInstance()),
                    "Enabled harvesters reject changing area upgrades in every generic slot");
            }
            be.setRunning(false);
            be.clearContent();
            // The transfer checks use a separate harvester 64 blocks east, because they need an
            // empty neighbourhood and a chest beside it.
            transfers(helper, pos.east(64));
        } finally {
            // Runs even after a failed check, putting the player inventory back slot by slot and
            // removing the placed harvester.
            be.clearContent();
            inventory.clearContent();
            for (int i = 0; i < previous.size(); i++) inventory.setItem(i, previous.get(i));
            level.removeBlock(pos, false);
        }
        System.out.println("HARVESTER INVENTORY CHECK PASSED:70-slot menu, exact Shift-click seed/upgrade/output routing, global caps across slots, tier rejection, unrelated module routing, enabled area protection, transactional rollback, partial destination capacity and bounded scheduled adjacent output without exporting seeds.");
    }

    /**
     * Places a harvester at an aligned position with a chest to its east, then checks
     * transactional rollback and commit, hoe isolation, and one scheduled output cycle.
     */
    private static void transfers(GameTestHelper helper, BlockPos first) {
        ServerLevel level = helper.getLevel();
        int interval = ModConfig.value("harvester.outputInterval");
        BlockPos pos = first;
        while (Math.floorMod(level.getGameTime() + pos.asLong(), interval) != 0) pos = pos.below();
        BlockPos receiverPos = pos.east();
        check(level.getBlockState(pos).isAir() && level.getBlockState(receiverPos).isAir(),
            "Transfer fixture has no existing blocks");
        // No other block on any side may expose an item capability, so pushes and the tick can
        // only reach the chest placed here.
        for (Direction side : Direction.values()) {
            check(level.getCapability(Capabilities.Item.BLOCK, pos.relative(side), side.getOpposite()) == null,
                "Transfer fixture has no unrelated adjacent inventory");
        }
        level.setBlock(pos, ValdaVik.HARVESTER.get().defaultBlockState(), 3);
        level.setBlock(receiverPos, ValdaVik.CHEST.get().defaultBlockState(), 3);
        HarvesterBlockEntity sender = (HarvesterBlockEntity) level.getBlockEntity(pos);
        StorageBlockEntity receiver = (StorageBlockEntity) level.getBlockEntity(receiverPos);
        try {
            check(HarvesterBlockEntity.outputSide(Direction.EAST), "Configured default horizontal output includes the adjacent chest");
            var target = level.getCapability(Capabilities.Item.BLOCK, receiverPos, Direction.WEST);
            check(target != null, "Adjacent chest exposes a real transfer capability");

            sender.setItem(HarvesterBlockEntity.HOE_SLOT, Items.WOODEN_HOE.getDefaultInstance());
            sender.setItem(6, new ItemStack(Items.WHEAT_SEEDS, 32));
            sender.setItem(15, new ItemStack(Items.WHEAT, 64));
            sender.setItem(16, new ItemStack(Items.WHEAT, 64));
            for (int i = 0; i < receiver.getContainerSize(); i++) receiver.setItem(i, new ItemStack(Items.COBBLESTONE, 64));
            // Filling the chest with cobblestone and then giving slot 0 sixty-one wheat leaves
            // exactly 3 spaces that can accept wheat.
            receiver.setItem(0, new ItemStack(Items.WHEAT, 61));
            // This transaction is never committed, so closing it must roll back both the seed
            // insert and the wheat push.
            try (Transaction tx = Transaction.openRoot()) {
                check(sender.itemInput.insert(ItemResource.of(Items.WHEAT_SEEDS.getDefaultInstance()), 7, tx) == 7,
                    "Provisional seed insertion succeeds");
                check(AutomationTransfer.push(sender.itemOutput, target, 64, tx) == 3,
                    "Partial destination accepts only its three matching spaces");
                check(outputs(sender, Items.WHEAT) == 125 && receiver.getItem(0).getCount() == 64,
                    "Provisional transfer changes both inventories inside the transaction");
            }
            // After rollback the seeds are back to 32 and the wheat to 64 + 64 = 128, while the
            // chest is back to 61.
            check(inputs(sender, Items.WHEAT_SEEDS) == 32 && outputs(sender, Items.WHEAT) == 128
                && receiver.getItem(0).getCount() == 61,
                "Aborted transaction restores seed input, sender output and partially filled receiver exactly");
            // Committing this time keeps the three-item move, so outputs drop from 128 to 125 and
            // chest slot 0 reaches 64.
            try (Transaction tx = Transaction.openRoot()) {
                check(AutomationTransfer.push(sender.itemOutput, target, 64, tx) == 3,
                    "The same partial capacity remains after rollback");
                tx.commit();
            }
            check(outputs(sender, Items.WHEAT) == 125 && receiver.getItem(0).getCount() == 64
                && inputs(sender, Items.WHEAT_SEEDS) == 32,
                "Committed partial transfer consumes only the three received output items");

            // The hoe slot must stay closed to side-based hopper access on all six faces, both for
            // taking and for placing.
            for (Direction face : Direction.values()) {
                check(!sender.canTakeItemThroughFace(HarvesterBlockEntity.HOE_SLOT, Items.WOODEN_HOE.getDefaultInstance(), face)
                        && !sender.canPlaceItemThroughFace(HarvesterBlockEntity.HOE_SLOT, Items.WOODEN_HOE.getDefaultInstance(), face),
                    "Hoppers never expose the manual hoe slot as crop input or output");
            }
            // The transaction is left uncommitted, so anything these calls did change would be
            // rolled back; each call must report 0 regardless.
            try (Transaction tx = Transaction.openRoot()) {
                var hoe = ItemResource.of(sender.getItem(HarvesterBlockEntity.HOE_SLOT));
                check(sender.itemOutput.extract(HarvesterBlockEntity.HOE_SLOT, hoe, 1, tx) == 0
                        && sender.itemOutput.extract(hoe, 1, tx) == 0
                        && sender.itemInput.insert(HarvesterBlockEntity.HOE_SLOT, hoe, 1, tx) == 0,
                    "Pipe capabilities never insert or export the hoe slot");
            }

            // Refilling both output slots to 64 and emptying the chest resets the measured total
            // to exactly 128 wheat.
            sender.setItem(15, new ItemStack(Items.WHEAT, 64));
            sender.setItem(16, new ItemStack(Items.WHEAT, 64));
            receiver.clearContent();
            // With the harvester not running, tick() can only perform output, so crop harvesting
            // cannot change the wheat counts.
            check(!sender.running(), "Output-only fixture never scans a crop plot");
            sender.tick();
            // The move is capped by the configured limit: with outputLimit 32, 96 wheat remain and
            // the chest holds 32; any limit of 128 or more moves everything.
            int moved = Math.min(128, ModConfig.value("harvester.outputLimit"));
            check(outputs(sender, Items.WHEAT) == 128 - moved
                && receiver.countItem(Items.WHEAT) == moved,
                "Scheduled neighbor output obeys the exact configured per-cycle limit");
            check(inputs(sender, Items.WHEAT_SEEDS) == 32 && receiver.countItem(Items.WHEAT_SEEDS) == 0,
                "Automatic output never exports reserved planting seeds");
            check(sender.getItem(HarvesterBlockEntity.HOE_SLOT).is(Items.WOODEN_HOE) && receiver.countItem(Items.WOODEN_HOE) == 0,
                "Automatic crop output preserves the installed hoe");
        } finally {
            // Clearing both inventories before removing the blocks leaves no contents behind, even
            // if a check failed.
            sender.clearContent();
            receiver.clearContent();
            level.removeBlock(pos, false);
            level.removeBlock(receiverPos, false);
        }
    }

}
