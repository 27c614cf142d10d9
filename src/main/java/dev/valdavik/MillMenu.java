/*
 * Builds the mill's container menu. It places the machine's upgrade, input and output slots, then
 * the player's 27 main and 9 hotbar slots, and mirrors the machine's numbers to the client through
 * 40 data slots. On the server the data object reads live values from the block entity and config
 * on each request. On the client it returns only what sync wrote, and the getters rebuild each
 * value from its halves. Which machine slots are active depends on the synced extraSlots(), and
 * shift-clicks route stacks between the slot groups in a fixed priority.
 */
package dev.valdavik;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class MillMenu extends AbstractContainerMenu {
   private final MillBlockEntity machine;
   private final ContainerData data;

   /**
    * Looks up the block entity at pos. A block entity of another type fails the cast, and an empty
    * position reaches the null check below.
    */
   public MillMenu(int id, Inventory inventory, BlockPos pos) {
      this(id, inventory, (MillBlockEntity)inventory.player.level().getBlockEntity(pos));
   }

   public MillMenu(int id, Inventory inventory, MillBlockEntity machine) {
      super(ValdaVik.MILL_MENU.get(), id);
      if (machine == null) {
         throw new IllegalStateException("Missing mill");
      } else {
         this.machine = machine;
         // Each value is synced as two 16-bit halves: even index low, odd index high.
         this.data = new ContainerData() {
            // Holds twenty logical values of two halves each. Only logical 0 to 15 are filled, so
            // indices 32 to 39 read 0.
            private final int[] synced = new int[40];

            public int getCount() {
               return synced.length;
            }

            public void set(int index, int value) {
               this.synced[index] = value;
            }

            public int get(int index) {
               // The client never reads the machine. It returns the halves that vanilla data-slot
               // syncing stored through set, and that syncing carries only 16 bits per slot.
               if (inventory.player.level().isClientSide()) {
                  return this.synced[index];
               } else {
                  int value = switch (index / 2) {
                     case 0 -> (int)MillMenu.this.machine.energy.getAmountAsLong();
                     case 1 -> MillMenu.this.machine.progress();
                     case 2 -> MillMenu.this.machine.status();
                     case 3 -> ModConfig.value("mill.energyCapacity");
                     case 4 -> MillMenu.this.machine.recipeTicks();
                     case 5 -> MillMenu.this.machine.energyCost();
                     case 6 -> ModConfig.millMinYield();
                     case 7 -> ModConfig.millMaxYield();
                     case 8 -> MillMenu.this.machine.pendingYield();
                     case 9 -> MillMenu.this.machine.upgradeCount(4);
                     case 10 -> MillMenu.this.machine.upgradeCount(5);
                     case 11 -> MillMenu.this.machine.upgradeTier(4);
                     case 12 -> MillMenu.this.machine.upgradeTier(5);
                     case 13 -> MillMenu.this.machine.extraSlots();
                     case 14 -> MillMenu.this.machine.upgradeCount(3);
                     case 15 -> MillMenu.this.machine.upgradeTier(3);
                     default -> 0;
                  };
                  // Example: 70000 gives a low half of 4464 at the even index and a high half of 1
                  // at the odd index.
                  return (index & 1) == 0 ? value & '\uffff' : value >>> 16;
               }
            }
         };

         // Machine slots are added first, so menu indices 0 to SLOTS-1 equal container indices;
         // quickMoveStack relies on this.
         for (int slot = 0; slot < MillBlockEntity.SLOTS; slot++) {
            final int slotIndex = slot;
            if (MillBlockEntity.isUpgradeSlot(slot)) {
               // Upgrades use a three-column grid, so local 4 lands at x 264, y 54.
               int local = slot - MillBlockEntity.UPGRADE_START;
               this.addSlot(new Slot(machine, slot, 246 + 18 * (local % 3), 36 + 18 * (local / 3)) {
                  public boolean mayPlace(ItemStack stack) {
                     return machine.upgradeSlotLimit(slotIndex, stack) > 0;
                  }

                  public int getMaxStackSize(ItemStack stack) {
                     return machine.upgradeSlotLimit(slotIndex, stack);
                  }
               });
            } else if (MillBlockEntity.isInputSlot(slot)) {
               // Slot 0 is the base input and extras follow it in a four-column grid, so the first
               // extra input is logical 1 at x 32, y 36.
               int logical = slot == 0 ? 0 : slot - MillBlockEntity.EXTRA_INPUT_START + 1;
               int sx = 14 + 18 * (logical % 4);
               int sy = 36 + 18 * (logical / 4);
               this.addSlot(new Slot(machine, slot, sx, sy) {
                  // A disabled slot stays shown while it holds items, so its contents can still be
                  // taken out.
                  public boolean isActive() {
                     return MillMenu.this.inputEnabled(slotIndex) || this.hasItem();
                  }

                  public boolean mayPlace(ItemStack stack) {
                     return MillMenu.this.inputEnabled(slotIndex) && MillRecipes.isRawCandidate(stack);
                  }
               });
            } else if (MillBlockEntity.isOutputSlot(slot)) {
               // Base outputs map slot 1 to logical 0 onward. Extras continue from logical 9 in
               // five columns, so logical 9 sits at x 210, y 54.
               int logical = slot < MillBlockEntity.OUTPUT_END ? slot - 1 : slot - MillBlockEntity.EXTRA_OUTPUT_START + 9;
               this.addSlot(new Slot(machine, slot, 138 + 18 * (logical % 5), 36 + 18 * (logical / 5)) {
                  public boolean isActive() {
                     return MillMenu.this.outputEnabled(slotIndex) || this.hasItem();
                  }

                  public boolean mayPlace(ItemStack stack) {
                     // mayPlace only guards player placement, so the player can take from an
                     // output but never insert into it.
                     return false;
                  }
               });
            }
         }

         for (int i = 0; i < 27; i++) {
            this.addSlot(new Slot(inventory, i + 9, 78 + 18 * (i % 9), 154 + 18 * (i / 9)));
         }

         for (int i = 0; i < 9; i++) {
            this.addSlot(new Slot(inventory, i, 78 + 18 * i, 210));
         }

         // Registers all 40 values. The server-side reads above feed the menu's change detection.
         this.addDataSlots(this.data);
      }
   }

   private int scalar(int logical) {
      // Both halves are masked, so a half stored sign-extended still rebuilds the original bits:
      // 4464 | 1 << 16 gives 70000.
      return this.data.get(logical * 2) & '\uffff' | (this.data.get(logical * 2 + 1) & '\uffff') << 16;
   }

   public int energy() {
      return this.scalar(0);
   }

   public int progress() {
      return this.scalar(1);
   }

   public int status() {
      return this.scalar(2);
   }

   /**
    * Clamped to at least 1 because the screen divides by it, and the raw value is 0 before the
    * first sync.
    */
   public int energyCapacity() {
      return Math.max(1, this.scalar(3));
   }

   public int recipeTicks() {
      return Math.max(1, this.scalar(4));
   }

   public int energyCost() {
      return this.scalar(5);
   }

   /**
    * The base counts are one input and nine outputs, and each extra slot adds one of each.
    */
   public int inputCount() {
      return 1 + this.extraSlots();
   }

   public int outputCount() {
      return 9 + this.extraSlots();
   }

   public int minYield() {
      return this.scalar(6);
   }

   public int maxYield() {
      return this.scalar(7);
   }

   public int pendingYield() {
      return this.scalar(8);
   }

   public int pendingOutputCount() {
      return this.scalar(8);
   }

   public int extraSlots() {
      return this.scalar(13);
   }

   public int upgradeCount(int family) {
      // Families 3, 4 and 5 read logical 14, 9 and 10. Any other family reads 0.
      return family == 3 ? this.scalar(14) : (family == 4 ? this.scalar(9) : (family == 5 ? this.scalar(10) : 0));
   }

   public int upgradeTier(int family) {
      return family == 3 ? this.scalar(15) : (family == 4 ? this.scalar(11) : (family == 5 ? this.scalar(12) : 0));
   }

   public boolean inputEnabled(int slot) {
      // With extraSlots 2, slot 0 and the first two slots from EXTRA_INPUT_START are enabled.
      return slot == 0 || slot >= MillBlockEntity.EXTRA_INPUT_START && slot < MillBlockEntity.EXTRA_INPUT_START + this.extraSlots();
   }

   public boolean outputEnabled(int slot) {
      return slot > 0 && slot < MillBlockEntity.OUTPUT_END || slot >= MillBlockEntity.EXTRA_OUTPUT_START && slot < MillBlockEntity.EXTRA_OUTPUT_START + this.extraSlots();
   }

   public boolean stillValid(Player player) {
      return this.machine.stillValid(player);
   }

   private boolean moveInputs(ItemStack stack) {
      boolean moved = false;

      // Fills enabled inputs one at a time, skipping disabled extras between them. It stops once
      // the stack is used up, and any partial move counts.
      for (int i = 0; i < MillBlockEntity.SLOTS && !stack.isEmpty(); i++) {
         if (this.inputEnabled(i)) {
            moved |= this.moveItemStackTo(stack, i, i + 1, false);
         }
      }

      return moved;
   }

   public ItemStack quickMoveStack(Player player, int index) {
      if (index >= 0 && index < this.slots.size()) {
         Slot slot = this.slots.get(index);
         // Inactive or empty slots give nothing, so hidden extra slots cannot be shift-clicked.
         if (!slot.isActive() || !slot.hasItem()) {
            return ItemStack.EMPTY;
         } else {
            ItemStack stack = slot.getItem();
            ItemStack original = stack.copy();
            if (index < MillBlockEntity.SLOTS) {
               // Machine slots empty into the player rows, starting from the hotbar's end. The
               // ranges 46, 73 and 82 match the player slots only while SLOTS is 46.
               if (!this.moveItemStackTo(stack, 46, 82, true)) {
                  return ItemStack.EMPTY;
               }
            } else if (ValdaVik.upgradeFamily(stack) == 3 || MachineUpgradeInventory.accepts(stack)) {
               if (!this.moveItemStackTo(stack, MillBlockEntity.UPGRADE_START, MillBlockEntity.UPGRADE_START + MillBlockEntity.UPGRADE_SLOTS, false)) {
                  return ItemStack.EMPTY;
               }
            } else if (MillRecipes.isRawCandidate(stack)) {
               if (!this.moveInputs(stack)) {
                  return ItemStack.EMPTY;
               }
            } else if (index < 73) {
               if (!this.moveItemStackTo(stack, 73, 82, false)) {
                  return ItemStack.EMPTY;
               }
            } else if (!this.moveItemStackTo(stack, 46, 73, false)) {
               return ItemStack.EMPTY;
            }

            if (stack.isEmpty()) {
               slot.setByPlayer(ItemStack.EMPTY);
            } else {
               slot.setChanged();
            }

            slot.onTake(player, stack);
            // Returning the pre-move copy lets the caller repeat the shift-click. EMPTY ends it.
            return original;
         }
      } else {
         return ItemStack.EMPTY;
      }
   }
}
