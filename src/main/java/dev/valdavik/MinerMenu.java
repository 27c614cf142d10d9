/*
 * Container menu for the miner block entity, used on both server and client. The constructor adds
 * the machine's slots (the first six are upgrade slots), then the player's inventory, and
 * registers 25 data values: on the server these are read from the live machine, and on the client
 * they are the values stored through set. Values wider than 16 bits travel as two masked halves
 * that the public getters reassemble. Upgrade queries scan the first six slots, buttons start,
 * stop and resize the area, and shift-clicks route stacks between machine, upgrade and player
 * slots.
 */
package dev.valdavik;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class MinerMenu extends AbstractContainerMenu {
    private final MinerBlockEntity machine;
    private final ContainerData data;

    /**
     * Looks the block entity up at the given position; a missing one reaches the null check in the
     * other constructor.
     */
    public MinerMenu(int id, Inventory inv, BlockPos pos) { this(id, inv, (MinerBlockEntity) inv.player.level().getBlockEntity(pos)); }

    public MinerMenu(int id, Inventory inv, MinerBlockEntity machine) {
        super(ValdaVik.MINER_MENU.get(), id);
        if (machine == null) throw new IllegalStateException("Missing miner block entity");
        this.machine = machine;

        data = new ContainerData() {
            // Layout: 0-1 energy, 2-3 cursor, 4 layer, 5 status, 6 running flag, 7-10 minX and
            // minZ, 11-16 fluid id and low amount bits per tank, 17 start Y, 18-19 chunk size,
            // 20-21 block extents, 22-24 high amount bits per tank.
            private final int[] synced = new int[25];
            @Override public int get(int i) {
                if (inv.player.level().isClientSide()) return synced[i];
                int energy = (int) machine.energy.getAmountAsLong(); ChunkArea a = machine.area();
                return switch (i) {
                    // Splitting and recombining keep the full int, sign included: 90000 energy
                    // sends 24464 and 1, and 24464 | 1 << 16 gives 90000 again; a minX of -5 sends
                    // 0xFFFB and 0xFFFF.
                    case 0 -> energy & 0xffff; case 1 -> energy >>> 16; case 2 -> machine.cursor() & 0xffff;
                    case 3 -> machine.cursor() >>> 16; case 4 -> machine.currentLayer(); case 5 -> machine.status();
                    case 6 -> machine.running() ? 1 : 0; case 7 -> a.minX() & 0xffff; case 8 -> a.minX() >>> 16;
                    case 9 -> a.minZ() & 0xffff; case 10 -> a.minZ() >>> 16; case 17 -> machine.startY();
                    case 18 -> machine.widthChunks(); case 19 -> machine.depthChunks();
                    case 20 -> a.maxX() - a.minX() + 1; case 21 -> a.maxZ() - a.minZ() + 1;
                    case 22, 23, 24 -> (int) (machine.tanks.getAmountAsLong(i - 22) >>> 16);
                    default -> {
                        // For indices 11 to 16, the tank is (i - 11) / 2, so 11 and 12 serve tank
                        // 0 and 15 and 16 serve tank 2. Odd indices send the fluid's registry id
                        // and even ones the amount, which the client masks to its low 16 bits.
                        int tank = (i - 11) / 2;
                        yield i % 2 == 1 ? BuiltInRegistries.FLUID.getId(machine.tanks.getResource(tank).getFluid()) : (int) machine.tanks.getAmountAsLong(tank);
                    }
                };
            }
            @Override public void set(int i, int v) { synced[i] = v; }
            @Override public int getCount() { return 25; }
        };

        // Machine slots keep their container index; only slots 0-5 accept items, and only stacks
        // with a positive upgradeSlotLimit, capped at that limit.
        for (int i = 0; i < GuiLayout.MACHINE_SLOTS; i++) {
            int slot = i; GuiLayout.Position p = GuiLayout.SLOTS[i];
            addSlot(new Slot(machine, i, p.x(), p.y()) {
                @Override public boolean mayPlace(ItemStack stack) { return slot < 6 && machine.upgradeSlotLimit(slot, stack) > 0; }
                @Override public int getMaxStackSize() { return slot < 6 ? 64 : 64; }
                @Override public int getMaxStackSize(ItemStack stack) { return slot < 6 ? machine.upgradeSlotLimit(slot, stack) : 64; }
                // Upgrades can only be taken out when the machine allows their removal.
                @Override public boolean mayPickup(Player player) { return slot >= 6 || machine.mayRemoveUpgrade(slot); }
            });
        }
        // Menu indices from MACHINE_SLOTS to 68 map to player inventory 9 onward, and 69 to 77 map
        // to hotbar slots 0 to 8.
        for (int i = GuiLayout.MACHINE_SLOTS; i < 78; i++) {
            GuiLayout.Position p = GuiLayout.SLOTS[i]; int idx = i < 69 ? i - GuiLayout.MACHINE_SLOTS + 9 : i - 69;
            addSlot(new Slot(inv, idx, p.x(), p.y()));
        }
        addDataSlots(data);
    }

    public int storedEnergy() { return (data.get(0) & 0xffff) | ((data.get(1) & 0xffff) << 16); }
    public int cursor() { return (data.get(2) & 0xffff) | ((data.get(3) & 0xffff) << 16); }
    public int layer() { return data.get(4); }
    public int status() { return data.get(5); }
    public boolean running() { return data.get(6) != 0; }
    public int minX() { return (data.get(7) & 0xffff) | ((data.get(8) & 0xffff) << 16); }
    public int minZ() { return (data.get(9) & 0xffff) | ((data.get(10) & 0xffff) << 16); }
    public int fluidId(int tank) { return data.get(11 + tank * 2) & 0xffff; }
    public int fluidAmount(int tank) { return (data.get(12 + tank * 2) & 0xffff) | ((data.get(22 + tank) & 0xffff) << 16); }
    public int widthChunks() { return Math.clamp(data.get(18), 1, 128); }
    public int depthChunks() { return Math.clamp(data.get(19), 1, 128); }
    public int blocksX() { return Math.max(16, data.get(20)); }
    public int blocksZ() { return Math.max(16, data.get(21)); }
    public BlockPos machinePos() { return machine.getBlockPos(); }
    private ItemStack upgrade(int family) { for (int i = 0; i < 6; i++) if (ValdaVik.upgradeFamily(slots.get(i).getItem()) == family) return slots.get(i).getItem(); return ItemStack.EMPTY; }
    private int count(int family) { int n = 0; for (int i = 0; i < 6; i++) if (ValdaVik.upgradeFamily(slots.get(i).getItem()) == family) n += slots.get(i).getItem().getCount(); return n; }
    public boolean hasAreaUpgrade() { return count(3) > 0; }
    public int areaLimit() { return UpgradeTuning.areaLimit(count(3), Math.max(0, ValdaVik.upgradeTier(upgrade(3), 3))); }
    public int speedCount() { return count(4); }
    public int efficiencyCount() { return count(5); }
    public int speedTier() { return Math.max(0, ValdaVik.upgradeTier(upgrade(4), 4)); }
    public int efficiencyTier() { return Math.max(0, ValdaVik.upgradeTier(upgrade(5), 5)); }
    // Cells from the start height down to the world bottom across the whole mined area.
    public int totalCells() { return machine.getLevel() == null ? 1 : Math.max(1, (data.get(17) - machine.getLevel().getMinY() + 1) * blocksX() * blocksZ()); }

    /**
     * Ids 0 and 1 start and stop the machine; 2 to 5 shrink or grow width or depth by one chunk
     * and return what configureArea reports. Any other id, or a player failing stillValid, returns
     * false.
     */
    @Override public boolean clickMenuButton(Player player, int id) {
        if (!stillValid(player) || id < 0 || id > 5) return false;
        if (id < 2) { machine.setRunning(id == 0); return true; }
        return switch (id) {
            case 2 -> machine.configureArea(machine.widthChunks() - 1, machine.depthChunks());
            case 3 -> machine.configureArea(machine.widthChunks() + 1, machine.depthChunks());
            case 4 -> machine.configureArea(machine.widthChunks(), machine.depthChunks() - 1);
            case 5 -> machine.configureArea(machine.widthChunks(), machine.depthChunks() + 1);
            default -> false;
        };
    }

    /**
     * A family-0 upgrade unlocks one tank, and each family-1 item adds one more, up to
     * miner.tankExpansionLimit; a tank still holding fluid stays counted. Example: limit 1 and two
     * family-1 items give 2, and fluid in tank 2 raises it to 3.
     */
    public int unlockedTanks() { int n = count(0) > 0 ? 1 + Math.min(ModConfig.value("miner.tankExpansionLimit"), count(1)) : 0; for (int i = 0; i < 3; i++) if (fluidAmount(i) > 0) n = Math.max(n, i + 1); return n; }
    @Override public boolean stillValid(Player player) { return machine.stillValid(player); }

    /**
     * Machine stacks go to the player inventory, tried from slot 77 downward so the hotbar fills
     * first. Player stacks that any upgrade slot accepts go to slots 0-5; others move between main
     * inventory and hotbar. The mayPickup test keeps locked upgrades in place, and an unchanged
     * count returns EMPTY to show nothing moved.
     */
    @Override public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index); if (!slot.hasItem() || !slot.mayPickup(player)) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem(), original = stack.copy();
        if (index < GuiLayout.MACHINE_SLOTS) {
            if (!moveItemStackTo(stack, GuiLayout.MACHINE_SLOTS, 78, true)) return ItemStack.EMPTY;
        } else {
            boolean upgrade = false;
            for (int i = 0; i < 6; i++) if (ValdaVik.acceptsUpgrade(i, stack)) upgrade = true;
            if (upgrade) { if (!moveItemStackTo(stack, 0, 6, false)) return ItemStack.EMPTY; }
            else if (index < 69) { if (!moveItemStackTo(stack, 69, 78, false)) return ItemStack.EMPTY; }
            else if (!moveItemStackTo(stack, GuiLayout.MACHINE_SLOTS, 69, false)) return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        if (stack.getCount() == original.getCount()) return ItemStack.EMPTY; slot.onTake(player, stack); return original;
    }
}
