/*
 * Builds the smelter's container menu on both sides: it lays out machine and player slots, syncs
 * twenty integer readings, and routes shift-clicks. On the server the data object reads live
 * values from the block entity; on the client it holds what sync delivered, and the accessors
 * rebuild each reading from two 16-bit halves. The enable checks that hide machine slots also gate
 * placement and shift-click routing, so slot layout, enable rules and the hardcoded inventory
 * ranges must change together.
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

public final class SmelterMenu extends AbstractContainerMenu {
    private final SmelterBlockEntity machine;
    private final ContainerData data;

    /**
     * Resolves the block entity at pos; when none is there the cast passes null on, and the other
     * constructor's check rejects it.
     */
    public SmelterMenu(int id, Inventory inventory, BlockPos pos) {
        this(id, inventory, (SmelterBlockEntity)inventory.player.level().getBlockEntity(pos));
    }

    public SmelterMenu(int id, Inventory inventory, SmelterBlockEntity machine) {
        super(ValdaVik.SMELTER_MENU.get(), id);
        if (machine == null) throw new IllegalStateException("Missing smelter");
        this.machine = machine;
        this.data = new ContainerData() {
            // Two entries per reading, twenty readings in all; on the client get returns only what
            // set stored here.
            private final int[] synced = new int[40];
            @Override public int getCount() { return synced.length; }
            @Override public void set(int index, int value) { synced[index] = value; }
            @Override public int get(int index) {
                if (inventory.player.level().isClientSide()) return synced[index];
                // The reading number is index / 2, so both halves recompute the same value and
                // keep their own part: 70000 (0x11170) is sent as 4464 at the even index and 1 at
                // the odd one.
                int value = switch (index / 2) {
                    case 0 -> (int)machine.energy.getAmountAsLong();
                    case 1 -> machine.progress();
                    case 2 -> machine.status();
                    case 3 -> ModConfig.value("smelter.energyCapacity");
                    case 4 -> machine.recipeTicks();
                    case 5 -> machine.energyCost();
                    case 6 -> 1;
                    case 7 -> machine.pendingOutputCount();
                    case 8 -> machine.pendingOutputCount();
                    case 9 -> machine.upgradeCount(4);
                    case 10 -> machine.upgradeCount(5);
                    case 11 -> machine.upgradeTier(4);
                    case 12 -> machine.upgradeTier(5);
                    case 13 -> machine.extraSlots();
                    case 14 -> machine.upgradeCount(3);
                    case 15 -> machine.upgradeTier(3);
                    case 16 -> machine.hasElectricUpgrade() ? 1 : 0;
                    case 17 -> machine.fuelBurnRemaining();
                    case 18 -> machine.fuelBurnTotal();
                    case 19 -> machine.fuelUsePermille();
                    default -> 0;
                };
                // Each value is synced as two 16-bit halves: even index low, odd index high.
                return (index & 1) == 0 ? value & 0xffff : value >>> 16;
            }
        };

        // At most one slot is added per container index, in order, so machine menu indices equal
        // container indices while every index matches a branch; moveInputs and the shift-click
        // ranges depend on that.
        for (int index = 0; index < SmelterBlockEntity.SLOTS; index++) {
            final int slotIndex = index;
            if (SmelterBlockEntity.isUpgradeSlot(index)) {
                int n = index - SmelterBlockEntity.UPGRADE_START;
                // Three-column grid; upgradeSlotLimit both admits a stack (limit above 0) and caps
                // how many of it the slot holds.
                addSlot(new Slot(machine, index, 246 + 18 * (n % 3), 36 + 18 * (n / 3)) {
                    @Override public boolean mayPlace(ItemStack stack) { return machine.upgradeSlotLimit(slotIndex, stack) > 0; }
                    @Override public int getMaxStackSize(ItemStack stack) { return machine.upgradeSlotLimit(slotIndex, stack); }
                });
            } else if (SmelterBlockEntity.isInputSlot(index)) {
                // Index 0 is cell 0 and extras from 18 continue after it, so 18 takes cell 1 at
                // (32, 36) and 21 starts row two at (14, 54).
                int n = index == 0 ? 0 : index - 18 + 1;
                int sx = 14 + 18 * (n % 4), sy = 36 + 18 * (n / 4);
                // Index 17, enabled only in electric mode, sits outside the four-column grid.
                if (index == 17) {
                    sx = 70;
                    sy = 118;
                }
                addSlot(new Slot(machine, index, sx, sy) {
                    // A disabled slot stays shown while it holds items so they can be removed, but
                    // it accepts nothing new.
                    @Override public boolean isActive() { return inputEnabled(slotIndex) || hasItem(); }
                    @Override public boolean mayPlace(ItemStack stack) {
                        return inputEnabled(slotIndex) && SmelterRecipes.isInputCandidate(stack, inventory.player.level());
                    }
                });
            } else if (SmelterBlockEntity.isOutputSlot(index)) {
                // Five-column grid: base outputs use cell index - 1 and extras from 34 continue at
                // cell 9; index 33 would compute cell 8, which index 9 already uses, so it takes
                // cell 24 at (210, 108).
                int n = index < SmelterBlockEntity.OUTPUT_END ? index - 1 : index - 34 + 9;
                if (index == 33) n = 24;
                addSlot(new Slot(machine, index, 138 + 18 * (n % 5), 36 + 18 * (n / 5)) {
                    @Override public boolean isActive() { return outputEnabled(slotIndex) || hasItem(); }
                    @Override public boolean mayPlace(ItemStack stack) { return false; }
                });
            } else if (index == SmelterBlockEntity.FUEL_SLOT) {
                addSlot(new Slot(machine, index, 38, 118) {
                    // In electric mode any fuel left here can still be taken out, but no more can
                    // be placed.
                    @Override public boolean isActive() { return !electric() || hasItem(); }
                    @Override public boolean mayPlace(ItemStack stack) { return !electric() && machine.isFuel(stack); }
                });
            }
        }

        // Main inventory (container 9 to 35) then hotbar (0 to 8), which quickMoveStack addresses
        // as menu 49 to 75 and 76 to 84, counting on exactly 49 machine slots before them.
        for (int i = 0; i < 27; i++) {
            addSlot(new Slot(inventory, i + 9, 78 + 18 * (i % 9), 154 + 18 * (i / 9)));
        }
        for (int i = 0; i < 9; i++) addSlot(new Slot(inventory, i, 78 + 18 * i, 210));
        addDataSlots(data);
    }

    /**
     * Masking each half to 16 bits means a half stored as a negative number cannot spill into the
     * other, so -1, sent as 0xffff twice, rebuilds as -1.
     */
    private int scalar(int index) {
        return (data.get(index * 2) & 0xffff) | ((data.get(index * 2 + 1) & 0xffff) << 16);
    }

    public int energy() { return scalar(0); }
    public int progress() { return scalar(1); }
    public int status() { return scalar(2); }
    /**
     * Clamped to at least 1 so the screen's bar and percentage never divide by zero.
     */
    public int energyCapacity() { return Math.max(1, scalar(3)); }
    public int recipeTicks() { return Math.max(1, scalar(4)); }
    public int energyCost() { return scalar(5); }
    /**
     * Mirrors inputEnabled: two extra slots in electric mode enable inputs 0, 17, 18 and 19, four
     * in all.
     */
    public int inputCount() { return 1 + extraSlots() + (electric() ? 1 : 0); }
    public int outputCount() { return 9 + extraSlots() + (electric() ? 1 : 0); }
    public int minYield() { return scalar(6); }
    public int maxYield() { return scalar(7); }
    public int pendingYield() { return scalar(8); }
    public int pendingOutputCount() { return scalar(8); }
    public int extraSlots() { return scalar(13); }
    /**
     * Families 3, 4 and 5 map to readings 14, 9 and 10 here and to 15, 11 and 12 for tiers; any
     * other family gives 0.
     */
    public int upgradeCount(int family) {
        return family == 3 ? scalar(14) : family == 4 ? scalar(9)
                : family == 5 ? scalar(10) : 0;
    }
    public int upgradeTier(int family) {
        return family == 3 ? scalar(15) : family == 4 ? scalar(11)
                : family == 5 ? scalar(12) : 0;
    }
    public boolean electric() { return scalar(16) != 0; }
    public int fuelBurnRemaining() { return scalar(17); }
    public int fuelBurnTotal() { return scalar(18); }
    public int fuelUsePermille() { return scalar(19); }
    public boolean inputEnabled(int index) {
        return index == 0 || (index == 17 && electric())
                || index >= 18 && index < 18 + extraSlots();
    }
    public boolean outputEnabled(int index) {
        return index > 0 && index < SmelterBlockEntity.OUTPUT_END || (index == 33 && electric())
                || index >= 34 && index < 34 + extraSlots();
    }

    @Override public boolean stillValid(Player player) { return machine.stillValid(player); }

    /**
     * Tries one enabled input at a time in index order and stops once the stack is empty, so
     * disabled inputs between enabled ones are skipped; returns true if any slot took items.
     */
    private boolean moveInputs(ItemStack stack) {
        boolean changed = false;
        for (int i = 0; i < SmelterBlockEntity.SLOTS && !stack.isEmpty(); i++) {
            if (inputEnabled(i)) changed |= moveItemStackTo(stack, i, i + 1, false);
        }
        return changed;
    }

    /**
     * Machine slots empty into the player inventory, hotbar end first. Player items take only the
     * first matching branch (upgrade, smeltable input, fuel outside electric mode), so a match
     * that cannot fit leaves the stack in place instead of trying the next; anything else swaps
     * between main inventory and hotbar.
     */
    @Override public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        // Hidden or empty slots move nothing.
        if (!slot.isActive() || !slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem(), original = stack.copy();
        if (index < SmelterBlockEntity.SLOTS) {
            if (!moveItemStackTo(stack, 49, 85, true)) {
                return ItemStack.EMPTY;
            }
        } else if (ValdaVik.upgradeFamily(stack) == 3
                || MachineUpgradeInventory.accepts(stack) || ValdaVik.upgradeFamily(stack) == 50) {
            if (!moveItemStackTo(stack, SmelterBlockEntity.UPGRADE_START, SmelterBlockEntity.UPGRADE_START + SmelterBlockEntity.UPGRADE_SLOTS, false)) return ItemStack.EMPTY;
        } else if (SmelterRecipes.isInputCandidate(stack, player.level())) {
            if (!moveInputs(stack)) return ItemStack.EMPTY;
        } else if (!electric() && machine.isFuel(stack)) {
            if (!moveItemStackTo(stack, SmelterBlockEntity.FUEL_SLOT, SmelterBlockEntity.FUEL_SLOT + 1, false)) {
                return ItemStack.EMPTY;
            }
        } else if (index < 76) {
            if (!moveItemStackTo(stack, 76, 85, false)) {
                return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(stack, 49, 76, false)) {
            return ItemStack.EMPTY;
        }
        // Returning the pre-move copy tells the caller that items moved.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        slot.onTake(player, stack);
        return original;
    }
}
