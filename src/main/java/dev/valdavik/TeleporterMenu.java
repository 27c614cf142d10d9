/*
 * Menu for one teleporter pad: a locked slot shows the pad's icon above the player's 36 inventory
 * slots, and seven integers reach the client split across fourteen data slots. Buttons and clicks
 * on the icon slot call pad methods only when the player may configure it, then broadcastChanges
 * refreshes the icon copy and the synced values.
 */
package dev.valdavik;

import net.minecraft.core.BlockPos;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class TeleporterMenu extends AbstractContainerMenu {
	private final TeleporterBlockEntity pad;
	private final SimpleContainer icon = new SimpleContainer(1);
	private final Inventory inventory;
	private final ContainerData data;

	public TeleporterMenu(int id, Inventory inventory, BlockPos pos) {
		// The cast fails if another block entity is at pos, and the next constructor rejects null.
		this(id, inventory, (TeleporterBlockEntity) inventory.player.level().getBlockEntity(pos));
	}

	public TeleporterMenu(int id, Inventory inventory, TeleporterBlockEntity pad) {
		super(ValdaVik.TELEPORTER_MENU.get(), id);
		if (pad == null) throw new IllegalStateException("Missing teleporter pad");
		this.pad = pad;
		this.inventory = inventory;
		icon.setItem(0, pad.icon().copy());
		// Nothing can be put in or taken out; the icon changes only through clicked and the
		// buttons.
		addSlot(new Slot(icon, 0, 193, 45) {
			@Override public boolean mayPlace(ItemStack stack) { return false; }
			@Override public boolean mayPickup(net.minecraft.world.entity.player.Player player) { return false; }
		});
		// Menu slots 1–27 are inventory slots 9–35, and menu slots 28–36 are the hotbar.
		for (int i = 0; i < 27; i++) addSlot(new Slot(inventory, i + 9, 41 + 18 * (i % 9), 154 + 18 * (i / 9)));
		for (int i = 0; i < 9; i++) addSlot(new Slot(inventory, i, 41 + 18 * i, 212));
		data = new ContainerData() {
			private final int[] synced = new int[14];
			@Override public int getCount() { return synced.length; }
			@Override public void set(int index, int value) { synced[index] = value; }
			@Override public int get(int index) {
				// The client only returns what the server sent.
				if (inventory.player.level().isClientSide()) return synced[index];
				int value = switch (index / 2) {
					case 0 -> pad.channel();
					case 1 -> pad.canConfigure(inventory.player) ? 1 : 0;
					case 2 -> pad.status();
					case 3 -> (int) pad.energy.getAmountAsLong();
					case 4 -> ModConfig.value("teleporter.energyCapacity");
					case 5 -> ModConfig.value("teleporter.energyCost");
					case 6 -> ModConfig.value("teleporter.maximumChannels");
					default -> 0;
				};
				// Low 16 bits go in the even slot, high bits in the odd one: energy 70000 sends
				// 4464 and 1.
				return (index & 1) == 0 ? (value & 0xffff) : (value >>> 16);
			}
		};
		addDataSlots(data);
	}

	private int scalar(int index) {
		// Masking undoes sign extension of synced values; 4464 | (1 << 16) gives back 70000.
		return (data.get(index * 2) & 0xffff) | ((data.get(index * 2 + 1) & 0xffff) << 16);
	}
	/**
	 * The clamps also cover the all-zero values before the first sync.
	 */
	public int channel() { return Math.max(0, scalar(0)); }
	public boolean canConfigure() { return scalar(1) != 0; }
	public int status() { return scalar(2); }
	public int energy() { return scalar(3); }
	public int energyCapacity() { return Math.max(1, scalar(4)); }
	public int energyCost() { return Math.max(0, scalar(5)); }
	public int maxChannels() { return Math.max(1, scalar(6)); }
	public ItemStack icon() { return icon.getItem(0); }
	public BlockPos machinePos() { return pad.getBlockPos(); }
	@Override public boolean stillValid(net.minecraft.world.entity.player.Player player) { return pad.stillValid(player); }

	@Override
	public boolean clickMenuButton(net.minecraft.world.entity.player.Player player, int id) {
		if (!stillValid(player) || !pad.canConfigure(player)) return false;
		boolean changed = switch (id) {
			case 0 -> pad.changeChannel(player, -1);
			case 1 -> pad.changeChannel(player, 1);
			case 2 -> pad.unlink(player);
			case 3 -> pad.setIcon(player, ItemStack.EMPTY);
			case 4 -> pad.setIcon(player, getCarried());
			default -> false;
		};
		if (changed) broadcastChanges();
		return changed;
	}

	@Override
	public void clicked(int slot, int button, ContainerInput type, net.minecraft.world.entity.player.Player player) {
		if (!stillValid(player)) return;
		if (slot == 0) {
			// Pickup sets the icon from the cursor stack; returning without super keeps the cursor
			// stack from moving into the slot.
			if (type == ContainerInput.PICKUP && !player.level().isClientSide()
					&& pad.canConfigure(player)) { pad.setIcon(player, getCarried()); broadcastChanges(); }
			return;
		}
		super.clicked(slot, button, type, player);
	}

	@Override
	public void broadcastChanges() {
		// Keep the display-only icon slot in step with the pad's current icon.
		if (!inventory.player.level().isClientSide()
				&& !ItemStack.isSameItemSameComponents(icon.getItem(0), pad.icon())) {
			icon.setItem(0, pad.icon().copy());
		}
		super.broadcastChanges();
	}

	@Override
	public ItemStack quickMoveStack(net.minecraft.world.entity.player.Player player, int index) {
		// Index 0, the icon slot, is never shift-moved.
		if (!stillValid(player) || index <= 0 || index >= slots.size()) return ItemStack.EMPTY;
		Slot slot = slots.get(index);
		if (!slot.hasItem()) return ItemStack.EMPTY;
		ItemStack stack = slot.getItem();
		ItemStack original = stack.copy();
		// Main inventory 1–27 goes to the hotbar, end 37 exclusive; hotbar 28–36 goes to the main
		// inventory, end 28 exclusive.
		if (!moveItemStackTo(stack, index < 28 ? 28 : 1, index < 28 ? 37 : 28, false)) return ItemStack.EMPTY;
		if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
		else slot.setChanged();
		slot.onTake(player, stack);
		return original;
	}
}
