/*
 * Container menu for the processor with OUTPUT_END output slots that refuse player placement,
 * UPGRADE_SLOTS upgrade slots limited by the processor, then 27 main and 9 hotbar player slots, in
 * that order. A 32-entry ContainerData carries sixteen integer values as pairs of 16-bit halves.
 * On the server, get reads the processor and ModConfig live; on the client, it returns what set
 * stored. scalar rejoins each pair for the public getters. quickMoveStack routes shift-clicks
 * between the slot ranges using hard-coded bounds that match this 51-slot layout.
 */
package dev.valdavik;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class ProcessorMenu extends AbstractContainerMenu {
    private final ProcessorBlockEntity processor;
    private final ContainerData data;

    /**
     * Looks up the block entity in the player's level. A different block entity type fails the
     * cast, and an empty position reaches the null check in the other constructor as null.
     */
    public ProcessorMenu(int id, Inventory inventory, BlockPos position) {
        this(id, inventory, (ProcessorBlockEntity) inventory.player.level().getBlockEntity(position));
    }

    public ProcessorMenu(int id, Inventory inventory, ProcessorBlockEntity processor) {
        super(ValdaVik.PROCESSOR_MENU.get(), id);
        if (processor == null) throw new IllegalStateException("Missing fluid processor");
        this.processor = processor;
        this.data = new ContainerData() {
            // Sixteen values, two entries each.
            private final int[] synced = new int[32];

            @Override public int getCount() { return synced.length; }
            @Override public void set(int index, int value) { synced[index] = value; }

            @Override public int get(int index) {
                // Only the server computes values; the client returns whatever set received during
                // sync.
                if (inventory.player.level().isClientSide()) return synced[index];
                int fe = (int) processor.energy.getAmountAsLong();
                // index / 2 picks the value and the low bit picks the half, so entries 4 and 5
                // both read FE.
                int value = switch (index / 2) {
                    case 0 -> processor.water();
                    case 1 -> processor.lava();
                    case 2 -> fe;
                    case 3 -> processor.progress();
                    case 4 -> processor.status();
                    case 5 -> ModConfig.processorTankCapacity();
                    case 6 -> ModConfig.processorEnergyCapacity();
                    case 7 -> processor.recipeTicks();
                    case 8 -> processor.energyCost();
                    case 9 -> ModConfig.processorWaterCost();
                    case 10 -> ModConfig.processorLavaCost();
                    case 11 -> ModConfig.value("processor.obsidianPerRecipe");
                    case 12 -> processor.upgradeCount(4);
                    case 13 -> processor.upgradeCount(5);
                    case 14 -> processor.upgradeTier(4);
                    case 15 -> processor.upgradeTier(5);
                    default -> 0;
                };
                // vanilla's single ContainerData list is short-based; preserve full
                // 32-bit values/capacities while decoding with unsigned halves.
                return (index & 1) == 0 ? value & 0xFFFF : value >>> 16;
            }
        };
        // Outputs form a three-column grid at 18-pixel spacing. mayPlace returning false blocks
        // players from inserting while still letting them take items.
        for (int index = 0; index < ProcessorBlockEntity.OUTPUT_END; index++) addSlot(new Slot(processor, index, 130 + (index % 3) * 18, 40 + (index / 3) * 18) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }
        });
        for (int index = 0; index < ProcessorBlockEntity.UPGRADE_SLOTS; index++) {
            // The processor's per-slot limit decides both whether an item is accepted (limit above
            // 0) and how many fit in one stack.
            addSlot(new Slot(processor, ProcessorBlockEntity.UPGRADE_START + index, 226 + (index % 3) * 18, 40 + (index / 3) * 18) {
                @Override public boolean mayPlace(ItemStack stack) {
                    return processor.upgradeSlotLimit(this.index, stack) > 0;
                }

                @Override public int getMaxStackSize(ItemStack stack) {
                    return processor.upgradeSlotLimit(this.index, stack);
                }
            });
        }
        // Player main inventory uses container indexes 9 to 35. The hotbar, indexes 0 to 8, is
        // added last, so it occupies menu indexes 42 to 50.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(inventory, column + row * 9 + 9, 76 + column * 18, 152 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) addSlot(new Slot(inventory, column, 76 + column * 18, 208));
        addDataSlots(data);
    }

    /**
     * Both halves are masked to 0..65535 before joining, so a half held as a negative int cannot
     * spread sign bits. For example, entries 1 and 2 give 1 | 2 << 16 = 131073.
     */
    private int scalar(int valueIndex) {
        return data.get(valueIndex * 2) & 0xFFFF | (data.get(valueIndex * 2 + 1) & 0xFFFF) << 16;
    }
    public int water() { return scalar(0); }
    public int lava() { return scalar(1); }
    public int energy() { return scalar(2); }
    public int progress() { return scalar(3); }
    public int status() { return scalar(4); }
    /**
     * These three getters never return less than 1, including before the first sync when every
     * entry is still 0.
     */
    public int tankCapacity() { return Math.max(1, scalar(5)); }
    public int energyCapacity() { return Math.max(1, scalar(6)); }
    public int recipeTicks() { return Math.max(1, scalar(7)); }
    public int energyCost() { return scalar(8); }
    public int waterCost() { return scalar(9); }
    public int lavaCost() { return scalar(10); }
    public int outputCount() { return scalar(11); }
    /**
     * Only families 4 and 5 are synced; any other family reads 0.
     */
    public int upgradeCount(int family) { return family == 4 ? scalar(12) : family == 5 ? scalar(13) : 0; }
    public int upgradeTier(int family) { return family == 4 ? scalar(14) : family == 5 ? scalar(15) : 0; }

    @Override public boolean stillValid(Player player) { return processor.stillValid(player); }

    @Override
    public ItemStack quickMoveStack(Player player, int sourceIndex) {
        // Returning EMPTY tells the caller that nothing moved.
        if (sourceIndex < 0 || sourceIndex >= slots.size()) return ItemStack.EMPTY;
        Slot sourceSlot = slots.get(sourceIndex);
        if (!sourceSlot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = sourceSlot.getItem(), original = stack.copy();
        // Items leaving the processor fill player slots from index 50 downward, hotbar first.
        if (sourceIndex < ProcessorBlockEntity.SLOTS) {
            if (!moveItemStackTo(stack, ProcessorBlockEntity.SLOTS, 51, true)) return ItemStack.EMPTY;
        } else if (MachineUpgradeInventory.accepts(stack)) {
            if (!moveItemStackTo(stack, ProcessorBlockEntity.UPGRADE_START, ProcessorBlockEntity.SLOTS, false)) return ItemStack.EMPTY;
        } else if (sourceIndex < 42) {
            if (!moveItemStackTo(stack, 42, 51, false)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, ProcessorBlockEntity.SLOTS, 42, false)) return ItemStack.EMPTY;
        // A fully moved stack empties the source slot; a partly moved one only marks it changed.
        if (stack.isEmpty()) sourceSlot.setByPlayer(ItemStack.EMPTY);
        else sourceSlot.setChanged();
        sourceSlot.onTake(player, stack);
        // Returns the copy taken before moving.
        return original;
    }
}
