/*
 * Runs a powered mill that takes one raw item at a time from its input slots and puts a randomly
 * sized stack of dust into its output slots. Each server tick, tick() moves items out to
 * neighbours if enabled, then resumes or picks a recipe and checks output room and energy. It then
 * advances progress and finally inserts the outputs and removes the input inside one transaction.
 * Outside access goes through three filtered views over the same container wrapper, plus the
 * WorldlyContainer face methods. Upgrade slots change recipe length, energy cost and how many
 * extra slots are enabled, and setChanged rescales progress when the length changes. All working
 * state round-trips through saveAdditional and loadAdditional.
 */
package dev.valdavik;

import java.util.Arrays;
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
import net.minecraft.world.MenuProvider;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.DelegatingResourceHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.energy.SimpleEnergyHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.VanillaContainerWrapper;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

public final class MillBlockEntity extends BlockEntity implements WorldlyContainer, MenuProvider {
    /**
     * Slot 0 is the base input and slots 1 to 9 are base outputs; upgrade slots begin right after
     * them at 10.
     */
    public static final int OUTPUT_END = 10;
    public static final int UPGRADE_START = OUTPUT_END;
    public static final int UPGRADE_SLOTS = 6;
    /**
     * Extra input slots run 16 to 30 and extra output slots 31 to 45, but only the first
     * extraSlots() of each range are enabled.
     */
    public static final int EXTRA_INPUT_START = 16;
    public static final int EXTRA_OUTPUT_START = 31;
    public static final int SLOTS = 46;
    /**
     * Status codes shown to the menu; loadAdditional clamps a stored value into the WAITING to
     * UNSUPPORTED range.
     */
    public static final int WAITING = 0, RUNNING = 1, NO_POWER = 2, OUTPUT_FULL = 3, UNSUPPORTED = 4;
    private final NonNullList<ItemStack> items = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
    private int progress;
    private int status;
    private int workRecipeTicks;
    /**
     * Slot the pending recipe draws from; pendingInput is a one-item copy used to check that slot
     * still holds the same item before resuming.
     */
    private int pendingInputSlot;
    /**
     * Index where the next input scan starts; it is set past the last processed slot so filled
     * input slots are served in turn.
     */
    private int queueCursor;
    private ItemStack pendingInput = ItemStack.EMPTY;
    private ItemStack pendingOutput = ItemStack.EMPTY;
    /**
     * Per-slot memory of an item with no usable recipe and the game time before which it is
     * skipped; neither array is saved, and both are reset on load.
     */
    private final ItemStack[] rejectedInputs = new ItemStack[SLOTS];
    private final long[] retryUnsupportedAt = new long[SLOTS];
    /**
     * Every filtered view below delegates to this one wrapper over the container.
     */
    private final ResourceHandler<ItemResource> inventory = VanillaContainerWrapper.of(this);
    public final ResourceHandler<ItemResource> itemInput = access(true, false);
    public final ResourceHandler<ItemResource> itemOutput = access(false, true);
    private final ResourceHandler<ItemResource> combined = access(true, true);

    /**
     * Built with zero limits, because capacity is read from config on every query and insert
     * refreshes the capacity and maxInsert fields before delegating, so config changes apply
     * without rebuilding the handler.
     */
    public final SimpleEnergyHandler energy = new SimpleEnergyHandler(0, 0, 0) {
        @Override
        public long getCapacityAsLong() {
            return ModConfig.millEnergyCapacity();
        }

        @Override
        public int insert(int amount, TransactionContext tx) {
            capacity = ModConfig.millEnergyCapacity();
            maxInsert = capacity;
            return super.insert(amount, tx);
        }

        @Override
        protected void onEnergyChanged(int previousAmount) {
            // Marks the block entity dirty so the stored energy gets saved.
            MillBlockEntity.this.setChanged();
        }
    };

    public MillBlockEntity(BlockPos pos, BlockState state) {
        super(ValdaVik.MILL_ENTITY.get(), pos, state);
    }
    public static boolean inputSide(Direction side) {
        return ModConfig.allowedSide("mill.inputAccess", side);
    }

    public static boolean outputSide(Direction side) {
        return ModConfig.allowedSide("mill.outputAccess", side);
    }

    /**
     * Both flags give the combined view, one flag gives the input-only or output-only view, and
     * neither gives null.
     */
    public ResourceHandler<ItemResource> itemHandler(Direction side) {
        boolean input = inputSide(side);
        boolean output = outputSide(side);
        return input && output ? combined : input ? itemInput : output ? itemOutput : null;
    }

    /**
     * Example: slots 0 and 16 to 30 are input slots whether enabled or not; 31 is not.
     */
    public static boolean isInputSlot(int slot) {
        return slot == 0 || slot >= EXTRA_INPUT_START && slot < EXTRA_OUTPUT_START;
    }

    public static boolean isOutputSlot(int slot) {
        return slot > 0 && slot < OUTPUT_END || slot >= EXTRA_OUTPUT_START && slot < SLOTS;
    }

    public static boolean isUpgradeSlot(int slot) {
        return ProcessingSizeInventory.isUpgradeSlot(slot, UPGRADE_START, UPGRADE_SLOTS);
    }

    public int extraSlots() {
        return ProcessingSizeInventory.extraSlots(this, UPGRADE_START, UPGRADE_SLOTS, "mill");
    }

    /**
     * Example: with extraSlots() returning 4, the enabled inputs are 0 and 16 to 19.
     */
    public boolean inputSlotEnabled(int slot) {
        return slot == 0 || slot >= EXTRA_INPUT_START && slot < EXTRA_INPUT_START + extraSlots();
    }

    public boolean outputSlotEnabled(int slot) {
        return slot > 0 && slot < OUTPUT_END || slot >= EXTRA_OUTPUT_START && slot < EXTRA_OUTPUT_START + extraSlots();
    }

    // An input slot that was disabled by removing a size upgrade but still holds items.
    private boolean recoverableInput(int slot) {
        return isInputSlot(slot) && !inputSlotEnabled(slot) && !items.get(slot).isEmpty();
    }

    /**
     * The input flag allows inserting raw candidates into enabled input slots, and the output flag
     * allows extracting from output slots and recoverable inputs.
     */
    private ResourceHandler<ItemResource> access(boolean input, boolean output) {
        return new DelegatingResourceHandler<>(inventory) {
            // A disabled output slot stays visible while it still holds items so it can be
            // emptied; upgrade slots are never visible.
            private boolean visible(int slot) {
                return slot >= 0 && slot < SLOTS && !isUpgradeSlot(slot)
                        && (input && inputSlotEnabled(slot)
                        || output && (isOutputSlot(slot) && (outputSlotEnabled(slot) || !items.get(slot).isEmpty()) || recoverableInput(slot)));
            }

            // Reports every slot so indices match the container; hidden slots read as empty with
            // zero amount.
            @Override
            public int size() {
                return SLOTS;
            }

            @Override
            public ItemResource getResource(int slot) {
                return visible(slot) ? super.getResource(slot) : ItemResource.EMPTY;
            }

            @Override
            public long getAmountAsLong(int slot) {
                return visible(slot) ? super.getAmountAsLong(slot) : 0;
            }

            @Override
            public boolean isValid(int slot, ItemResource resource) {
                return slot >= 0 && slot < SLOTS
                        && (input && inputSlotEnabled(slot) && MillRecipes.isRawCandidate(resource.toStack())
                        || output && (isOutputSlot(slot) || recoverableInput(slot)));
            }

            @Override
            public long getCapacityAsLong(int slot, ItemResource resource) {
                // An empty resource only checks visibility, while a real resource must also pass
                // isValid, otherwise capacity is zero.
                return visible(slot) && (resource.isEmpty() || isValid(slot, resource)) ? super.getCapacityAsLong(slot, resource) : 0;
            }

            @Override
            public int insert(int slot, ItemResource resource, int amount, TransactionContext context) {
                return input && inputSlotEnabled(slot) && MillRecipes.isRawCandidate(resource.toStack())
                        ? super.insert(slot, resource, amount, context) : 0;
            }

            // Fills slots in index order within the caller's transaction until the requested
            // amount is placed.
            @Override
            public int insert(ItemResource resource, int amount, TransactionContext context) {
                int moved = 0;
                for (int slot = 0; slot < SLOTS && moved < amount; slot++) {
                    moved += insert(slot, resource, amount - moved, context);
                }
                return moved;
            }

            @Override
            public int extract(int slot, ItemResource resource, int amount, TransactionContext context) {
                return output && (isOutputSlot(slot) || recoverableInput(slot))
                        ? super.extract(slot, resource, amount, context) : 0;
            }

            // Drains slots in index order; slots the view forbids return zero and are passed over.
            @Override
            public int extract(ItemResource resource, int amount, TransactionContext context) {
                int moved = 0;
                for (int slot = 0; slot < SLOTS && moved < amount; slot++) {
                    moved += extract(slot, resource, amount - moved, context);
                }
                return moved;
            }
        };
    }

    public int progress() {
        return progress;
    }

    public int status() {
        return status;
    }

    /**
     * Family 3 is counted by ProcessingSizeInventory and every other family by
     * MachineUpgradeInventory; upgradeTier and upgradeSlotLimit split the same way.
     */
    public int upgradeCount(int family) {
        return family == 3
                ? ProcessingSizeInventory.count(this, UPGRADE_START, UPGRADE_SLOTS, "mill")
                : MachineUpgradeInventory.count(this, UPGRADE_START, UPGRADE_SLOTS, "mill", family);
    }

    public int upgradeTier(int family) {
        return family == 3
                ? ProcessingSizeInventory.tier(this, UPGRADE_START, UPGRADE_SLOTS)
                : MachineUpgradeInventory.tier(this, UPGRADE_START, UPGRADE_SLOTS, family);
    }

    public int upgradeSlotLimit(int slot, ItemStack stack) {
        return ValdaVik.upgradeFamily(stack) == 3
                ? ProcessingSizeInventory.limit(this, UPGRADE_START, UPGRADE_SLOTS, "mill", slot, stack)
                : MachineUpgradeInventory.limit(this, UPGRADE_START, UPGRADE_SLOTS, "mill", slot, stack);
    }

    public int recipeTicks() {
        return MachineUpgradeInventory.recipeTicks(this, UPGRADE_START, UPGRADE_SLOTS, "mill", ModConfig.millRecipeTicks());
    }

    public int energyCost() {
        return MachineUpgradeInventory.energyCost(this, UPGRADE_START, UPGRADE_SLOTS, "mill",
                ModConfig.millEnergyCost());
    }

    /**
     * When the upgrades change the recipe length, progress is converted from the old length to the
     * new one; a stored length of zero means no length was recorded yet, so progress is left
     * alone.
     */
    private void syncRecipeTiming() {
        int recipeTicks = recipeTicks();
        if (workRecipeTicks != recipeTicks) {
            if (workRecipeTicks > 0) progress = MachineUpgradeInventory.rescaleProgress(progress, workRecipeTicks, recipeTicks);
            workRecipeTicks = recipeTicks;
            setChanged();
        }
    }

    public int pendingYield() {
        return pendingOutput.getCount();
    }

    public ItemStack preview() {
        return pendingOutput.copy();
    }

    /**
     * Only a real change marks the block entity dirty.
     */
    private void state(int next) {
        if (status != next) {
            status = next;
            setChanged();
        }
    }

    /**
     * Also resets the recorded length to the current one, so later rescaling starts from here.
     */
    private void clearRecipe() {
        progress = 0;
        workRecipeTicks = recipeTicks();
        pendingInput = ItemStack.EMPTY;
        pendingOutput = ItemStack.EMPTY;
        setChanged();
    }

    /**
     * Simulates placement without moving anything: an empty enabled slot counts as a full stack
     * and a matching stack counts its free space. Example: 5 dust with one slot at 62 of 64 leaves
     * 3, and the next empty slot covers them, so it returns true.
     */
    private boolean hasOutputRoom(ItemStack output) {
        int remaining = output.getCount();
        for (int slot = 1; slot < SLOTS; slot++) {
            if (!outputSlotEnabled(slot)) continue;
            var existing = items.get(slot);
            if (existing.isEmpty()) remaining -= getMaxStackSize(output);
            else if (ItemStack.isSameItemSameComponents(existing, output)) {
                remaining -= Math.max(0, getMaxStackSize(existing) - existing.getCount());
            }
            if (remaining <= 0) return true;
        }
        return false;
    }

    public void tick() {
        // Only the server runs the machine logic.
        if (!(level instanceof ServerLevel server)) return;
        syncRecipeTiming();
        if (ModConfig.flag("mill.autoOutput")) outputToNeighbors(server);
        // If a size upgrade was removed and the pending slot is now disabled but still holds the
        // pending item, the machine waits and keeps the rolled recipe.
        if (!pendingOutput.isEmpty() && !inputSlotEnabled(pendingInputSlot)
                && ItemStack.isSameItemSameComponents(items.get(pendingInputSlot), pendingInput)) {
            state(WAITING); return;
        }
        // Resuming keeps the rolled yield and progress as long as the same item still sits in the
        // pending slot.
        boolean resuming = !pendingOutput.isEmpty() && inputSlotEnabled(pendingInputSlot)
                && ItemStack.isSameItemSameComponents(items.get(pendingInputSlot), pendingInput);
        if (!resuming) {
            // Anything else makes the old recipe stale, so it is dropped before scanning.
            if (!pendingInput.isEmpty() || progress != 0) clearRecipe();
            boolean raw = false;
            // Scan input slots round-robin from the cursor, skipping recently rejected items until their retry time.
            for (int offset = 0; offset < SLOTS; offset++) {
                int slot = (queueCursor + offset) % SLOTS;
                if (!inputSlotEnabled(slot)) continue;
                ItemStack input = items.get(slot);
                if (input.isEmpty()) continue;
                // This is set before the rejection check, so an input that is only being skipped
                // still yields UNSUPPORTED rather than WAITING.
                raw = true;
                if (rejectedInputs[slot] != null && ItemStack.isSameItemSameComponents(input, rejectedInputs[slot])
                        && server.getGameTime() < retryUnsupportedAt[slot]) continue;
                var recipe = MillRecipes.resolve(input, level);
                // With no recipe or an empty dust result, the item is remembered and retried only
                // after the configured delay.
                if (recipe == null || recipe.dust().isEmpty()) {
                    rejectedInputs[slot] = input.copyWithCount(1);
                    retryUnsupportedAt[slot] = server.getGameTime() + ModConfig.millUnsupportedRetryTicks();
                    continue;
                }
                rejectedInputs[slot] = null;
                pendingInputSlot = slot;
                pendingInput = input.copyWithCount(1);
                // The maximum is raised to at least the minimum. Example: min 2 and max 4 make
                // nextInt(3) return 0 to 2, giving 2 to 4 dust.
                int minimum = ModConfig.millMinYield(), maximum = Math.max(minimum, ModConfig.millMaxYield());
                pendingOutput = recipe.dust().copyWithCount(minimum + server.getRandom().nextInt(maximum - minimum + 1));
                setChanged();
                break;
            }
            if (pendingOutput.isEmpty()) {
                state(raw ? UNSUPPORTED : WAITING);
                return;
            }
        }
        // Room and energy are checked on every tick, but energy is only taken when an item
        // completes.
        if (!hasOutputRoom(pendingOutput)) { state(OUTPUT_FULL); return; }
        int cost = energyCost();
        if (energy.getAmountAsLong() < cost) { state(NO_POWER); return; }
        state(RUNNING);
        // Progress stops at recipeTicks minus one. Example: with 100 ticks, progress climbs from 0
        // to 99 over 99 ticks and the 100th tick completes the item.
        if (progress < recipeTicks() - 1) { progress++; setChanged(); return; }
        // Inserting the outputs and removing the input share one transaction, so either failure
        // returns without commit and leaves both untouched.
        try (Transaction transaction = Transaction.openRoot()) {
            int remaining = pendingOutput.getCount();
            var resource = ItemResource.of(pendingOutput);
            for (int slot = 1; slot < SLOTS && remaining > 0; slot++) {
                if (outputSlotEnabled(slot)) remaining -= inventory.insert(slot, resource, remaining, transaction);
            }
            // Exactly one matching item must come out of the pending slot; otherwise the recipe
            // stays pending and the state is set.
            if (remaining != 0 || inventory.extract(pendingInputSlot, ItemResource.of(pendingInput), 1, transaction) != 1) {
                state(remaining != 0 ? OUTPUT_FULL : WAITING); return;
            }
            transaction.commit();
        }
        // The cost is taken once per finished item, after the commit.
        energy.set((int) energy.getAmountAsLong() - cost);
        // The next scan starts at the slot after the one just used.
        queueCursor = (pendingInputSlot + 1) % SLOTS;
        clearRecipe();
    }

    private void outputToNeighbors(ServerLevel level) {
        int interval = ModConfig.millOutputInterval();
        // Runs once every interval ticks, offset by block position so machines spread their
        // pushes; floorMod keeps negative position values in range.
        if (Math.floorMod(level.getGameTime() + worldPosition.asLong(), interval) != 0) return;
        boolean ready = false;
        for (int slot = 0; slot < SLOTS; slot++) if ((isOutputSlot(slot) || recoverableInput(slot)) && !items.get(slot).isEmpty()) {
            ready = true; break;
        }
        if (!ready) return;
        int limit = ModConfig.millOutputLimit();
        // The starting side rotates with each interval, and the shared limit is reduced by
        // whatever each neighbour accepts.
        var sides = Arrays.stream(Direction.values()).filter(MillBlockEntity::outputSide).toList();
        if (sides.isEmpty()) return;
        int index = Math.floorMod(level.getGameTime() / interval, sides.size());
        for (int offset = 0; offset < sides.size() && limit > 0; offset++) {
            Direction side = sides.get((index + offset) % sides.size());
            var pos = worldPosition.relative(side);
            if (!level.hasChunkAt(pos)) continue;
            var neighbor = level.getCapability(Capabilities.Item.BLOCK, pos, side.getOpposite());
            // Pushes through itemOutput, so only extractable slots are offered, and unloaded
            // neighbour chunks are skipped.
            if (neighbor != null) limit -= AutomationTransfer.push(itemOutput, neighbor, limit, null);
        }
    }


    /**
     * Restores stored energy from the tag and discards any pending recipe.
     */
    public void restorePortable(CompoundTag tag) {
        energy.set(Math.max(0, tag.getIntOr("stored_fe", 0)));
        clearRecipe();
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        ContainerHelper.saveAllItems(output, items);
        output.putInt("stored_fe", (int) energy.getAmountAsLong()); output.putInt("progress", progress);
        output.putInt("status", status);
        // The recipe length is saved so loading can rescale progress if the upgrades or config
        // give a different length.
        output.putInt("recipe_ticks", workRecipeTicks > 0 ? workRecipeTicks : recipeTicks());
        output.putInt("pending_input_slot", pendingInputSlot);
        output.putInt("queue_cursor", queueCursor);
        output.store("pending_input", ItemStack.OPTIONAL_CODEC, pendingInput);
        output.store("pending_output", ItemStack.OPTIONAL_CODEC, pendingOutput);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        items.clear(); ContainerHelper.loadAllItems(input, items);
        energy.set(Math.max(0, input.getIntOr("stored_fe", 0)));
        workRecipeTicks = recipeTicks();
        // Progress is converted from the saved length to the current one; a missing length
        // defaults to the current one, leaving progress unchanged.
        progress = MachineUpgradeInventory.rescaleProgress(input.getIntOr("progress", 0),
                input.getIntOr("recipe_ticks", workRecipeTicks), workRecipeTicks);
        status = Math.clamp(input.getIntOr("status", 0), WAITING, UNSUPPORTED);
        // Rejection memory is not saved, so every input is retried after a load.
        Arrays.fill(rejectedInputs, null); Arrays.fill(retryUnsupportedAt, 0L);
        pendingInputSlot = Math.clamp(input.getIntOr("pending_input_slot", 0), 0, SLOTS - 1);
        queueCursor = Math.clamp(input.getIntOr("queue_cursor", 0), 0, SLOTS - 1);
        pendingInput = input.read("pending_input", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY);
        pendingOutput = input.read("pending_output", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Drops are made only on the server, before the block is removed.
        if (level != null && !level.isClientSide()) Containers.dropContents(level, pos, this);
        super.preRemoveSideEffects(pos, state);
    }

    @Override
    public Component getDisplayName() { return Component.translatable("block.valdavik.processing_mill"); }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) { return new MillMenu(id, inventory, this); }

    /**
     * Every change, including upgrade slot edits and energy updates, rescales progress if the
     * recipe length has moved.
     */
    @Override
    public void setChanged() {
        // Null while field initializers are still running.
        if (items != null) {
            int recipeTicks = recipeTicks();
            if (workRecipeTicks > 0 && workRecipeTicks != recipeTicks)
                progress = MachineUpgradeInventory.rescaleProgress(progress, workRecipeTicks, recipeTicks);
            workRecipeTicks = recipeTicks;
        }
        super.setChanged();
    }

    @Override
    public int getContainerSize() {
        return SLOTS;
    }

    @Override
    public boolean isEmpty() {
        for (var stack : items) if (!stack.isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        // Timing is only resynced when something was actually removed.
        ItemStack stack = ContainerHelper.removeItem(items, slot, amount);
        if (!stack.isEmpty()) {
            syncRecipeTiming();
            setChanged();
        }
        return stack;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        var stack = ContainerHelper.takeItem(items, slot);
        syncRecipeTiming();
        return stack;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // The client stores the stack as-is, with no size limit and no timing sync.
        if (level != null && level.isClientSide()) {
            items.set(slot, stack);
            super.setChanged();
            return;
        }
        // Upgrade slots are capped by their per-slot limit, and every other slot by the normal
        // stack size.
        stack.limitSize(isUpgradeSlot(slot) ? upgradeSlotLimit(slot, stack) : getMaxStackSize(stack));
        items.set(slot, stack);
        syncRecipeTiming();
        setChanged();
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Upgrade slots accept anything with a positive limit, enabled inputs accept raw
        // candidates, and otherwise only enabled output slots accept items.
        return isUpgradeSlot(slot) ? upgradeSlotLimit(slot, stack) > 0
                : inputSlotEnabled(slot) ? MillRecipes.isRawCandidate(stack) : outputSlotEnabled(slot);
    }

    @Override
    public boolean stillValid(Player player) {
        return Container.stillValidBlockEntity(this, player);
    }

    @Override
    public void clearContent() {
        items.clear();
        clearRecipe();
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        // Mirrors the filtered views: input sides expose enabled inputs, and output sides expose
        // output slots plus recoverable inputs.
        return IntStream.range(0, SLOTS).filter(slot ->
                inputSide(side) && inputSlotEnabled(slot) || outputSide(side) && (isOutputSlot(slot) || recoverableInput(slot))).toArray();
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side) {
        // Automated insertion is limited to enabled input slots on input sides and raw candidates.
        return inputSlotEnabled(slot) && inputSide(side) && MillRecipes.isRawCandidate(stack);
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        // Automated extraction works from output slots and recoverable inputs on output sides.
        return (isOutputSlot(slot) || recoverableInput(slot)) && outputSide(side);
    }
}
