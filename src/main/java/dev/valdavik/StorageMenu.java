/*
 * Backs the screen for a storage block on both sides: storage and player slots, channel buttons
 * and shift-click moves act on the block entity, while eight integers carry channel, permission,
 * fluid and config numbers to the client. On the server the data object computes each value live
 * from the block entity and config. On the client it returns whatever was last set into its array,
 * and the accessors rebuild 32-bit amount and capacity from 16-bit halves. Tanks add no storage
 * slots, which moves every player slot index to zero and changes how quick moves route stacks.
 */
package dev.valdavik;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.fluid.FluidStacksResourceHandler;

public final class StorageMenu extends AbstractContainerMenu {
    private final StorageBlockEntity storage;
    private final ContainerData data;

    /**
     * The block entity is looked up by position: a missing one reaches the other constructor as
     * null and is rejected there, and any other type fails the cast.
     */
    public StorageMenu(int id, Inventory inventory, BlockPos pos) {
        this(id, inventory, (StorageBlockEntity) inventory.player.level().getBlockEntity(pos));
    }

    public StorageMenu(int id, Inventory inventory, StorageBlockEntity storage) {
        super(ValdaVik.STORAGE_MENU.get(), id);
        if (storage == null) throw new IllegalStateException("Missing storage block");
        this.storage = storage;
        data = new ContainerData() {
            // Client-side copy of the eight words, filled through set.
            private final int[] synced = new int[8];

            @Override public int getCount() {
                return 8;
            }

            @Override public void set(int index, int value) {
                synced[index] = value;
            }

            @Override public int get(int index) {
                // On the client, get returns the stored copy; everything below runs only on the
                // server.
                if (inventory.player.level().isClientSide()) return synced[index];
                FluidStacksResourceHandler handler = storage.contents().fluids;
                // The long amount is narrowed to int before being split into two words.
                int amount = (int) handler.getAmountAsLong(0);
                int capacity = ModConfig.storageTankCapacity();
                return switch (index) {
                    case 0 -> storage.channel();
                    case 1 -> storage.canConfigure(inventory.player) ? 1 : 0;
                    case 2 -> BuiltInRegistries.FLUID.getId(handler.getResource(0).getFluid());
                    // Amount and capacity are split into two 16-bit words each.
                    case 3 -> amount & 0xffff;
                    // Unsigned shift yields the high word: an amount of 70,000 (0x11170) sends
                    // 4,464 at index 3 and 1 at index 4.
                    case 4 -> amount >>> 16;
                    case 5 -> capacity & 0xffff;
                    case 6 -> capacity >>> 16;
                    case 7 -> ModConfig.maxChannels();
                    default -> 0;
                };
            }
        };
        // Tanks expose no storage slots, only the player inventory.
        // Nine columns 18 pixels apart: slot i sits in column i % 9 and row i / 9, starting at y
        // 42.
        if (!isTank()) for (int i = 0; i < StorageContents.SLOTS; i++) addSlot(new Slot(storage, i, 8 + 18 * (i % 9), 42 + 18 * (i / 9)));
        // Main inventory uses container indices 9 to 35 in three rows from y 166, then the hotbar,
        // indices 0 to 8, at y 224; these 36 menu slots always follow any storage slots.
        for (int i = 0; i < 27; i++) addSlot(new Slot(inventory, i + 9, 8 + 18 * (i % 9), 166 + 18 * (i / 9)));
        for (int i = 0; i < 9; i++) addSlot(new Slot(inventory, i, 8 + 18 * i, 224));
        addDataSlots(data);
    }

    public boolean isTank() {
        return storage.isTank();
    }

    public boolean linked() {
        return storage.linked();
    }

    public int channel() {
        // Zero or negative values, as before any data arrives, read as channel 1.
        return Math.max(1, data.get(0));
    }

    public int maxChannels() {
        return Math.max(1, data.get(7));
    }

    public int fluidCapacity() {
        // Masking keeps only the low 16 bits, so a word read back as a negative value still adds
        // its unsigned bits; the result is at least 1.
        int low = data.get(5) & 0xffff;
        int high = data.get(6) & 0xffff;
        return Math.max(1, low | (high << 16));
    }

    public boolean canConfigure() {
        return data.get(1) != 0;
    }

    /** Fluid registry id, synced as a single unsigned 16-bit word. */
    public int fluidId() {
        return data.get(2) & 0xffff;
    }

    /** Container data syncs 16-bit values, so the amount is reassembled from two words. */
    public int fluidAmount() {
        int low = data.get(3) & 0xffff;
        int high = data.get(4) & 0xffff;
        return low | (high << 16);
    }

    @Override public boolean stillValid(Player player) {
        return storage.stillValid(player);
    }

    @Override public boolean clickMenuButton(Player player, int id) {
        // Button 0 steps the channel down and button 1 up; any other id, or a player failing
        // stillValid, returns false without calling changeChannel.
        return stillValid(player) && (id == 0 || id == 1) && storage.changeChannel(player, id == 0 ? -1 : 1);
    }

    @Override public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        // moveItemStackTo shrinks stack in place, so this copy is what gets returned as the moved
        // stack.
        ItemStack original = stack.copy();
        // top is the menu index where the 36 player slots begin; for tanks it is 0 and moves
        // shuffle between main inventory and hotbar instead.
        int top = isTank() ? 0 : StorageContents.SLOTS;
        if (top > 0) {
            boolean topToInventory = index < top;
            // A storage slot empties into the player range, filling from its end because reverse
            // is true; a player slot goes into storage slots 0 to top - 1.
            if (!moveItemStackTo(stack, topToInventory ? top : 0, topToInventory ? top + 36 : top,
                topToInventory)) return ItemStack.EMPTY;
        }
        else {
            // Tank example: index 30 is a hotbar slot and moves into 0 to 26, while index 5 moves
            // into the hotbar range 27 to 35.
            boolean inventoryToHotbar = index < 27;
            if (!moveItemStackTo(stack, inventoryToHotbar ? 27 : 0, inventoryToHotbar ? 36 : 27,
                false)) return ItemStack.EMPTY;
        }
        // A fully moved stack clears the slot; a partial move keeps the shrunken stack and only
        // marks the slot changed.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        slot.onTake(player, stack);
        return original;
    }
}
