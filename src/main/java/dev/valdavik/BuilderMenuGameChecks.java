/*
 * Runs the builder menu through a game test by placing a west-facing builder far from the test
 * origin and driving a fake player against it. The player's original inventory and position are
 * snapshotted first, and the finally block restores both and removes the block even if a check
 * fails. The steps build on each other in order. The card is Shift-clicked in before any edit,
 * edits happen while the machine is stopped, and starting the machine locks the card. Stopping it
 * allows a mode flip, and the card is copied and then retrieved at the end. Each failed
 * expectation throws an AssertionError carrying its message.
 */
package dev.valdavik;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

/** Runtime checks for the menu, portable card editor and retrieval path. */
public final class BuilderMenuGameChecks {
    private static void check(boolean ok, String message) {
        if (!ok) throw new AssertionError(message);
    }

    /**
     * Builds an edit packet from a settings record, sending the shape as its ordinal, just as a
     * client screen would.
     */
    private static BuilderEditPayload edit(int menuId, ShapeCardData settings) {
        return new BuilderEditPayload(menuId, settings.shape().ordinal(), settings.hollow(),
                settings.width(), settings.height(), settings.length(),
                settings.offsetX(), settings.offsetY(), settings.offsetZ());
    }

    public static void run(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        FakePlayer player = FakePlayerFactory.getMinecraft(level);
        Inventory inventory = player.getInventory();
        ArrayList<ItemStack> previous = new ArrayList<>();
        // Copies every stack, armor and offhand included, so the finally block can put back the
        // exact prior inventory.
        for (int i = 0; i < inventory.getContainerSize(); i++) previous.add(inventory.getItem(i).copy());
        Vec3 previousPos = player.position();
        // Puts the machine at a large horizontal offset and 72 blocks below the build limit, and
        // the next check confirms that the spot is empty air.
        BlockPos pos = helper.absolutePos(new BlockPos(57344, 0, 57344)).atY(level.getMaxY() - 72);
        check(level.getBlockState(pos).isAir(), "Builder menu test starts in unused air");
        BlockState state = ValdaVik.BUILDER.get().defaultBlockState().setValue(BuilderBlock.FACING, Direction.WEST);
        // Flag 3 places the block with neighbor updates and a client sync, which creates the block
        // entity cast on the next line.
        level.setBlock(pos, state, 3);
        BuilderBlockEntity machine = (BuilderBlockEntity) level.getBlockEntity(pos);
        try {
            // Centers the player on the block so stillValid's distance check passes.
            player.setPos(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
            inventory.clearContent();
            BuilderMenu menu = new BuilderMenu(751, inventory, machine);
            // 43 menu slots are one card slot, six upgrade slots and 36 player slots; the machine
            // container itself has seven.
            check(menu.slots.size() == 43 && machine.getContainerSize() == 7,
                    "Builder has one GUI-only Shape Card, six manual upgrade slots and all36player slots");
            // Each 16-pixel slot plus its border must lie inside a 314×229 area and start at or
            // below y = 18.
            for (Slot slot : menu.slots)
                check(slot.x >= 1 && slot.y >= 18 && slot.x + 17 < 314 && slot.y + 17 < 229,
                        "Every card/player/hotbar slot fits the compact minimum-screen layout above its status line");
            check(menu.stillValid(player) && menu.machinePos().equals(pos) && menu.facing() == Direction.WEST,
                    "Menu validates the actual nearby placed machine and synchronizes position/facing");
            for (Direction side : Direction.values()) {
                // Checks every face for no item capability but an energy capability, and confirms
                // hopper-style face access is denied for slot 0.
                check(level.getCapability(Capabilities.Item.BLOCK, pos, side) == null,
                        "Builder exposes no internal item capability on any face");
                check(level.getCapability(Capabilities.Energy.BLOCK, pos, side) != null,
                        "Every builder face accepts FE");
                check(machine.getSlotsForFace(side).length == 0
                        && !machine.canPlaceItemThroughFace(0, ValdaVik.SHAPE_CARD.get().getDefaultInstance(), side)
                        && !machine.canTakeItemThroughFace(0, ValdaVik.SHAPE_CARD.get().getDefaultInstance(), side),
                        "Hoppers cannot access the GUI-only Shape Card");
            }

            ShapeCardData initial = new ShapeCardData(ShapeCardData.Shape.CYLINDER, true, 5, 3, 7, 1, 0, 2);
            ItemStack card = ValdaVik.SHAPE_CARD.get().getDefaultInstance();
            initial.write(card);
            ItemStack expectedCard = card.copy();
            inventory.setItem(0, card);
            // Menu slot 34 is hotbar inventory 0; because the item is a Shape Card, quickMoveStack
            // sends it to machine slot 0.
            check(!menu.quickMoveStack(player, 34).isEmpty() && inventory.getItem(0).isEmpty() && menu.hasCard(),
                    "Player hotbar slot0 Shift-click inserts the Shape Card into its original machine slot");
            check(ItemStack.isSameItemSameComponents(machine.card(), expectedCard) && machine.settings().equals(initial),
                    "Shape Card Shift-click preserves all portable geometry and item components");
            inventory.setItem(0, new ItemStack(Items.STONE, 12));
            // Stone is neither a card nor an upgrade, so Shift-click moves it from the hotbar to
            // the first main-grid slot, inventory 9.
            check(!menu.quickMoveStack(player, 34).isEmpty() && inventory.getItem(0).isEmpty()
                    && inventory.getItem(9).is(Items.STONE) && inventory.getItem(9).getCount() == 12,
                    "Building materials route from hotbar to player main inventory only");
            check(!menu.slots.getFirst().mayPlace(Items.STONE.getDefaultInstance())
                    && !machine.canPlaceItem(0, Items.STONE.getDefaultInstance())
                    && ItemStack.isSameItemSameComponents(machine.card(), expectedCard),
                    "Building materials never enter or overwrite the internal card slot");
            // Menu slot 7 is inventory 9, and main-grid items move to the hotbar range, so the
            // stone ends in inventory 0.
            check(!menu.quickMoveStack(player, 7).isEmpty() && inventory.getItem(9).isEmpty()
                    && inventory.getItem(0).is(Items.STONE) && inventory.getItem(0).getCount() == 12,
                    "Main-inventory building materials Shift-click back to the hotbar without a machine buffer");
            inventory.clearContent();

            ShapeCardData desired = new ShapeCardData(ShapeCardData.Shape.ELLIPSOID, true, 7, 5, 9, -2, 1, 3);
            // The edit must update the block entity, the card's stored data and the synced menu
            // view, including the derived volume.
            check(menu.edit(player, edit(menu.containerId, desired)) && machine.settings().equals(desired),
                    "Labeled Width7 Height5 Length9 and local offsets-2,+1,+3 save a hollow ellipsoid on the card");
            check(ShapeCardData.read(machine.card()).equals(desired) && menu.settings().equals(desired)
                    && menu.volume() == desired.volume(),
                    "Card and menu synchronize the complete edited geometry");
            ShapeCardData changed = new ShapeCardData(ShapeCardData.Shape.BOX, false, 1, 1, 1, 0, 0, 0);
            // Each rejected packet is followed by a check that the stored geometry still equals
            // desired, proving that nothing was partly applied.
            check(!menu.edit(player, edit(menu.containerId + 1, changed)) && machine.settings().equals(desired),
                    "Settings with another menu ID cannot change the card");
            check(!menu.edit(player, new BuilderEditPayload(menu.containerId, -1, false, 1, 1, 1, 0, 0, 0))
                    && !menu.edit(player, new BuilderEditPayload(menu.containerId,
                    ShapeCardData.Shape.values().length, false, 1, 1, 1, 0, 0, 0))
                    && machine.settings().equals(desired),
                    "Invalid shape ordinals are rejected without changing geometry");
            // Moving 64 blocks away makes stillValid false, which also blocks edits on an already
            // open menu.
            player.setPos(pos.getX() + 64, pos.getY(), pos.getZ());
            check(!menu.stillValid(player) && !menu.edit(player, edit(menu.containerId, changed)) && machine.settings().equals(desired),
                    "A distant player cannot edit a previously opened builder");
            player.setPos(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);

            // Mirrors the record's clamping: dimensions are kept to 1–256 and offsets to 0–4096
            // around the configured values.
            int maxDimension = Math.clamp(ModConfig.value("builder.maxDimension"), 1, 256);
            int maxOffset = Math.clamp(ModConfig.value("builder.maxOffset"), 0, 4096);
            // A null shape becomes BOX, width MAX_VALUE clamps to maxDimension, height MIN_VALUE
            // and length -17 clamp to 1, and offsets clamp to ±maxOffset by sign.
            ShapeCardData malicious = new ShapeCardData(null, false, Integer.MAX_VALUE, Integer.MIN_VALUE, -17,
                    Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE);
            check(malicious.shape() == ShapeCardData.Shape.BOX && malicious.width() == maxDimension
                    && malicious.height() == 1 && malicious.length() == 1
                    && malicious.offsetX() == -maxOffset && malicious.offsetY() == maxOffset
                    && malicious.offsetZ() == -maxOffset,
                    "Shape records clamp untrusted dimensions and offsets to TOML bounds");
            // The same extreme values in a packet with ordinal 0 must produce the same clamped
            // record, which also ties ordinal 0 to BOX.
            check(menu.edit(player, new BuilderEditPayload(menu.containerId, 0, false,
                    Integer.MAX_VALUE, Integer.MIN_VALUE, -17,
                    Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE)) && machine.settings().equals(malicious),
                    "Stopped-machine settings packets safely clamp malicious numeric fields");
            // Restores desired so the later lock and retrieval checks compare against known
            // geometry.
            check(menu.edit(player, edit(menu.containerId, desired)),
                    "Valid geometry can be restored after bounded packet checks");

            // 0x40003 needs bit 18, above the 16 bits in one data entry, so this proves that the
            // high half is synced and recombined.
            machine.energy.set(0x40003);
            check(menu.energy() == 0x40003 && menu.energyCapacity() == ModConfig.value("builder.energyCapacity")
                    && menu.operationTicks() == machine.operationTicks() && menu.energyCost() == machine.energyCost(),
                    "Menu preserves every FE bit and synchronizes configured capacity, cadence and cost");
            check(menu.maxDimension() == ModConfig.value("builder.maxDimension")
                    && menu.maxOffset() == ModConfig.value("builder.maxOffset"),
                    "Menu advertises the configured dimension and offset limits");
            // Zero energy sets up the next check, which shows that starting does not depend on
            // power.
            machine.energy.set(0);

            int beforeMode = machine.mode();
            check(menu.clickMenuButton(player, 0) && machine.running() && menu.running(),
                    "A configured card can enable the machine before power or external inventory becomes available");
            // While running, the card slot refuses pickup and insertion, and Shift-click on menu
            // slot 0 returns EMPTY with the card still in place.
            check(!menu.slots.getFirst().mayPickup(player)
                    && !menu.slots.getFirst().mayPlace(ValdaVik.SHAPE_CARD.get().getDefaultInstance())
                    && menu.quickMoveStack(player, 0).isEmpty()
                    && machine.card().is(ValdaVik.SHAPE_CARD.get()),
                    "Running machines lock the Shape Card against pickup, replacement and Shift-click");
            check(!menu.edit(player, edit(menu.containerId, changed)) && machine.settings().equals(desired),
                    "Running machines reject settings changes");
            // Button 2 must fail while running and leave both the mode and the running flag
            // unchanged.
            check(!menu.clickMenuButton(player, 2) && machine.mode() == beforeMode && machine.running(),
                    "Running machines reject build/reclaim mode changes");
            check(menu.clickMenuButton(player, 1) && !machine.running() && menu.slots.getFirst().mayPickup(player),
                    "Stop unlocks the Shape Card");
            // After stop, the same button flips the mode while the card geometry stays intact.
            check(menu.clickMenuButton(player, 2) && machine.mode() != beforeMode && !machine.running()
                    && machine.settings().equals(desired),
                    "A stopped machine can change mode without changing the portable card geometry");
            ItemStack portable = machine.card().copy();
            // A second block entity 128 blocks east is never placed in the world; it only needs a
            // level to read the copied card's settings.
            BuilderBlockEntity other = new BuilderBlockEntity(pos.east(128), state);
            other.setLevel(level);
            other.setItem(0, portable.copy());
            check(!other.running() && other.settings().equals(desired)
                    && ItemStack.isSameItemSameComponents(other.card(), portable),
                    "A copied configured card transfers identical settings to another stopped builder");
            // Clears the unplaced machine's slots before the card is retrieved from the real
            // machine.
            other.clearContent();
            // Slot 0 Shift-clicks into the player slots now that the machine is stopped, and
            // exactly one card must exist afterward.
            check(!menu.quickMoveStack(player, 0).isEmpty() && machine.card().isEmpty()
                    && inventory.countItem(ValdaVik.SHAPE_CARD.get()) == 1,
                    "Stopped-machine Shift-click retrieves the configured card without duplication");
            ItemStack returned = ItemStack.EMPTY;
            // Takes the last matching stack, which is the only card after the duplication check
            // above.
            for (int i = 0; i < inventory.getContainerSize(); i++)
                if (inventory.getItem(i).is(ValdaVik.SHAPE_CARD.get())) returned = inventory.getItem(i);
            check(ItemStack.isSameItemSameComponents(returned, portable)
                    && ShapeCardData.read(returned).equals(desired),
                    "Retrieved Shape Card keeps its complete geometry and components");
        } finally {
            // Empties the machine before removing its block, then writes back each saved stack and
            // the saved position.
            machine.clearContent();
            inventory.clearContent();
            for (int i = 0; i < previous.size(); i++) inventory.setItem(i, previous.get(i));
            player.setPos(previousPos);
            level.removeBlock(pos, false);
        }
        // Printed only when every check has passed, since any failure throws before this line.
        System.out.println("BUILDER MENU CHECK PASSED:43-slot external-inventory layout, card/material Shift-click " +
                "routing, portable labeled geometry, validated edit packets and numeric limits, distance/menu " +
                "checks, running locks, stop/mode controls, full32-bit FE synchronization, item-capability " +
                "isolation and restored fake-player inventory/position.");
    }
}
