/*
 * Runs a machine that turns stored water and lava into obsidian using energy, and exposes its
 * tanks, energy buffer and slots to players, menus and neighbouring blocks. On each server tick,
 * tick() checks fluids, output room and energy in that order, records the outcome as a status
 * code, and advances progress. On the last tick of a recipe it inserts obsidian and drains both
 * tanks inside one transaction. Progress is measured against workRecipeTicks and is rescaled when
 * upgrades or config change the recipe duration, both on inventory edits and when saved data
 * loads.
 */
package dev.valdavik;

import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.DelegatingResourceHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.energy.SimpleEnergyHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.fluid.FluidStacksResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.VanillaContainerWrapper;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

public final class ProcessorBlockEntity extends BlockEntity implements WorldlyContainer, MenuProvider {
  /**
   * Slots 0 to 8 hold output and slots 9 to 14 hold upgrades, so SLOTS is 15.
   */
  public static final int OUTPUT_END = 9;
  public static final int UPGRADE_START = OUTPUT_END;
  public static final int UPGRADE_SLOTS = 6;
  public static final int SLOTS = OUTPUT_END + UPGRADE_SLOTS;
  /**
   * Status codes set by tick(), saved with the block, and clamped to the WAITING..OUTPUT_FULL
   * range on load.
   */
  public static final int WAITING = 0;
  public static final int RUNNING = 1;
  public static final int NO_POWER = 2;
  public static final int OUTPUT_FULL = 3;
  private static final int[] OUTPUT_SLOTS = IntStream.range(0, OUTPUT_END).toArray();
  private static final int[] NO_SLOTS = new int[0];
  private static final FluidResource WATER = FluidResource.of(Fluids.WATER);
  private static final FluidResource LAVA = FluidResource.of(Fluids.LAVA);
  private static final ItemResource OBSIDIAN = ItemResource.of(Items.OBSIDIAN.getDefaultInstance());
  /**
   * Free space in an empty output slot is counted as this stack size by hasOutputRoom.
   */
  private static final int OUTPUT_STACK_LIMIT = Items.OBSIDIAN.getDefaultInstance().getMaxStackSize();

  private final NonNullList<ItemStack> items = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
  private int progress;
  private int status;
  /**
   * Recipe duration that progress is currently measured against. While it is zero,
   * syncRecipeTiming adopts the current duration without rescaling.
   */
  private int workRecipeTicks;

  /**
   * Tank 0 holds water and tank 1 holds lava. Capacity is read from config on every query, so a
   * changed config applies without reloading the block.
   */
  public final FluidStacksResourceHandler tanks = new FluidStacksResourceHandler(2, 0) {
    @Override
    protected int getCapacity(int index, FluidResource resource) {
      return ModConfig.processorTankCapacity();
    }

    @Override
    protected void onContentsChanged(int index, FluidStack previous) {
      ProcessorBlockEntity.this.setChanged();
    }
  };

  /**
   * Insert-only view of the tanks for outside access: fluids are accepted only into their matching
   * tank, and all extraction returns 0.
   */
  public final ResourceHandler<FluidResource> fluidInput = new DelegatingResourceHandler<>(tanks) {
    @Override
    public boolean isValid(int index, FluidResource resource) {
      return (index == 0 && WATER.equals(resource)) || (index == 1 && LAVA.equals(resource));
    }

    @Override
    public int insert(int index, FluidResource resource, int amount, TransactionContext tx) {
      return isValid(index, resource) ? super.insert(index, resource, amount, tx) : 0;
    }

    @Override
    public int insert(FluidResource resource, int amount, TransactionContext tx) {
      // Routes by fluid type, so callers need not know tank indexes. Any fluid other than water or
      // lava is rejected with 0.
      if (WATER.equals(resource)) return insert(0, resource, amount, tx);
      if (LAVA.equals(resource)) return insert(1, resource, amount, tx);
      return 0;
    }

    @Override
    public int extract(int index, FluidResource resource, int amount, TransactionContext tx) {
      return 0;
    }

    @Override
    public int extract(FluidResource resource, int amount, TransactionContext tx) {
      return 0;
    }
  };

  private final ResourceHandler<ItemResource> inventory = VanillaContainerWrapper.of(this);
  /**
   * Extract-only view limited to the output slots. Reported size is 9, so upgrade slots stay
   * hidden, and every insert returns 0.
   */
  public final ResourceHandler<ItemResource> itemOutput = new DelegatingResourceHandler<>(inventory) {
    @Override
    public int size() {
      return OUTPUT_END;
    }

    @Override
    public boolean isValid(int index, ItemResource resource) {
      return index >= 0 && index < OUTPUT_END;
    }

    @Override
    public long getCapacityAsLong(int index, ItemResource resource) {
      return index >= 0 && index < OUTPUT_END ? super.getCapacityAsLong(index, resource) : 0;
    }

    @Override
    public int insert(int index, ItemResource resource, int amount, TransactionContext tx) {
      return 0;
    }

    @Override
    public int insert(ItemResource resource, int amount, TransactionContext tx) {
      return 0;
    }

    @Override
    public int extract(int index, ItemResource resource, int amount, TransactionContext tx) {
      return index >= 0 && index < OUTPUT_END ? super.extract(index, resource, amount, tx) : 0;
    }

    @Override
    public int extract(ItemResource resource, int amount, TransactionContext tx) {
      int extracted = 0;
      // Drains slots in order until the request is met. Example: asking for 10 with 6 in slot 0
      // and 8 in slot 1 takes 6, then 4.
      for (int i = 0; i < OUTPUT_END && extracted < amount; i++) extracted += super.extract(i, resource, amount - extracted, tx);
      return extracted;
    }
  };

  /**
   * Capacity is taken from config rather than the constructor arguments.
   */
  public final SimpleEnergyHandler energy = new SimpleEnergyHandler(0, 0, 0) {
    @Override public long getCapacityAsLong() { return ModConfig.processorEnergyCapacity(); }

    @Override
    public int insert(int amount, TransactionContext tx) {
      // Refreshes capacity and the insert limit before each insert, so a config change takes
      // effect on the next transfer.
      capacity = ModConfig.processorEnergyCapacity();
      maxInsert = capacity;
      return super.insert(amount, tx);
    }

    protected void onEnergyChanged(int previous) {
      ProcessorBlockEntity.this.setChanged();
    }
  };

  public ProcessorBlockEntity(BlockPos pos, BlockState state) {
    super(ValdaVik.PROCESSOR_ENTITY.get(), pos, state);
  }

  public static boolean fluidSide(Direction side) { return ModConfig.allowedSide("processor.fluidAccess", side); }
  public static boolean itemSide(Direction side) { return ModConfig.allowedSide("processor.itemAccess", side); }

  public int water() { return (int) tanks.getAmountAsLong(0); }
  public int lava() { return (int) tanks.getAmountAsLong(1); }
  public int progress() { return progress; }
  public int status() { return status; }
  public int upgradeCount(int family) { return MachineUpgradeInventory.count(this, OUTPUT_END, UPGRADE_SLOTS, "processor", family); }
  public int upgradeTier(int family) { return MachineUpgradeInventory.tier(this, OUTPUT_END, UPGRADE_SLOTS, family); }
  public int upgradeSlotLimit(int index, ItemStack stack) { return MachineUpgradeInventory.limit(this, OUTPUT_END, UPGRADE_SLOTS, "processor", index, stack); }
  public int recipeTicks() { return MachineUpgradeInventory.recipeTicks(this, OUTPUT_END, UPGRADE_SLOTS, "processor", ModConfig.processorRecipeTicks()); }
  public int energyCost() { return MachineUpgradeInventory.energyCost(this, OUTPUT_END, UPGRADE_SLOTS, "processor", ModConfig.processorEnergyCost()); }

  /**
   * When the duration changes, the existing progress is rescaled to the new duration so the
   * fraction already done is kept; then the block is marked changed.
   */
  private void syncRecipeTiming() {
    int current = recipeTicks();
    if (workRecipeTicks != current) {
      if (workRecipeTicks > 0) progress = MachineUpgradeInventory.rescaleProgress(progress, workRecipeTicks, current);
      workRecipeTicks = current;
      setChanged();
    }
  }

  private void state(int next) {
    if (status != next) {
      status = next;
      setChanged();
    }
  }

  /**
   * Sums free obsidian space across the output slots and stops as soon as count fits. Example:
   * count 4, slot 0 holding 62 of 64 obsidian gives 2, and an empty slot 1 gives 64, so the result
   * is true.
   */
  private boolean hasOutputRoom(int count) {
    int remaining = count;
    for (int i = 0; i < OUTPUT_END; i++) {
      ItemStack stack = items.get(i);
      if (stack.isEmpty()) remaining -= OUTPUT_STACK_LIMIT;
      else if (OBSIDIAN.equals(ItemResource.of(stack))) remaining -= Math.max(0, stack.getMaxStackSize() - stack.getCount());
      if (remaining <= 0) return true;
    }
    return false;
  }

  public void tick() {
    // Clients only display state; all work runs on the server.
    if (level == null || level.isClientSide()) return;
    syncRecipeTiming();
    // Auto-output runs before the checks below, so it can free output room before this tick is
    // tested.
    if (level instanceof ServerLevel server && ModConfig.flag("processor.autoOutput")) outputToNeighbors(server);
    // The checks run in a fixed order. Missing fluid reports WAITING before a full output, and a
    // full output is reported before missing energy.
    if (water() < ModConfig.processorWaterCost() || lava() < ModConfig.processorLavaCost()) { state(WAITING); return; }
    int outputCount = ModConfig.value("processor.obsidianPerRecipe");
    if (!hasOutputRoom(outputCount)) { state(OUTPUT_FULL); return; }
    int cost = energyCost();
    if (energy.getAmountAsLong() < cost) { state(NO_POWER); return; }
    state(RUNNING);
    // With 20 recipe ticks, progress climbs from 0 to 19 over 19 ticks, and the 20th tick
    // completes the recipe.
    if (progress < recipeTicks() - 1) {
      progress++;
      setChanged();
      return;
    }
    // Inserting obsidian and draining fluids share one transaction, so either all of them apply or
    // none do.
    try (Transaction tx = Transaction.openRoot()) {
      int remaining = outputCount;
      for (int i = 0; i < OUTPUT_END && remaining > 0; i++) remaining -= inventory.insert(i, OBSIDIAN, remaining, tx);
      // Returning before commit closes the transaction unused, which rolls back any obsidian
      // already inserted. Progress is left at its final value, so the next tick tries again.
      if (remaining != 0) { state(OUTPUT_FULL); return; }
      if (tanks.extract(0, WATER, ModConfig.processorWaterCost(), tx) != ModConfig.processorWaterCost() || tanks.extract(1, LAVA, ModConfig.processorLavaCost(), tx) != ModConfig.processorLavaCost()) {
        state(WAITING);
        return;
      }
      tx.commit();
    }
    // Energy is deducted only after a successful commit. The earlier check guarantees at least
    // cost is stored.
    energy.set((int) energy.getAmountAsLong() - cost);
    progress = 0;
    setChanged();
  }

  private void outputToNeighbors(ServerLevel server) {
    int interval = ModConfig.processorOutputInterval();
    // Adding the position's long value staggers machines so they do not all push on the same tick.
    // Example: with interval 20, each machine pushes once every 20 ticks, each at its own phase.
    if (Math.floorMod(server.getGameTime() + worldPosition.asLong(), interval) != 0) return;
    boolean hasOutput = false;
    for (int i = 0; i < OUTPUT_END; i++) {
      if (!items.get(i).isEmpty()) {
        hasOutput = true;
        break;
      }
    }
    if (!hasOutput) return;
    int remaining = ModConfig.processorOutputLimit();
    // Only sides allowed by the item-access config receive output.
    List<Direction> sides = Arrays.stream(Direction.values()).filter(ProcessorBlockEntity::itemSide).toList();
    if (sides.isEmpty()) return;
    // Rotate the starting side each interval so output is spread across neighbours.
    int first = Math.floorMod(server.getGameTime() / interval, sides.size());
    for (int offset = 0; offset < sides.size() && remaining > 0; offset++) {
      Direction side = sides.get((first + offset) % sides.size());
      BlockPos neighbor = worldPosition.relative(side);
      // Skips neighbours in unloaded chunks so a push never forces a chunk to load.
      if (!server.hasChunkAt(neighbor)) continue;
      // The neighbour is queried from the face that touches this block.
      ResourceHandler<ItemResource> receiver = server.getCapability(Capabilities.Item.BLOCK, neighbor, side.getOpposite());
      // The shared budget shrinks by whatever each neighbour took, so the total per interval stays
      // within the configured limit.
      if (receiver != null) remaining -= AutomationTransfer.push(itemOutput, receiver, remaining, null);
    }
  }

  public static boolean isFluidBucket(ItemStack stack) {
    return stack.is(Items.WATER_BUCKET) || stack.is(Items.LAVA_BUCKET);
  }

  public boolean fillBucket(Player player, InteractionHand hand) {
    ItemStack held = player.getItemInHand(hand);
    if (!isFluidBucket(held) || level == null || level.isClientSide()) return false;
    try (Transaction tx = Transaction.openRoot()) {
      // A bucket counts as 1000 units, and it is accepted only if the whole amount fits. A partial
      // fill is never committed.
      if (fluidInput.insert(held.is(Items.WATER_BUCKET) ? WATER : LAVA, 1000, tx) != 1000) return false;
      tx.commit();
    }
    // The held item is swapped for an empty bucket only after the fluid is committed.
    player.setItemInHand(hand, ItemUtils.createFilledResult(held, player, Items.BUCKET.getDefaultInstance()));
    return true;
  }

  /**
   * Loads fluids and energy from an item tag that uses the same keys as saveAdditional. Negative
   * values are clamped to 0, and progress restarts under the current duration.
   */
  public void restorePortable(CompoundTag tag) {
    tanks.set(0, WATER, Math.max(0, tag.getIntOr("stored_water", 0)));
    tanks.set(1, LAVA, Math.max(0, tag.getIntOr("stored_lava", 0)));
    energy.set(Math.max(0, tag.getIntOr("stored_fe", 0)));
    progress = 0;
    workRecipeTicks = recipeTicks();
    setChanged();
  }

  @Override protected void saveAdditional(ValueOutput out) {
    super.saveAdditional(out);
    ContainerHelper.saveAllItems(out, items);
    out.putInt("stored_water", water());
    out.putInt("stored_lava", lava());
    out.putInt("stored_fe", (int) energy.getAmountAsLong());
    out.putInt("progress", progress);
    out.putInt("status", status);
    // The duration is saved with progress so a later load can rescale it if upgrades or config
    // have changed by then.
    out.putInt("recipe_ticks", workRecipeTicks > 0 ? workRecipeTicks : recipeTicks());
  }

  @Override protected void loadAdditional(ValueInput in) {
    super.loadAdditional(in);
    // Slots are cleared first so a slot missing from the save does not keep its old stack.
    items.clear();
    ContainerHelper.loadAllItems(in, items);
    tanks.set(0, WATER, Math.max(0, in.getIntOr("stored_water", 0)));
    tanks.set(1, LAVA, Math.max(0, in.getIntOr("stored_lava", 0)));
    energy.set(Math.max(0, in.getIntOr("stored_fe", 0)));
    workRecipeTicks = recipeTicks();
    // Example: progress 50 saved against 100 ticks, loaded where the current duration is 40, keeps
    // half the work done.
    progress = MachineUpgradeInventory.rescaleProgress(in.getIntOr("progress", 0), in.getIntOr("recipe_ticks", workRecipeTicks), workRecipeTicks);
    status = Math.clamp(in.getIntOr("status", 0), WAITING, OUTPUT_FULL);
  }

  @Override public void preRemoveSideEffects(BlockPos pos, BlockState state) {
    // Drops every slot, upgrades included, when the block is removed on the server.
    if (level != null && !level.isClientSide()) Containers.dropContents(level, pos, this);
    super.preRemoveSideEffects(pos, state);
  }

  @Override public Component getDisplayName() {
    return Component.translatable("block.valdavik.fluid_processor");
  }

  @Override public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
    return new ProcessorMenu(id, inventory, this);
  }

  // Rescale progress whenever the upgrade-dependent recipe duration changes.
  @Override public void setChanged() {
    // items is null only while the object is still being built, before field initializers run. The
    // guard skips recipe lookups during that time.
    if (items != null) {
      int current = recipeTicks();
      if (workRecipeTicks > 0 && workRecipeTicks != current) progress = MachineUpgradeInventory.rescaleProgress(progress, workRecipeTicks, current);
      workRecipeTicks = current;
    }
    super.setChanged();
  }

  @Override public int getContainerSize() { return SLOTS; }
  @Override public boolean isEmpty() { for (ItemStack stack : items) if (!stack.isEmpty()) return false; return true; }
  @Override public ItemStack getItem(int index) { return items.get(index); }

  @Override
  public ItemStack removeItem(int index, int amount) {
    ItemStack stack = ContainerHelper.removeItem(items, index, amount);
    if (!stack.isEmpty()) {
      syncRecipeTiming();
      setChanged();
    }
    return stack;
  }

  /**
   * Syncs timing because removing an upgrade can change the duration; the block is not marked
   * changed here.
   */
  @Override public ItemStack removeItemNoUpdate(int index) {
    ItemStack stack = ContainerHelper.takeItem(items, index);
    syncRecipeTiming();
    return stack;
  }

  @Override
  public void setItem(int index, ItemStack stack) {
    // Upgrade slots are capped by the upgrade rules, and output slots by the container's stack
    // limit. The passed stack itself is shortened.
    stack.limitSize(index >= OUTPUT_END ? upgradeSlotLimit(index, stack) : getMaxStackSize(stack));
    items.set(index, stack);
    syncRecipeTiming();
    setChanged();
  }

  /**
   * Output slots accept any item from the menu. Upgrade slots accept only stacks with a positive
   * upgrade limit.
   */
  @Override public boolean canPlaceItem(int index, ItemStack stack) { return index < OUTPUT_END || upgradeSlotLimit(index, stack) > 0; }
  @Override public boolean stillValid(Player player) { return Container.stillValidBlockEntity(this, player); }
  @Override public void clearContent() { items.clear(); progress = 0; workRecipeTicks = recipeTicks(); setChanged(); }
  @Override public int[] getSlotsForFace(Direction side) { return itemSide(side) ? OUTPUT_SLOTS : NO_SLOTS; }
  /**
   * Sided access can never insert. It can only take from output slots on allowed faces.
   */
  @Override public boolean canPlaceItemThroughFace(int index, ItemStack stack, Direction side) { return false; }
  @Override public boolean canTakeItemThroughFace(int index, ItemStack stack, Direction side) { return index >= 0 && index < OUTPUT_END && itemSide(side); }
}
