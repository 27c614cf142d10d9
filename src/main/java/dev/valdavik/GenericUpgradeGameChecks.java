/*
 * Checks that the six upgrade slots are generic. Each of twelve upgrade items must fit any empty
 * slot and take effect there. Family caps count across all slots and trim the stack being placed.
 * Silk Touch excludes Fortune, ordinary items are rejected, and the menu has 78 slots with
 * shift-click keeping excess in the player's inventory. Items saved in slots 42 and 43 are moved
 * on load into free upgrade slots. If there is no room they stay there until a tick finds free
 * output space.
 */
package dev.valdavik;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

public final class GenericUpgradeGameChecks {
    private static void check(boolean ok, String message) {
        if (!ok) {
            throw new AssertionError(message);
        }
    }

    public static void run(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockState state = ValdaVik.MINER.get().defaultBlockState();
        // One item per family tested, with netherite tiers for area, speed and efficiency.
        Item[] all = {ValdaVik.RECOVERY.get(), ValdaVik.TANK.get(),
            ValdaVik.AREA_NETHERITE.get(), ValdaVik.SPEED_NETHERITE.get(),
            ValdaVik.EFFICIENCY_NETHERITE.get(), ValdaVik.SILK_TOUCH.get(),
            ValdaVik.FORTUNE_1.get(), ValdaVik.FORTUNE_2.get(),
            ValdaVik.FORTUNE_3.get(), ValdaVik.DIRT_REPLACEMENT.get(),
            ValdaVik.SAND_CRUSHER.get(), ValdaVik.GRAVEL_CRUSHER.get()};

        for (int slot = 0; slot < 6; ++slot) {
            for (Item item : all) {
                // A new machine for each pair keeps every slot empty, so no cap or exclusivity
                // rule can reject the placement.
                MinerBlockEntity machine = new MinerBlockEntity(BlockPos.ZERO, state);
                check(machine.canPlaceItem(slot, new ItemStack(item)), "Every upgrade fits every empty upgrade slot");
                machine.setItem(slot, new ItemStack(item));
                // Family numbers as the checks use them: 0 recovery, 3 area, 4 speed, 5
                // efficiency, 43 dirt replacement.
                int family = ValdaVik.upgradeFamily(new ItemStack(item));
                check(machine.upgradeCount(family) == 1, "Installed upgrade discovered regardless of position");
                if (family == 0) {
                    check(machine.fluidMode() && machine.unlockedTanks() == 1, "Fluid mode works in every slot");
                }
                if (family == 3) {
                    // One netherite area upgrade gives an area limit of 72.
                    check(machine.areaLimit() == 72, "Area tier works in every slot");
                }
                if (family == 4 || family == 5) {
                    check(machine.tier(family) == 4, "Speed and efficiency tier works in every slot");
                }
                if (family == 43) {
                    check(machine.dirtReplacement(), "Dirt upgrade works in every slot");
                }
            }
        }

        MinerBlockEntity machine = new MinerBlockEntity(BlockPos.ZERO, state);
        machine.setLevel(level);
        machine.setItem(0, new ItemStack(ValdaVik.SPEED.get(), 5));
        machine.setItem(5, new ItemStack(ValdaVik.SPEED.get(), 64));
        // The cap is 8 across all slots: 5 already in slot 0 leave room for 3, so the 64-stack in
        // slot 5 is cut to 3.
        check(machine.upgradeCount(4) == 8 && machine.getItem(5).getCount() == 3,
                "Speed cap applies across arbitrary slots");
        // At the cap, a different tier of the same family is still refused.
        check(!machine.canPlaceItem(2, new ItemStack(ValdaVik.SPEED_IRON.get())),
                "Mixed tiers cannot bypass a family cap");

        machine.setItem(1, new ItemStack(ValdaVik.TANK.get()));
        machine.setItem(4, new ItemStack(ValdaVik.TANK.get(), 64));
        // Tank cap is 2: one in slot 1 leaves room for one, so the 64-stack is cut to 1.
        check(machine.tankUpgradeCount() == 2 && machine.getItem(4).getCount() == 1,
                "Tank cap applies across arbitrary slots");

        machine.setItem(2, new ItemStack(ValdaVik.SILK_TOUCH.get()));
        check(!machine.canPlaceItem(3, new ItemStack(ValdaVik.FORTUNE_3.get())),
                "Silk Touch and Fortune remain exclusive across slots");
        // After this all six upgrade slots hold an item: speed, tank, silk touch, dirt, tank,
        // speed.
        machine.setItem(3, new ItemStack(ValdaVik.DIRT_REPLACEMENT.get()));
        check(!machine.canPlaceItem(0, new ItemStack(Items.STONE)), "Ordinary items are rejected");

        FakePlayer player = FakePlayerFactory.getMinecraft(level);
        MinerMenu menu = new MinerMenu(0, player.getInventory(), machine);
        // 6 upgrade + 36 output + 36 player slots; the two slots at 42 and 43 are not in the menu.
        check(menu.slots.size() == 78, "Exactly six upgrades plus 36 outputs plus 36 player slots");

        player.getInventory().setItem(0, new ItemStack(ValdaVik.RECOVERY.get()));
        // Menu index 69 is player inventory slot 0, the first hotbar slot (42 machine slots + 27
        // main inventory). An empty result means nothing moved, because all six upgrade slots are
        // taken.
        check(menu.quickMoveStack(player, 69).isEmpty()
                && player.getInventory().getItem(0).is(ValdaVik.RECOVERY.get()),
                "Seventh family cannot enter a full six-slot machine");

        machine.clearContent();
        machine.setItem(4, new ItemStack(ValdaVik.SPEED.get(), 5));
        player.getInventory().setItem(0, new ItemStack(ValdaVik.SPEED.get(), 64));
        menu.quickMoveStack(player, 69);
        // Only 3 of the 64 fit under the speed cap of 8, so 61 stay in the hotbar.
        check(machine.upgradeCount(4) == 8 && player.getInventory().getItem(0).getCount() == 61,
                "Shift-click keeps excess upgrades in player inventory");

        // Legacy utility slots migrate losslessly into generic slots. Full inventories keep the
        // overflow resident and the block entity opportunistically places it into real item output.
        machine.clearContent();
        // Slots 42 and 43 sit past the six upgrade and 36 output slots and hold items from the
        // older layout.
        machine.setItem(42, new ItemStack(ValdaVik.SILK_TOUCH.get()));
        machine.setItem(43, new ItemStack(ValdaVik.DIRT_REPLACEMENT.get()));
        CompoundTag save = machine.saveWithoutMetadata(level.registryAccess());
        MinerBlockEntity restored = new MinerBlockEntity(BlockPos.ZERO, state);
        restored.setLevel(level);
        restored.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), save));
        // After load, silk touch counts as installed and dirt replacement is active, and both old
        // slots are empty.
        check(restored.upgradeCount(42) == 1 && restored.dirtReplacement()
                && restored.getItem(42).isEmpty() && restored.getItem(43).isEmpty(),
                "Legacy utilities move into free generic slots");

        machine.clearContent();
        // Six single speed upgrades (6, under the cap of 8) fill every upgrade slot, and full
        // stone stacks fill every output slot, leaving no free space.
        for (int i = 0; i < 6; ++i) {
            machine.setItem(i, new ItemStack(ValdaVik.SPEED.get()));
        }
        for (int i = 6; i < 42; ++i) {
            machine.setItem(i, new ItemStack(Items.STONE, 64));
        }
        machine.setItem(42, new ItemStack(ValdaVik.SILK_TOUCH.get()));
        machine.setItem(43, new ItemStack(ValdaVik.DIRT_REPLACEMENT.get()));
        // Loading into the same restored entity again replaces its contents with this save.
        restored.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(),
                machine.saveWithoutMetadata(level.registryAccess())));
        check(restored.getItem(42).is(ValdaVik.SILK_TOUCH.get())
                && restored.getItem(43).is(ValdaVik.DIRT_REPLACEMENT.get()),
                "Full legacy inventories preserve overflow until space exists");
        restored.setItem(6, ItemStack.EMPTY);
        restored.setItem(7, ItemStack.EMPTY);
        // Freeing output slots 6 and 7 lets one tick move the two waiting items there, rather than
        // into upgrade slots.
        restored.tick();
        check(restored.getItem(6).is(ValdaVik.SILK_TOUCH.get())
                && restored.getItem(7).is(ValdaVik.DIRT_REPLACEMENT.get())
                && restored.getItem(42).isEmpty() && restored.getItem(43).isEmpty(),
                "Legacy overflow becomes recoverable in item output when space opens");

        // Clears the 61 speed upgrades left in the shared fake player's hotbar by the shift-click
        // check.
        player.getInventory().setItem(0, ItemStack.EMPTY);
        System.out.println("GENERIC UPGRADE CHECK PASSED: "
                + "every slot/type, global caps, exclusivity, six-slot restriction, hotbar transfers and lossless legacy migration.");
    }
}
