/*
 * Builds the compactor screen's slot layout and streams the machine's numbers to the client.
 * Thirteen server-side values are each split into two 16-bit data slots, kept on the client in
 * synced, and rejoined by scalar for the getter methods. The first 16 menu slots are added in the
 * same order as the block entity's container slots, so menu and container indices coincide for
 * them, which quickMoveStack and the upgrade slots rely on.
 */
package dev.valdavik;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class CompactorMenu extends AbstractContainerMenu {

    private final CompactorBlockEntity compactor;
    private final ContainerData data;

    public CompactorMenu(int id, Inventory inventory, BlockPos pos) {
        // Client-side constructor: looks up the block entity at pos in the player's level, and a
        // missing one reaches the null check below and throws.
        this(id, inventory, (CompactorBlockEntity) inventory.player.level().getBlockEntity(pos));
    }

    public CompactorMenu(int id, Inventory inventory, CompactorBlockEntity compactor) {
        super(ValdaVik.COMPACTOR_MENU.get(), id);
        if (compactor == null) throw new IllegalStateException("Missing compactor");
        this.compactor = compactor;

        this.data = new ContainerData() {
            // 26 entries hold 13 values as low and high halves, so value n lives at indices 2n and
            // 2n+1.
            private final int[] synced = new int[26];

            @Override
            public int getCount() {
                return synced.length;
            }

            @Override
            public int get(int index) {
                // The client returns what the server last sent; only the server computes live
                // values.
                if (inventory.player.level().isClientSide()) return synced[index];
                int value = switch (index / 2) {
                    case 0 -> (int) compactor.energy.getAmountAsLong();
                    case 1 -> compactor.progress();
                    case 2 -> compactor.status();
                    case 3 -> ModConfig.value("compactor.energyCapacity");
                    case 4 -> compactor.recipeTicks();
                    case 5 -> compactor.energyCost();
                    case 6 -> compactor.requiredInput();
                    // Falls back to the configured plate count so the screen shows an output count
                    // before any recipe is cached.
                    case 7 -> compactor.pendingOutputCount() > 0 ? compactor.pendingOutputCount()
                            : ModConfig.value("compactor.plateOutputCount");
                    case 8 -> compactor.pendingOutputCount();
                    // Only upgrade families 4 and 5 are synced; the getters below return 0 for any
                    // other family.
                    case 9 -> compactor.upgradeCount(4);
                    case 10 -> compactor.upgradeCount(5);
                    case 11 -> compactor.upgradeTier(4);
                    case 12 -> compactor.upgradeTier(5);
                    default -> 0;
                };
                // Each value is sent as two 16-bit halves: even index low, odd index high.
                return (index & 1) == 0 ? value & 0xFFFF : value >>> 16;
            }

            @Override
            public void set(int index, int value) {
                synced[index] = value;
            }
        };

        // Menu slot 0 is container slot 0 and takes only recipe candidates.
        addSlot(new Slot(compactor, 0, 38, 58) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return CompactorRecipes.isInputCandidate(stack);
            }
        });

        // Output slots 1 to 9 form a 3x3 grid that players can take from but never place into.
        for (int i = 0; i < 9; i++) {
            addSlot(new Slot(compactor, i + 1, 130 + 18 * (i % 3), 40 + 18 * (i / 3)) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return false;
                }
            });
        }

        for (int i = 0; i < CompactorBlockEntity.UPGRADE_SLOTS; i++) {
            int inventorySlot = CompactorBlockEntity.UPGRADE_START + i;
            // this.index is the menu index, which equals the container slot here because these
            // slots are added as menu slots 10 to 15.
            addSlot(new Slot(compactor, inventorySlot, 226 + 18 * (i % 3), 40 + 18 * (i / 3)) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return compactor.upgradeSlotLimit(this.index, stack) > 0;
                }

                @Override
                public int getMaxStackSize(ItemStack stack) {
                    // Caps each upgrade slot at the count that upgrade allows there.
                    return compactor.upgradeSlotLimit(this.index, stack);
                }
            });
        }

        // Player main inventory (inventory slots 9 to 35) becomes menu slots 16 to 42, and the
        // hotbar (0 to 8) becomes 43 to 51.
        for (int i = 0; i < 27; i++) addSlot(new Slot(inventory, i + 9, 76 + 18 * (i % 9), 152 + 18 * (i / 9)));
        for (int i = 0; i < 9; i++) addSlot(new Slot(inventory, i, 76 + 18 * i, 208));
        addDataSlots(data);
    }

    private int scalar(int index) {
        // Rejoins the halves: 100000 arrives as low 34464 and high 1, and 34464 | 1 << 16 gives
        // 100000; masking drops any bits above the low 16 of each half.
        return (data.get(index * 2) & 0xFFFF) | ((data.get(index * 2 + 1) & 0xFFFF) << 16);
    }

    public int energy() {
        return scalar(0);
    }

    public int progress() {
        return scalar(1);
    }

    public int status() {
        return scalar(2);
    }

    public int energyCapacity() {
        // Never zero, even before the first sync, so callers can use this and recipeTicks as
        // divisors.
        return Math.max(1, scalar(3));
    }

    public int recipeTicks() {
        return Math.max(1, scalar(4));
    }

    public int energyCost() {
        return scalar(5);
    }

    public int inputCount() {
        return scalar(6);
    }

    public int outputCount() {
        return scalar(7);
    }

    public int pendingOutputCount() {
        return scalar(8);
    }

    public int upgradeCount(int family) {
        return family == 4 ? scalar(9) : family == 5 ? scalar(10) : 0;
    }

    public int upgradeTier(int family) {
        return family == 4 ? scalar(11) : family == 5 ? scalar(12) : 0;
    }

    @Override
    public boolean stillValid(Player player) {
        return compactor.stillValid(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Out-of-range indices and empty slots return EMPTY, which tells the caller nothing moved.
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = this.slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        // Stacks in machine slots go to the player inventory, filling from the end of the hotbar
        // first.
        if (index < CompactorBlockEntity.SLOTS) {
            if (!moveItemStackTo(stack, CompactorBlockEntity.SLOTS,
                    CompactorBlockEntity.SLOTS + 36, true)) return ItemStack.EMPTY;
        } else if (MachineUpgradeInventory.accepts(stack)) {
            if (!moveItemStackTo(stack, CompactorBlockEntity.UPGRADE_START,
                    CompactorBlockEntity.SLOTS, false)) return ItemStack.EMPTY;
        } else if (CompactorRecipes.isInputCandidate(stack)) {
            if (!moveItemStackTo(stack, 0, 1, false)) return ItemStack.EMPTY;
        } else if (index < CompactorBlockEntity.SLOTS + 27) {
            if (!moveItemStackTo(stack, CompactorBlockEntity.SLOTS + 27,
                    CompactorBlockEntity.SLOTS + 36, false)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, CompactorBlockEntity.SLOTS,
                CompactorBlockEntity.SLOTS + 27, false)) return ItemStack.EMPTY;

        // Clears the source slot when the stack fully moved, otherwise notifies it of the reduced
        // stack; the returned copy is the stack as it was before the move.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        slot.onTake(player, stack);
        return copy;
    }
}
