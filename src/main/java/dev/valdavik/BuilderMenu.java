/*
 * Backs the builder's screen with 43 slots and a 48-entry synced data table, so the client can
 * show the machine's state and edit the Shape Card held in the machine's slot 0. On the server,
 * each data read is computed live from the block entity. On the client, reads return whatever the
 * sync wrote through set. Typed getters rebuild full ints from pairs of 16-bit halves. Card edits,
 * start/stop/mode buttons and Shift-click routing all run on the server against the same machine,
 * and card changes are refused while it is running.
 */
package dev.valdavik;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** 43-slot builder menu with portable Shape Card editing and manual upgrades. */
public final class BuilderMenu extends AbstractContainerMenu {
    private final BuilderBlockEntity machine;
    private final ContainerData data;

    public BuilderMenu(int id, Inventory inv, BlockPos pos) {
        // Throws ClassCastException if the block entity at pos is not a builder; a missing one
        // arrives as null and is rejected by the next constructor.
        this(id, inv, (BuilderBlockEntity) inv.player.level().getBlockEntity(pos));
    }

    public BuilderMenu(int id, Inventory inv, BuilderBlockEntity machine) {
        super(ValdaVik.BUILDER_MENU.get(), id);
        if (machine == null) throw new IllegalStateException("Missing builder");
        this.machine = machine;
        data = new ContainerData() {
            // Holds 24 ints stored as 48 half-words: entry 2n has the low 16 bits of value n and
            // entry 2n+1 has the high 16 bits.
            private final int[] synced = new int[48];

            @Override
            public int getCount() {
                return synced.length;
            }

            @Override
            public void set(int index, int value) {
                synced[index] = value;
            }

            @Override
            public int get(int index) {
                // Only the server side reads the machine; the client's copy is filled by set as
                // sync updates arrive.
                if (inv.player.level().isClientSide()) return synced[index];
                ShapeCardData s = machine.settings();
                int value = switch (index / 2) {
                    case 0 -> (int) machine.energy.getAmountAsLong();
                    case 1 -> machine.progress();
                    case 2 -> machine.status();
                    case 3 -> machine.running() ? 1 : 0;
                    case 4 -> machine.mode();
                    case 5 -> s.shape().ordinal();
                    case 6 -> s.hollow() ? 1 : 0;
                    case 7 -> s.width();
                    case 8 -> s.height();
                    case 9 -> s.length();
                    case 10 -> s.offsetX();
                    case 11 -> s.offsetY();
                    case 12 -> s.offsetZ();
                    case 13 -> machine.getBlockPos().getX();
                    case 14 -> machine.getBlockPos().getY();
                    case 15 -> machine.getBlockPos().getZ();
                    case 16 -> machine.getBlockState().getValue(BuilderBlock.FACING).ordinal();
                    case 17 -> machine.cursor();
                    case 18 -> s.volume();
                    case 19 -> ModConfig.value("builder.energyCapacity");
                    case 20 -> machine.operationTicks();
                    case 21 -> machine.energyCost();
                    case 22 -> ModConfig.value("builder.maxDimension");
                    case 23 -> ModConfig.value("builder.maxOffset");
                    default -> 0;
                };
                // Splits the int into its two halves; for example, energy 0x40003 gives 0x0003 at
                // index 0 and 0x0004 at index 1.
                return (index & 1) == 0 ? value & 0xFFFF : value >>> 16;
            }
        };
        // Slot 0 holds one Shape Card and is locked both ways while the machine runs, so the
        // geometry cannot change mid-operation.
        addSlot(new Slot(machine, 0, 16, 20) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return !machine.running() && stack.is(ValdaVik.SHAPE_CARD.get());
            }

            @Override
            public boolean mayPickup(Player player) {
                return !machine.running();
            }

            @Override
            public int getMaxStackSize(ItemStack stack) {
                return 1;
            }
        });
        for (int i = 0; i < BuilderBlockEntity.UPGRADE_SLOTS; i++) {
            final int index = BuilderBlockEntity.UPGRADE_START + i;
            // Lays the upgrade slots out in rows of three starting at (226, 55); this.index is the
            // Slot's container index, not the loop variable.
            addSlot(new Slot(machine, index, 226 + 18 * (i % 3), 55 + 18 * (i / 3)) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    // A slot accepts a stack only when the machine allows at least one of that
                    // item there, and the same limit becomes the stack cap.
                    return machine.upgradeSlotLimit(this.index, stack) > 0;
                }

                @Override
                public int getMaxStackSize(ItemStack stack) {
                    return machine.upgradeSlotLimit(this.index, stack);
                }
            });
        }
        // Menu slots from SLOTS to 33 map to player inventory 9–35 (main grid), and menu slots
        // 34–42 map to the hotbar, inventory 0–8.
        for (int i = 0; i < 27; i++) addSlot(new Slot(inv, i + 9, 76 + 18 * (i % 9), 152 + 18 * (i / 9)));
        for (int i = 0; i < 9; i++) addSlot(new Slot(inv, i, 76 + 18 * i, 208));
        addDataSlots(data);
    }

    private int scalar(int n) {
        // Rejoins the two halves so that signed values survive; for example, offset -2 syncs as
        // 0xFFFE and 0xFFFF, and the halves rebuild 0xFFFFFFFE, which is -2.
        return (data.get(n * 2) & 0xFFFF) | ((data.get(n * 2 + 1) & 0xFFFF) << 16);
    }

    public ItemStack card() {
        return slots.getFirst().getItem();
    }

    public boolean hasCard() {
        return card().is(ValdaVik.SHAPE_CARD.get());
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

    public boolean running() {
        return scalar(3) != 0;
    }

    public int mode() {
        return scalar(4);
    }

    public ShapeCardData settings() {
        // Clamps the synced ordinal to 0–4 so that a stale or out-of-range value still indexes the
        // Shape array.
        return new ShapeCardData(ShapeCardData.Shape.values()[Math.clamp(scalar(5), 0, 4)],
                scalar(6) != 0, scalar(7), scalar(8), scalar(9), scalar(10), scalar(11), scalar(12));
    }

    public BlockPos machinePos() {
        return new BlockPos(scalar(13), scalar(14), scalar(15));
    }

    public Direction facing() {
        Direction d = Direction.values()[Math.clamp(scalar(16), 0, 5)];
        // Any vertical or out-of-range value falls back to NORTH, so callers only ever see a
        // horizontal facing.
        return d.getAxis().isHorizontal() ? d : Direction.NORTH;
    }

    public int cursor() {
        return Math.max(0, scalar(17));
    }

    public int volume() {
        return Math.max(1, scalar(18));
    }

    public int energyCapacity() {
        return Math.max(1, scalar(19));
    }

    public int operationTicks() {
        return Math.max(1, scalar(20));
    }

    public int energyCost() {
        return scalar(21);
    }

    public int maxDimension() {
        return Math.max(1, scalar(22));
    }

    public int maxOffset() {
        return Math.max(0, scalar(23));
    }

    public boolean edit(Player player, BuilderEditPayload payload) {
        // Rejects the packet if the player is out of range, the menu ID belongs to another open
        // menu, the machine is running, no card is present, or the shape ordinal is outside the
        // enum.
        if (!stillValid(player) || payload.menuId() != containerId || machine.running() || !hasCard()
                || payload.shape() < 0 || payload.shape() >= ShapeCardData.Shape.values().length) return false;
        // The numeric fields pass through unchecked here; the checks show that the ShapeCardData
        // constructor clamps them to the configured bounds.
        machine.applySettings(new ShapeCardData(ShapeCardData.Shape.values()[payload.shape()], payload.hollow(),
                payload.width(), payload.height(), payload.length(), payload.offsetX(), payload.offsetY(), payload.offsetZ()));
        return true;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Button 0 starts the machine, button 1 stops it, and button 2 toggles build/reclaim; any
        // other ID is refused.
        if (!stillValid(player) || id < 0 || id > 2) return false;
        if (id == 0) {
            machine.setRunning(true);
            return true;
        }
        if (id == 1) {
            machine.setRunning(false);
            return true;
        }
        // Mode can only flip while the machine is stopped.
        if (machine.running()) return false;
        machine.setMode(machine.mode() == BuilderBlockEntity.BUILD ? BuilderBlockEntity.RECLAIM : BuilderBlockEntity.BUILD);
        return true;
    }

    @Override
    public boolean stillValid(Player player) {
        return machine.stillValid(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Returns EMPTY to tell the caller that nothing moved; otherwise it returns a copy of the
        // stack as it was before the move.
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        // The mayPickup check keeps a running machine's locked card from being Shift-clicked out.
        if (!slot.hasItem() || !slot.mayPickup(player)) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        if (index < BuilderBlockEntity.SLOTS) {
            // Machine slots empty into the player slots, filling from the hotbar end first because
            // of the reverse flag.
            if (!moveItemStackTo(stack, BuilderBlockEntity.SLOTS, 43, true)) return ItemStack.EMPTY;
        } else if (stack.is(ValdaVik.SHAPE_CARD.get())) {
            if (!moveItemStackTo(stack, 0, 1, false)) return ItemStack.EMPTY;
        } else if (MachineUpgradeInventory.accepts(stack)) {
            // Upgrade items from the player go only to the upgrade range, under each slot's own
            // limit.
            if (!moveItemStackTo(stack, BuilderBlockEntity.UPGRADE_START, BuilderBlockEntity.SLOTS, false)) return ItemStack.EMPTY;
        } else if (index < 34) {
            // Other items swap between the main grid and the hotbar, so materials never enter a
            // machine slot.
            if (!moveItemStackTo(stack, 34, 43, false)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, BuilderBlockEntity.SLOTS, 34, false)) return ItemStack.EMPTY;
        // setByPlayer clears a fully moved slot; a partial move only marks the slot changed.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        slot.onTake(player, stack);
        return original;
    }
}
