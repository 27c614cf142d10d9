/*
 * Provides the Harvester container menu: six upgrade slots, nine seed inputs, eighteen output-only
 * slots and one hoe slot, followed by 27 player inventory slots and 9 hotbar slots. Machine state
 * is synced through a 34-entry ContainerData that splits each of 17 int values into a low and a
 * high 16-bit half. On the server, get reads the live machine; on the client, it returns what was
 * received, and scalar rebuilds each value for the getters. Button clicks start or stop the
 * machine, and shift-click routes stacks between machine slots and the player inventory.
 */
package dev.valdavik;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class HarvesterMenu extends AbstractContainerMenu {
    private final HarvesterBlockEntity machine;
    private final ContainerData data;

    /**
     * Builds the menu from a position. A missing block entity fails the null check, and a block
     * entity of another type throws at the cast.
     */
    public HarvesterMenu(int id, Inventory inv, BlockPos pos) {
        this(id, inv, (HarvesterBlockEntity) inv.player.level().getBlockEntity(pos));
    }

    public HarvesterMenu(int id, Inventory inv, HarvesterBlockEntity machine) {
        super(ValdaVik.HARVESTER_MENU.get(), id);
        if (machine == null) throw new IllegalStateException("Missing harvester");
        this.machine = machine;
        data = new ContainerData() {
            private final int[] synced = new int[34];
            public int getCount() { return synced.length; }
            public void set(int index, int value) { synced[index] = value; }
            public int get(int index) {
                if (inv.player.level().isClientSide()) return synced[index];
                // index / 2 selects the value and the low bit of index selects the half. For
                // example, energy 70000 is sent as index 0 = 70000 & 65535 = 4464 and index 1 =
                // 70000 >>> 16 = 1.
                int value = switch (index / 2) {
                    case 0 -> (int) machine.energy.getAmountAsLong();
                    case 1 -> machine.progress();
                    case 2 -> machine.status();
                    case 3 -> machine.running() ? 1 : 0;
                    case 4 -> machine.plotSide();
                    case 5 -> machine.area().minX();
                    case 6 -> machine.area().minZ();
                    case 7 -> machine.getBlockPos().getX();
                    case 8 -> machine.getBlockPos().getY();
                    case 9 -> machine.getBlockPos().getZ();
                    case 10 -> ModConfig.value("harvester.energyCapacity");
                    case 11 -> machine.operationTicks();
                    case 12 -> machine.energyCost();
                    case 13 -> machine.speedUnits();
                    case 14 -> machine.upgradeCount(3);
                    case 15 -> machine.upgradeCount(4);
                    case 16 -> machine.upgradeCount(5);
                    default -> 0;
                };
                return (index & 1) == 0 ? value & 65535 : value >>> 16;
            }
        };

        for (int i = 0; i < 6; i++) {
            int index = i;
            // Upgrade slots need a positive per-slot limit, and family-3 upgrades are refused
            // while the machine runs. Pickup and stack size follow the machine's per-slot rules.
            addSlot(new Slot(machine, i, 13 + 18 * i, 50) {
                public boolean mayPlace(ItemStack stack) {
                    return machine.upgradeSlotLimit(index, stack) > 0
                            && (!machine.running() || ValdaVik.upgradeFamily(stack) != 3);
                }
                public boolean mayPickup(net.minecraft.world.entity.player.Player player) {
                    return machine.mayRemoveUpgrade(index);
                }
                public int getMaxStackSize(ItemStack stack) { return machine.upgradeSlotLimit(index, stack); }
            });
        }
        for (int i = 0; i < 9; i++) {
            // Seed inputs form a 3×3 grid and accept only stacks that isSeed approves.
            addSlot(new Slot(machine, HarvesterBlockEntity.SEED_START + i, 13 + 18 * (i % 3), 95 + 18 * (i / 3)) {
                public boolean mayPlace(ItemStack stack) { return HarvesterBlockEntity.isSeed(stack); }
            });
        }
        for (int i = 0; i < 18; i++) {
            // Output slots refuse all insertion, so only the machine fills them; they sit in 6
            // columns and 3 rows.
            addSlot(new Slot(machine, HarvesterBlockEntity.OUTPUT_START + i, 159 + 18 * (i % 6), 95 + 18 * (i / 6)) {
                public boolean mayPlace(ItemStack stack) { return false; }
            });
        }
        // Both getMaxStackSize overloads return 1, so the slot holds a single hoe.
        addSlot(new Slot(machine, HarvesterBlockEntity.HOE_SLOT, 104, 108) {
            public boolean mayPlace(ItemStack stack) { return HarvesterBlockEntity.isHoe(stack); }
            public int getMaxStackSize() { return 1; }
            public int getMaxStackSize(ItemStack stack) { return 1; }
        });

        // Player main inventory uses container indices 9..35 and the hotbar uses 0..8.
        // quickMoveStack relies on the main inventory occupying menu indices SLOTS..SLOTS+26 and
        // the hotbar SLOTS+27..SLOTS+35.
        for (int i = 0; i < 27; i++) addSlot(new Slot(inv, i + 9, 84 + 18 * (i % 9), 185 + 18 * (i / 9)));
        for (int i = 0; i < 9; i++) addSlot(new Slot(inv, i, 84 + 18 * i, 243));
        addDataSlots(data);
    }

    /**
     * Masking both halves keeps sign extension out of the result. For example, halves 4464 and 1
     * give 70000.
     */
    private int scalar(int index) {
        return (data.get(index * 2) & 65535) | ((data.get(index * 2 + 1) & 65535) << 16);
    }

    public int energy() { return scalar(0); }
    public int progress() { return scalar(1); }
    public int status() { return scalar(2); }
    public boolean running() { return scalar(3) != 0; }
    /**
     * Before the first sync every value is 0. The floor of 1 keeps this side length, and the
     * capacity and tick count below, from being zero.
     */
    public int plotSide() { return Math.max(1, scalar(4)); }
    public int minX() { return scalar(5); }
    public int minZ() { return scalar(6); }
    public BlockPos machinePos() { return new BlockPos(scalar(7), scalar(8), scalar(9)); }
    public int energyCapacity() { return Math.max(1, scalar(10)); }
    public int operationTicks() { return Math.max(1, scalar(11)); }
    public int energyCost() { return scalar(12); }
    public int speedUnits() { return scalar(13); }

    /**
     * Button 0 starts the machine and button 1 stops it. Any other id, or a player who can no
     * longer use the machine, is rejected.
     */
    public boolean clickMenuButton(net.minecraft.world.entity.player.Player player, int id) {
        if (!stillValid(player) || id < 0 || id > 1) return false;
        machine.setRunning(id == 0);
        return true;
    }

    public boolean stillValid(net.minecraft.world.entity.player.Player player) {
        return machine.stillValid(player);
    }

    /**
     * Machine stacks go to the player inventory, filling from the hotbar end. Player stacks are
     * tried as hoe, then upgrade, then seed, and anything else moves between main inventory and
     * hotbar. A stack matched as hoe, upgrade or seed that does not fit stays put rather than
     * falling through to the inventory swap. Returning EMPTY signals that nothing moved.
     */
    public ItemStack quickMoveStack(net.minecraft.world.entity.player.Player player, int index) {
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        // Checking mayPickup stops shift-click from pulling upgrades the machine will not release.
        if (!slot.hasItem() || !slot.mayPickup(player)) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        int machineEnd = HarvesterBlockEntity.SLOTS;
        if (index < machineEnd) {
            if (!moveItemStackTo(stack, machineEnd, machineEnd + 36, true)) return ItemStack.EMPTY;
        } else if (HarvesterBlockEntity.isHoe(stack)) {
            if (!moveItemStackTo(stack, HarvesterBlockEntity.HOE_SLOT, HarvesterBlockEntity.HOE_SLOT + 1, false)) {
                return ItemStack.EMPTY;
            }
        } else if (HarvesterBlockEntity.acceptsUpgrade(stack)) {
            if (!moveItemStackTo(stack, 0, 6, false)) return ItemStack.EMPTY;
        } else if (HarvesterBlockEntity.isSeed(stack)) {
            if (!moveItemStackTo(stack, HarvesterBlockEntity.SEED_START, HarvesterBlockEntity.OUTPUT_START, false)) {
                return ItemStack.EMPTY;
            }
        } else if (index < machineEnd + 27) {
            if (!moveItemStackTo(stack, machineEnd + 27, machineEnd + 36, false)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, machineEnd, machineEnd + 27, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        slot.onTake(player, stack);
        return original;
    }
}
