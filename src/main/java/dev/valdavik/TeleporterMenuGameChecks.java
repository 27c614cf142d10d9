/*
 * Checks the teleporter menu in a live game test by placing two pads in empty air far from the
 * test origin, one owned by a fake player and one by a random UUID. The fake player's inventory
 * and position are copied first, and the finally block restores them and removes both pads even
 * when a check fails. The checks cover the slot count and layout, the ghost icon slot that never
 * consumes or hands out items, the menu buttons, Shift-click routing, energy data, and the guards
 * for non-owners and distant players. The success line is printed only if every check passes.
 */
package dev.valdavik;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

public final class TeleporterMenuGameChecks {
    /**
     * Throws AssertionError when the condition is false, so the first failing check ends the run
     * and control goes straight to the finally block.
     */
    private static void check(boolean ok, String message) {
        if (!ok) throw new AssertionError(message);
    }

    public static void run(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        FakePlayer player = FakePlayerFactory.getMinecraft(level);
        Inventory inventory = player.getInventory();
        java.util.ArrayList<ItemStack> previous = new java.util.ArrayList<>();
        // Each slot is copied so the restore loop puts back stacks that the test's own inventory
        // changes cannot have touched.
        for (int i = 0; i < inventory.getContainerSize(); i++) previous.add(inventory.getItem(i).copy());
        Vec3 oldPos = player.position();

        // The pads sit at a large horizontal offset from the test origin and 72 blocks below the
        // level's maximum Y.
        BlockPos pos = helper.absolutePos(new BlockPos(65536, 0, 65536)).atY(level.getMaxY() - 72);
        BlockPos otherPos = pos.east(2);
        // The finally block removes both positions without checking, so the test refuses to start
        // unless both are air rather than overwrite existing blocks.
        check(level.getBlockState(pos).isAir() && level.getBlockState(otherPos).isAir(), "Teleporter menu fixture starts in unused air");
        // Flag 3 both notifies neighbours and sends the change to clients.
        level.setBlock(pos, ValdaVik.TELEPORTER.get().defaultBlockState(), 3);
        level.setBlock(otherPos, ValdaVik.TELEPORTER.get().defaultBlockState(), 3);
        // Both casts rely on setBlock having just created the teleporter's block entity at each
        // position.
        TeleporterBlockEntity pad = (TeleporterBlockEntity) level.getBlockEntity(pos);
        TeleporterBlockEntity other = (TeleporterBlockEntity) level.getBlockEntity(otherPos);
        try {
            pad.setOwner(player.getUUID());
            // A random owner makes this pad foreign to the fake player, for the read-only checks
            // further down.
            other.setOwner(UUID.randomUUID());
            // The inventory is emptied so the later countItem calls start from zero diamonds and
            // stone.
            inventory.clearContent();
            // Standing at the pad's centre keeps stillValid true until the player is moved away
            // further down.
            player.setPos(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);

            TeleporterMenu menu = new TeleporterMenu(881, inventory, pad);
            // Index 0 is the ghost icon slot and channel 0 means unlinked, as the same channel
            // value is shown as UNLINKED on the screen.
            check(menu.slots.size() == 37 && menu.stillValid(player) && menu.canConfigure() && menu.channel() == 0,
                    "Owner opens a37-slot menu with one ghost plus36player slots and an unlinked channel");
            // Each slot's 18-pixel square, from x to x+17, must fall inside the 244 by 238 frame
            // and start at row 20 or below.
            for (Slot slot : menu.slots) check(slot.x >= 1 && slot.y >= 20 && slot.x + 17 < 244 && slot.y + 17 < 238,
                    "Teleporter slots fit the native244x238bento layout");

            ItemStack sample = new ItemStack(Items.DIAMOND, 64);
            menu.setCarried(sample);
            // Clicking the ghost slot with 64 diamonds must leave all 64 on the cursor and store a
            // single diamond as the icon.
            menu.clicked(0, 0, ContainerInput.PICKUP, player);
            check(menu.getCarried().getCount() == 64 && menu.getCarried().is(Items.DIAMOND)
                            && pad.icon().getCount() == 1 && menu.icon().getCount() == 1,
                    "Clicking the ghost copies one icon without consuming any of the64carried diamonds");
            // getFirst is the ghost slot, and Shift-clicking it must return an empty stack so
            // nothing is moved out.
            check(!menu.slots.getFirst().mayPickup(player) && !menu.slots.getFirst().mayPlace(sample)
                            && menu.quickMoveStack(player, 0).isEmpty(),
                    "Ghost icon cannot be picked up, inserted into or Shift-clicked out");
            // Every other click type is tried on the ghost slot while the diamonds are still
            // carried, so none of them may empty the cursor or move a diamond into the inventory.
            for (ContainerInput action : new ContainerInput[]{
                    ContainerInput.SWAP, ContainerInput.THROW, ContainerInput.QUICK_MOVE,
                    ContainerInput.PICKUP_ALL, ContainerInput.QUICK_CRAFT}) {
                menu.clicked(0, 0, action, player);
            }
            check(menu.getCarried().getCount() == 64 && pad.icon().is(Items.DIAMOND) && pad.icon().getCount() == 1
                            && inventory.countItem(Items.DIAMOND) == 0,
                    "Number-key,throw,Shift-click,collect anddrag interactions cannot turn the icon into a real item");

            menu.setCarried(ItemStack.EMPTY);
            // With an empty cursor, the same click clears the icon and still creates no item.
            menu.clicked(0, 0, ContainerInput.PICKUP, player);
            check(pad.icon().isEmpty() && menu.icon().isEmpty() && inventory.countItem(Items.DIAMOND) == 0,
                    "Empty-cursor icon click clears only the sample");
            menu.setCarried(new ItemStack(Items.IRON_INGOT, 16));
            // Button 4 copies the carried stack as the icon, and the cursor must still hold all 16
            // ingots.
            check(menu.clickMenuButton(player, 4)
                            && pad.icon().is(Items.IRON_INGOT) && menu.getCarried().getCount() == 16,
                    "Validated cursor-copy action preserves the source stack");
            check(menu.clickMenuButton(player, 3) && pad.icon().isEmpty(),
                    "Owner clear action removes the icon");
            menu.setCarried(ItemStack.EMPTY);

            inventory.setItem(0, new ItemStack(Items.STONE, 12));
            // Menu slot 28 is inventory slot 0, the first hotbar slot: Shift-clicking it sends the
            // 12 stone to inventory slot 9, the first main-inventory slot.
            check(!menu.quickMoveStack(player, 28).isEmpty() && inventory.getItem(0).isEmpty()
                            && inventory.getItem(9).is(Items.STONE) && inventory.getItem(9).getCount() == 12,
                    "Hotbar Shift-click moves real items only into the player's main inventory");
            // Menu slot 1 is inventory slot 9, so the same stone goes back to slot 0 while the
            // ghost at index 0 stays empty.
            check(!menu.quickMoveStack(player, 1).isEmpty() && inventory.getItem(9).isEmpty()
                            && inventory.getItem(0).is(Items.STONE) && inventory.getItem(0).getCount() == 12
                            && pad.icon().isEmpty(),
                    "Player inventory Shift-click returns the same stack to the hotbar without changing the ghost");

            // 262,147 is above 65,535, so menu data limited to 16 bits could not report it
            // exactly.
            pad.energy.set(262_147);
            check(menu.energy() == 262_147
                            && menu.energyCapacity() == ModConfig.value("teleporter.energyCapacity")
                            && menu.energyCost() == ModConfig.value("teleporter.energyCost")
                            && menu.maxChannels() == ModConfig.value("teleporter.maximumChannels"),
                    "Paired menu data preserves full32-bitFE and synchronized cost,capacity,channel limits");

            // Button 1 moves the pad to a channel above 0, and button 2 sets it back to 0.
            check(menu.clickMenuButton(player, 1) && menu.channel() > 0
                            && menu.clickMenuButton(player, 2) && menu.channel() == 0,
                    "Owner channel and unlink actions operate on the real pad");
            check(!menu.clickMenuButton(player, -1) && !menu.clickMenuButton(player, 99),
                    "Unknown button IDs are rejected");

            // The second menu wraps the pad owned by the random UUID.
            TeleporterMenu readOnly = new TeleporterMenu(882, inventory, other);
            readOnly.setCarried(new ItemStack(Items.EMERALD, 32));
            readOnly.clicked(0, 0, ContainerInput.PICKUP, player);
            // Every configuring button must return false and leave the other pad unlinked and
            // without an icon, and the 32 emeralds must stay on the cursor.
            check(!readOnly.canConfigure() && !readOnly.clickMenuButton(player, 1)
                            && !readOnly.clickMenuButton(player, 2)
                            && !readOnly.clickMenuButton(player, 4)
                            && other.channel() == 0 && other.icon().isEmpty()
                            && readOnly.getCarried().getCount() == 32,
                    "A nearby nonowner may inspect but cannot change channels,unlink or overwrite an icon");
            readOnly.setCarried(ItemStack.EMPTY);

            // Moving 64 blocks east makes stillValid fail, so the menu opened earlier must now
            // refuse clicks and buttons too.
            player.setPos(pos.getX() + 64, pos.getY(), pos.getZ());
            menu.setCarried(new ItemStack(Items.GOLD_INGOT, 8));
            menu.clicked(0, 0, ContainerInput.PICKUP, player);
            check(!menu.stillValid(player) && !menu.clickMenuButton(player, 1)
                            && !menu.clickMenuButton(player, 4)
                            && pad.channel() == 0 && pad.icon().isEmpty()
                            && menu.getCarried().getCount() == 8,
                    "A distant player cannot mutate a previously opened pad menu");
            menu.setCarried(ItemStack.EMPTY);
        } finally {
            // Restores the position, replaces the inventory with the saved copies, then removes
            // both pads so later tests find the area as it was.
            player.setPos(oldPos);
            inventory.clearContent();
            for (int i = 0; i < previous.size(); i++) inventory.setItem(i, previous.get(i));
            level.removeBlock(pos, false);
            level.removeBlock(otherPos, false);
        }
        System.out.println("TELEPORTER MENU CHECK PASSED:37-slot bento layout, nonconsuming ghost/cursor samples, "
                + "drag/number-key/extraction guards, owner/distance validation, channel/unlink controls, realinventory "
                + "Shift-click and full32-bitFE synchronization.");
    }

    private TeleporterMenuGameChecks() {}
}
