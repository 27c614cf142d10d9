/*
 * Runs a smelting machine block entity with a 49-slot inventory: base input slot 0 and output
 * slots 1-9, six upgrade slots, one fuel slot, and extra input and output ranges that upgrades
 * enable. Each server tick() keeps or picks a pending recipe by scanning enabled input slots
 * round-robin. It then advances progress, burning fuel in thousandths of a burn tick or, with the
 * electric upgrade, checking stored energy. On the last tick it moves the output, removes one
 * input and pays the fuel cost inside one transaction. Side-filtered handlers, the
 * WorldlyContainer face methods and auto-output all decide slot access through the same enabled
 * and extractable predicates. Upgrade edits change recipeTicks(), so setItem, removeItem and
 * setChanged rescale progress.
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
import net.minecraft.world.MenuProvider;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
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

public final class SmelterBlockEntity extends BlockEntity implements WorldlyContainer, MenuProvider {
    /**
     * Slot map: 0 is the base input, 1-9 base outputs, 10-15 upgrades, 16 fuel, 17-32 extra inputs
     * and 33-48 extra outputs, giving SLOTS = 49; OUTPUT_END is exclusive.
     */
    public static final int OUTPUT_END = 10;
    public static final int UPGRADE_START = 10;
    public static final int UPGRADE_SLOTS = 6;
    public static final int FUEL_SLOT = 16;
    public static final int EXTRA_INPUT_START = 17;
    public static final int EXTRA_OUTPUT_START = 33;
    public static final int EXTRA_SLOTS = 16;
    public static final int SLOTS = 49;

    /**
     * Status codes must stay contiguous from WAITING to CONVERSION_REQUIRED, because
     * loadAdditional clamps saved values into that range.
     */
    public static final int WAITING = 0;
    public static final int RUNNING = 1;
    public static final int NO_POWER = 2;
    public static final int OUTPUT_FULL = 3;
    public static final int UNSUPPORTED = 4;
    public static final int NO_FUEL = 5;
    public static final int CONVERSION_REQUIRED = 6;

    private final NonNullList<ItemStack> items = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
    /**
     * Ticks of work done on the pending recipe; the recipe completes on the tick that starts with
     * progress at recipeTicks() - 1.
     */
    private int progress;
    private int status;
    /**
     * Duration that progress is currently measured against; a difference from recipeTicks()
     * signals an upgrade or config change and triggers a rescale.
     */
    private int workRecipeTicks;
    /**
     * Slot the pending recipe draws from, while queueCursor is the slot where the next input scan
     * starts.
     */
    private int pendingInputSlot;
    private int queueCursor;
    /**
     * One-count copy of the pending input; tick() keeps the recipe only while the slot still holds
     * the same item with the same components.
     */
    private ItemStack pendingInput = ItemStack.EMPTY;
    private ItemStack pendingOutput = ItemStack.EMPTY;
    /**
     * Per-slot cache of the last item found unsupported, plus the game time before which that same
     * item is not resolved again, so a stuck slot doesn't query recipes every tick.
     */
    private final ItemStack[] rejectedInputs = new ItemStack[SLOTS];
    private final long[] retryUnsupportedAt = new long[SLOTS];
    /**
     * Fuel reserve in thousandths of a burn tick: one item burning 200 ticks adds 200000, and each
     * recipe tick spends fuelUsePermille(); burnTotal is the reserve in whole ticks right after
     * the last refuel.
     */
    private long burnRemainingPermille;
    private int burnTotal;
    /**
     * True once any tick of the current recipe ran on energy; if the electric upgrade is then
     * removed, tick() halts with CONVERSION_REQUIRED instead of finishing on fuel.
     */
    private boolean pendingElectricWork;

    /**
     * Raw wrapper over this container; the three handlers below filter it by side role, while
     * tick() uses it directly for internal moves that must bypass those filters.
     */
    private final ResourceHandler<ItemResource> inventory = VanillaContainerWrapper.of(this);
    public final ResourceHandler<ItemResource> itemInput = access(true, false);
    public final ResourceHandler<ItemResource> itemOutput = access(false, true);
    private final ResourceHandler<ItemResource> combined = access(true, true);

    /**
     * Energy buffer that accepts energy only while the electric upgrade is installed; it is built
     * with zero limits, and its capacity comes from config on every query and insert.
     */
    public final SimpleEnergyHandler energy = new SimpleEnergyHandler(0, 0, 0) {
        @Override
        public long getCapacityAsLong() {
            return ModConfig.value("smelter.energyCapacity");
        }

        @Override
        public int insert(int amount, TransactionContext tx) {
            if (!hasElectricUpgrade()) return 0;
            // Capacity and insert limit follow the current config value.
            this.capacity = ModConfig.value("smelter.energyCapacity");
            this.maxInsert = this.capacity;
            return super.insert(amount, tx);
        }

        @Override
        protected void onEnergyChanged(int previous) {
            // Marking dirty on each energy change also runs the setChanged override, which
            // rescales progress if the duration changed.
            setChanged();
        }
    };

    public SmelterBlockEntity(BlockPos pos, BlockState state) {
        super(ValdaVik.SMELTER_ENTITY.get(), pos, state);
    }

    public static boolean inputSide(Direction side) {
        return ModConfig.allowedSide("smelter.inputAccess", side);
    }

    public static boolean outputSide(Direction side) {
        return ModConfig.allowedSide("smelter.outputAccess", side);
    }

    /**
     * Picks a handler from the side's configured roles: combined when the side has both, null when
     * it has neither, so that side exposes no item access.
     */
    public ResourceHandler<ItemResource> itemHandler(Direction side) {
        boolean input = inputSide(side);
        boolean output = outputSide(side);
        return input && output ? combined : input ? itemInput : output ? itemOutput : null;
    }

    /**
     * Input slots are 0 and 17-32; inputSlotEnabled() decides whether each one is usable right
     * now.
     */
    public static boolean isInputSlot(int slot) {
        return slot == 0 || slot >= EXTRA_INPUT_START && slot < EXTRA_OUTPUT_START;
    }

    public static boolean isOutputSlot(int slot) {
        return slot > 0 && slot < OUTPUT_END
                || slot >= EXTRA_OUTPUT_START && slot < SLOTS;
    }

    public static boolean isUpgradeSlot(int slot) {
        return ProcessingSizeInventory.isUpgradeSlot(slot, UPGRADE_START, UPGRADE_SLOTS);
    }

    public static boolean isFuelSlot(int slot) {
        return slot == FUEL_SLOT;
    }

    public boolean hasElectricUpgrade() {
        // Upgrade family 50 is the electric upgrade.
        for (int slot = UPGRADE_START; slot < FUEL_SLOT; slot++)
            if (ValdaVik.upgradeFamily(items.get(slot)) == 50)
                return true;
        return false;
    }

    public int extraSlots() {
        return ProcessingSizeInventory.extraSlots(this, UPGRADE_START, UPGRADE_SLOTS, "smelter");
    }

    /**
     * Counts match the enabled ranges: with extraSlots() = 2 and the electric upgrade, inputs 0,
     * 17, 18 and 19 give 4, and outputs 1-9 plus 33, 34 and 35 give 12.
     */
    public int inputSlotCount() {
        return 1 + extraSlots() + (hasElectricUpgrade() ? 1 : 0);
    }

    public int outputSlotCount() {
        return 9 + extraSlots() + (hasElectricUpgrade() ? 1 : 0);
    }

    /**
     * Slot 17 belongs to the electric upgrade and extra slots start at 18, so extraSlots() = 3
     * enables 18, 19 and 20 whether or not 17 is enabled.
     */
    public boolean inputSlotEnabled(int slot) {
        return slot == 0
                || slot == EXTRA_INPUT_START && hasElectricUpgrade()
                || slot >= EXTRA_INPUT_START + 1 && slot < EXTRA_INPUT_START + 1 + extraSlots();
    }

    /**
     * Mirrors inputSlotEnabled, with 33 for the electric upgrade and extras starting at 34.
     */
    public boolean outputSlotEnabled(int slot) {
        return slot > 0 && slot < OUTPUT_END
                || slot == EXTRA_OUTPUT_START && hasElectricUpgrade()
                || slot >= EXTRA_OUTPUT_START + 1 && slot < EXTRA_OUTPUT_START + 1 + extraSlots();
    }

    /**
     * A stack is fuel when it has a positive smelting burn time in the level's fuel table; with no
     * level, nothing counts as fuel.
     */
    public boolean isFuel(ItemStack stack) {
        return !stack.isEmpty()
                && level != null
                && stack.getBurnTime(RecipeType.SMELTING, level.fuelValues()) > 0;
    }

    /**
     * Fuel and the electric upgrade exclude each other: fuel is refused while the upgrade is
     * installed, and upgradeSlotLimit refuses the upgrade while the fuel slot is occupied.
     */
    public boolean canInsertFuel(ItemStack stack) {
        return !hasElectricUpgrade() && isFuel(stack);
    }

    public boolean canInsertInput(int slot, ItemStack stack) {
        return inputSlotEnabled(slot)
                && SmelterRecipes.isInputCandidate(stack, level);
    }

    /**
     * A disabled input slot that still holds items, such as after an extra-slot upgrade is
     * removed; output access may extract these so the items aren't stranded.
     */
    private boolean recoverableInput(int slot) {
        return isInputSlot(slot)
                && !inputSlotEnabled(slot)
                && !items.get(slot).isEmpty();
    }

    /**
     * A non-fuel item in the fuel slot, such as a crafting remainder that applyFuel placed there,
     * counts as extractable output.
     */
    private boolean fuelRemainder(int slot) {
        return slot == FUEL_SLOT
                && !items.get(slot).isEmpty()
                && !isFuel(items.get(slot));
    }

    private boolean extractable(int slot) {
        return isOutputSlot(slot) || recoverableInput(slot) || fuelRemainder(slot);
    }

    /**
     * Builds a side view of the inventory: input views accept recipe candidates into enabled input
     * slots and fuel into slot 16, output views expose extractable slots, and every view hides the
     * upgrade slots.
     */
    private ResourceHandler<ItemResource> access(boolean input, boolean output) {
        return new DelegatingResourceHandler<>(inventory) {
            // Output views also show output slots that were disabled but still hold items, so
            // those slots can be emptied.
            private boolean visible(int slot) {
                return slot >= 0
                        && slot < SLOTS
                        && !isUpgradeSlot(slot)
                        && ((input && (inputSlotEnabled(slot)
                                || slot == FUEL_SLOT && !hasElectricUpgrade()))
                                || (output && (isOutputSlot(slot) && (outputSlotEnabled(slot)
                                        || !items.get(slot).isEmpty())
                                || recoverableInput(slot)
                                || fuelRemainder(slot))));
            }

            @Override
            public int size() {
                // Reports all 49 slots so indices match the container; hidden slots read as empty
                // with zero amount.
                return SLOTS;
            }

            @Override
            public ItemResource getResource(int slot) {
                return visible(slot) ? super.getResource(slot) : ItemResource.EMPTY;
            }

            @Override
            public long getAmountAsLong(int slot) {
                return visible(slot) ? super.getAmountAsLong(slot) : 0L;
            }

            @Override
            public boolean isValid(int slot, ItemResource resource) {
                return slot >= 0
                        && slot < SLOTS
                        && !isUpgradeSlot(slot)
                        && ((input && (canInsertInput(slot, resource.toStack())
                                || slot == FUEL_SLOT && canInsertFuel(resource.toStack())))
                                || (output && extractable(slot)));
            }

            @Override
            public long getCapacityAsLong(int slot, ItemResource resource) {
                // An empty resource gets the raw capacity of a visible slot so callers can probe
                // it; a specific resource must also pass isValid.
                return visible(slot) && (resource.isEmpty() || isValid(slot, resource))
                        ? super.getCapacityAsLong(slot, resource) : 0L;
            }

            @Override
            public int insert(int slot, ItemResource resource, int amount, TransactionContext tx) {
                // Only the input role inserts, and only where canInsertInput or canInsertFuel
                // accepts the stack.
                return input
                        && (canInsertInput(slot, resource.toStack())
                                || slot == FUEL_SLOT && canInsertFuel(resource.toStack()))
                        ? super.insert(slot, resource, amount, tx)
                        : 0;
            }

            @Override
            public int insert(ItemResource resource, int amount, TransactionContext tx) {
                int moved = 0;
                for (int slot = 0; slot < SLOTS && moved < amount; ++slot)
                    if (inputSlotEnabled(slot))
                        moved += insert(slot, resource, amount - moved, tx);
                if (moved < amount)
                    moved += insert(FUEL_SLOT, resource, amount - moved, tx);
                return moved;
            }

            @Override
            public int extract(int slot, ItemResource resource, int amount, TransactionContext tx) {
                // Extraction needs the output role and an extractable slot; visibility is not
                // consulted here.
                return output && slot >= 0 && slot < SLOTS && extractable(slot)
                        ? super.extract(slot, resource, amount, tx) : 0;
            }

            @Override
            public int extract(ItemResource resource, int amount, TransactionContext tx) {
                int removed = 0;
                for (int slot = 0; slot < SLOTS && removed < amount; ++slot)
                    removed += extract(slot, resource, amount - removed, tx);
                return removed;
            }
        };
    }

    public int progress() { return progress; }

    public int status() { return status; }

    /**
     * The electric upgrade counts as at most one, because upgradeSlotLimit admits only one.
     */
    public int upgradeCount(int family) {
        // Family 3 is the processing-size upgrade, family 50 the electric upgrade.
        if (family == 3)
            return ProcessingSizeInventory.count(this, UPGRADE_START, UPGRADE_SLOTS, "smelter");
        if (family == 50)
            return hasElectricUpgrade() ? 1 : 0;
        return MachineUpgradeInventory.count(this, UPGRADE_START, UPGRADE_SLOTS, "smelter", family);
    }

    public int upgradeTier(int family) {
        return family == 3
                ? ProcessingSizeInventory.tier(this, UPGRADE_START, UPGRADE_SLOTS)
                : MachineUpgradeInventory.tier(this, UPGRADE_START, UPGRADE_SLOTS, family);
    }

    /**
     * Returns how many of the stack an upgrade slot may hold, with 0 meaning refused; an electric
     * upgrade gets 1, and only when no other slot has one and the fuel slot is empty.
     */
    public int upgradeSlotLimit(int slot, ItemStack stack) {
        if (!isUpgradeSlot(slot)) return 0;
        if (ValdaVik.upgradeFamily(stack) == 50) {
            if (!items.get(FUEL_SLOT).isEmpty()) return 0;
            for (int index = UPGRADE_START; index < FUEL_SLOT; ++index)
                if (index != slot && ValdaVik.upgradeFamily(items.get(index)) == 50)
                    return 0;
            return 1;
        }
        return ValdaVik.upgradeFamily(stack) == 3
                ? ProcessingSizeInventory.limit(this, UPGRADE_START, UPGRADE_SLOTS, "smelter", slot, stack)
                : MachineUpgradeInventory.limit(this, UPGRADE_START, UPGRADE_SLOTS, "smelter", slot, stack);
    }

    /**
     * Hands the configured base duration and the upgrade slots to MachineUpgradeInventory, so the
     * result follows the installed upgrades.
     */
    public int recipeTicks() {
        return MachineUpgradeInventory.recipeTicks(
                this,
                UPGRADE_START,
                UPGRADE_SLOTS,
                "smelter",
                ModConfig.value("smelter.recipeTicks"));
    }

    public int energyCost() {
        return MachineUpgradeInventory.energyCost(
                this,
                UPGRADE_START,
                UPGRADE_SLOTS,
                "smelter",
                ModConfig.value("smelter.energyCost"));
    }

    /**
     * Scales the configured per-tick fuel use by energyCost() relative to its configured base,
     * rounding up, never below the configured minimum: with fuelUsePermille 1000, base 3 and
     * energyCost() 7, (7000 + 2) / 3 = 2334.
     */
    public int fuelUsePermille() {
        // The floor of 1 keeps the division defined when the base cost is configured as 0.
        long base = Math.max(1, ModConfig.value("smelter.energyCost"));
        long scaled = (long) ModConfig.value("smelter.fuelUsePermille") * energyCost();
        scaled = (scaled + base - 1L) / base;
        return (int) Math.min(Integer.MAX_VALUE,
                Math.max(ModConfig.value("smelter.minimumFuelUsePermille"), scaled));
    }

    /**
     * Rounds the reserve up to whole ticks: 1500 permille reads as 2, 2000 as 2, and 0 as 0.
     */
    public int fuelBurnRemaining() {
        return (int) Math.min(Integer.MAX_VALUE, burnRemainingPermille / 1000L
                + (burnRemainingPermille % 1000L == 0L ? 0 : 1));
    }

    public int fuelBurnTotal() { return burnTotal; }

    public long fuelReservePermille() { return burnRemainingPermille; }

    public int pendingInputCount() {
        return pendingInput.getCount();
    }

    public int pendingOutputCount() {
        return pendingOutput.getCount();
    }

    public int pendingInputSlot() { return pendingInputSlot; }

    public boolean pendingElectricWork() { return pendingElectricWork; }

    public ItemStack preview() {
        return pendingOutput.copy();
    }

    /**
     * Runs before the tick's work and after inventory edits, so progress is measured against the
     * current duration; a zero stored duration is adopted without rescaling.
     */
    private void syncRecipeTiming() {
        int current = recipeTicks();
        if (workRecipeTicks != current) {
            if (workRecipeTicks > 0)
                // Progress is a fraction of the resolved recipe duration, so
                // changing duration preserves the fraction instead of its count.
                progress = MachineUpgradeInventory.rescaleProgress(progress, workRecipeTicks, current);
            workRecipeTicks = current;
            setChanged();
        }
    }

    /**
     * Writes and marks dirty only on a change, so a repeated status doesn't dirty the block every
     * tick.
     */
    private void state(int next) {
        if (status != next) {
            status = next;
            setChanged();
        }
    }

    /**
     * Also adopts the current duration so the next recipe starts from a fresh base; rejectedInputs
     * and queueCursor are left untouched.
     */
    private void clearRecipe() {
        progress = 0;
        workRecipeTicks = recipeTicks();
        pendingInput = ItemStack.EMPTY;
        pendingOutput = ItemStack.EMPTY;
        pendingElectricWork = false;
        setChanged();
    }

    /**
     * Sums free space over enabled output slots without changing anything: an empty slot counts a
     * full stack of the output, and a matching stack counts its missing items. For output 2 with
     * slot 1 holding 63 of 64, 1 remains, and an empty slot 2 then returns true.
     */
    private boolean hasOutputRoom(ItemStack output) {
        int remaining = output.getCount();
        for (int slot = 1; slot < SLOTS; ++slot) {
            if (!outputSlotEnabled(slot)) continue;
            ItemStack stack = items.get(slot);
            if (stack.isEmpty())
                remaining -= getMaxStackSize(output);
            else if (ItemStack.isSameItemSameComponents(stack, output))
                remaining -= Math.max(0, getMaxStackSize(stack) - stack.getCount());
            if (remaining <= 0) return true;
        }
        return false;
    }

    /**
     * Spreads amount across enabled output slots in index order through the raw inventory and
     * returns what did not fit; 0 means everything went in within tx.
     */
    private int insertOutputs(ItemStack stack, int amount, TransactionContext tx) {
        int remaining = amount;
        ItemResource resource = ItemResource.of(stack);
        for (int slot = 1; slot < SLOTS && remaining > 0; ++slot)
            if (outputSlotEnabled(slot))
                remaining -= inventory.insert(slot, resource, remaining, tx);
        return remaining;
    }

    /**
     * Fuel outcome for one tick: remaining and total are the reserve values committed afterwards,
     * used is how many fuel items to remove, fuel is a one-count template for that extraction, and
     * remainder and remainderCount describe what those items leave behind.
     */
    private record FuelPlan(
            long remaining,
            int total,
            int used,
            ItemStack fuel,
            ItemStack remainder,
            int remainderCount) {}

    /**
     * Returns null when this tick can't be paid: no fuel item, zero burn time, too few items, or a
     * remainder count past int range; when the reserve already covers use, nothing is consumed.
     */
    private FuelPlan planFuel() {
        int use = fuelUsePermille();
        if (burnRemainingPermille >= use)
            return new FuelPlan(burnRemainingPermille - use, burnTotal, 0,
                    ItemStack.EMPTY, ItemStack.EMPTY, 0);
        ItemStack fuel = items.get(FUEL_SLOT);
        if (fuel.isEmpty()) return null;
        int duration = fuel.getBurnTime(RecipeType.SMELTING, level.fuelValues());
        if (duration <= 0) return null;
        long unit = duration * 1000L;
        // Ceiling division for the items needed to cover the shortfall: use 1500 with 400 in
        // reserve and a 200-tick fuel (unit 200000) gives (1100 + 199999) / 200000 = 1 item.
        long needed = (use - burnRemainingPermille + unit - 1L) / unit;
        if (needed > fuel.getCount()) return null;
        ItemStackTemplate remainderTemplate = fuel.getCraftingRemainder();
        ItemStack remainder = remainderTemplate == null
                ? ItemStack.EMPTY : remainderTemplate.create();
        long remainderCount = remainder.getCount() * needed;
        if (remainderCount > Integer.MAX_VALUE) return null;
        // Continuing the example: available is 200400, total is ceil(200.4) = 201 ticks, and
        // 198900 permille stay in reserve.
        long available = burnRemainingPermille + unit * needed;
        int total = (int) Math.min(Integer.MAX_VALUE, (available + 999L) / 1000L);
        return new FuelPlan(available - use, total, (int) needed,
                fuel.copyWithCount(1), remainder, (int) remainderCount);
    }

    /**
     * Takes the planned fuel within tx and places its remainders, returning false when something
     * doesn't fit so the caller leaves tx uncommitted; the reserve fields change only later, in
     * commitFuel.
     */
    private boolean applyFuel(FuelPlan plan, TransactionContext tx, boolean reserveRecipeOutput) {
        if (plan.used() > 0) {
            if (inventory.extract(FUEL_SLOT, ItemResource.of(plan.fuel()), plan.used(), tx)
                    != plan.used()) return false;
            int remainder = plan.remainderCount();
            // Remainders go back into the fuel slot first, only if extraction emptied it, up to
            // one stack; the rest must fit in the output slots.
            if (remainder > 0 && items.get(FUEL_SLOT).isEmpty()) {
                int placed = Math.min(remainder, getMaxStackSize(plan.remainder()));
                items.set(FUEL_SLOT, plan.remainder().copyWithCount(placed));
                remainder -= placed;
            }
            if (remainder > 0 && insertOutputs(plan.remainder(), remainder, tx) != 0)
                return false;
            // While a recipe is in progress, remainders placed in outputs must still leave room
            // for the pending output, so they don't take the space that output needs.
            if (reserveRecipeOutput && !hasOutputRoom(pendingOutput)) return false;
        }
        return true;
    }

    /**
     * Both callers run this only after their fuel transaction committed, so the reserve never
     * counts fuel whose items were not removed.
     */
    private void commitFuel(FuelPlan plan) {
        burnRemainingPermille = plan.remaining();
        burnTotal = plan.total();
    }

    /**
     * Server-side step for each tick; the early returns set a status and leave progress and the
     * pending recipe as they are.
     */
    public void tick() {
        if (!(level instanceof ServerLevel server)) return;
        syncRecipeTiming();
        if (ModConfig.flag("smelter.autoOutput")) outputToNeighbors(server);
        // The pending recipe survives only while its slot still holds the same item and
        // components; any other content, including an empty slot, forces a new scan.
        boolean samePending = !pendingOutput.isEmpty()
                && ItemStack.isSameItemSameComponents(items.get(pendingInputSlot), pendingInput);
        // Progress earned with energy is not finished on fuel, so the machine stops until the
        // upgrade returns or the input is taken out.
        if (samePending && pendingElectricWork && !hasElectricUpgrade()) {
            state(CONVERSION_REQUIRED);
            return;
        }
        if (samePending && !inputSlotEnabled(pendingInputSlot)) {
            // The pending input's slot is disabled; keep progress and the
            // pending recipe and wait until the slot is enabled again.
            state(WAITING);
            return;
        }
        boolean pending = samePending && inputSlotEnabled(pendingInputSlot);
        if (!pending) {
            // Clears what is left of a lost recipe before scanning.
            if (!pendingInput.isEmpty() || progress != 0 || pendingElectricWork)
                clearRecipe();
            boolean hasInput = false;
            // Round-robin scan from queueCursor, wrapping at 49: with queueCursor 19 and inputs in
            // slots 0 and 18, slot 0 is tried before 18.
            for (int offset = 0; offset < SLOTS; ++offset) {
                int slot = (queueCursor + offset) % SLOTS;
                if (!inputSlotEnabled(slot)) continue;
                ItemStack stack = items.get(slot);
                if (stack.isEmpty()) continue;
                hasInput = true;
                // Skips a slot while the same item that was found unsupported is still in its
                // cooldown; a different item in that slot is resolved at once.
                if (rejectedInputs[slot] != null
                        && ItemStack.isSameItemSameComponents(stack, rejectedInputs[slot])
                        && server.getGameTime() < retryUnsupportedAt[slot]) continue;
                ItemStack output = SmelterRecipes.resolve(stack, server);
                if (!output.isEmpty()) {
                    rejectedInputs[slot] = null;
                    pendingInputSlot = slot;
                    pendingInput = stack.copyWithCount(1);
                    pendingOutput = output.copy();
                    setChanged();
                    break;
                }
                // Caches the unsupported item and schedules its retry after the configured delay.
                rejectedInputs[slot] = stack.copyWithCount(1);
                retryUnsupportedAt[slot] = server.getGameTime()
                        + ModConfig.value("smelter.unsupportedRetryTicks");
            }
            // UNSUPPORTED means inputs exist but none resolved or all are cooling down; WAITING
            // means no input at all.
            if (pendingOutput.isEmpty()) {
                state(hasInput ? UNSUPPORTED : WAITING);
                return;
            }
        }
        // Output room is checked before any fuel or energy is spent.
        if (!hasOutputRoom(pendingOutput)) {
            state(OUTPUT_FULL);
            return;
        }
        boolean electric = hasElectricUpgrade();
        int cost = energyCost();
        // Energy only needs to cover one full recipe cost here, because it is deducted once, on
        // the completing tick.
        if (electric && energy.getAmountAsLong() < cost) {
            state(NO_POWER);
            return;
        }
        FuelPlan fuel = electric ? null : planFuel();
        if (!electric && fuel == null) {
            state(NO_FUEL);
            return;
        }
        state(RUNNING);
        // Every tick but the last only advances progress: with recipeTicks() 200, ticks at
        // progress 0 to 198 advance and the tick at 199 completes, so 200 ticks pass and fuel is
        // paid on each.
        if (progress < recipeTicks() - 1) {
            if (!electric) {
                try (Transaction tx = Transaction.openRoot()) {
                    if (!applyFuel(fuel, tx, true)) {
                        state(OUTPUT_FULL);
                        return;
                    }
                    tx.commit();
                }
                // The reserve changes only after the transaction committed.
                commitFuel(fuel);
            }
            if (electric) pendingElectricWork = true;
            ++progress;
            setChanged();
            return;
        }
        // Completion moves the output, removes one input and pays fuel in one transaction; any
        // failed step returns before commit, so the transaction's changes are discarded.
        try (Transaction tx = Transaction.openRoot()) {
            if (insertOutputs(pendingOutput, pendingOutput.getCount(), tx) != 0) {
                state(OUTPUT_FULL);
                return;
            }
            if (inventory.extract(pendingInputSlot, ItemResource.of(pendingInput), 1, tx) != 1) {
                state(WAITING);
                return;
            }
            // No room check for the pending output here, because that output was already inserted
            // in this transaction.
            if (!electric && !applyFuel(fuel, tx, false)) {
                state(OUTPUT_FULL);
                return;
            }
            tx.commit();
        }
        // Energy is deducted after the commit; the check above made sure at least cost was stored.
        if (electric) energy.set((int) energy.getAmountAsLong() - cost);
        else commitFuel(fuel);
        // The next scan starts after the finished slot, so several input slots take turns.
        queueCursor = (pendingInputSlot + 1) % SLOTS;
        clearRecipe();
    }

    /**
     * Pushes output at most once per interval; adding the position spreads machines across
     * different ticks.
     */
    private void outputToNeighbors(ServerLevel server) {
        int interval = ModConfig.value("smelter.outputInterval");
        if (Math.floorMod(server.getGameTime() + worldPosition.asLong(), interval) != 0) return;
        boolean hasOutput = false;
        for (int slot = 0; slot < SLOTS; ++slot)
            if (extractable(slot) && !items.get(slot).isEmpty()) {
                hasOutput = true;
                break;
            }
        if (!hasOutput) return;
        // outputLimit caps the items moved per run, summed over all sides.
        int remaining = ModConfig.value("smelter.outputLimit");
        List<Direction> sides = Arrays.stream(Direction.values())
                .filter(SmelterBlockEntity::outputSide).toList();
        if (sides.isEmpty()) return;
        // Rotates the first side on each run, so one neighbor isn't always served first.
        int first = Math.floorMod(server.getGameTime() / interval, sides.size());
        for (int offset = 0; offset < sides.size() && remaining > 0; ++offset) {
            Direction side = sides.get((first + offset) % sides.size());
            BlockPos neighbor = worldPosition.relative(side);
            // Skips neighbors whose chunk is not loaded.
            if (!server.hasChunkAt(neighbor)) continue;
            // Asks the neighbor for its handler on the face touching this block; the push goes
            // through itemOutput, so only extractable slots are sent.
            ResourceHandler<ItemResource> receiver = server.getCapability(
                    Capabilities.Item.BLOCK, neighbor, side.getOpposite());
            if (receiver != null)
                remaining -= AutomationTransfer.push(itemOutput, receiver, remaining, null);
        }
    }

    /**
     * Restores only the stored energy from a portable item tag and drops any pending recipe and
     * progress.
     */
    public void restorePortable(CompoundTag tag) {
        energy.set(Math.max(0, tag.getIntOr("stored_fe", 0)));
        clearRecipe();
    }

    @Override
    protected void saveAdditional(ValueOutput valueOutput) {
        super.saveAdditional(valueOutput);
        ContainerHelper.saveAllItems(valueOutput, items);
        valueOutput.putInt("stored_fe", (int) energy.getAmountAsLong());
        valueOutput.putInt("progress", progress);
        valueOutput.putInt("status", status);
        // Saves the duration that progress was measured against, so loading can rescale it if
        // upgrades or config give a different one.
        valueOutput.putInt("recipe_ticks", workRecipeTicks > 0 ? workRecipeTicks : recipeTicks());
        valueOutput.putInt("pending_input_slot", pendingInputSlot);
        valueOutput.putInt("queue_cursor", queueCursor);
        valueOutput.putBoolean("pending_electric_work", pendingElectricWork);
        valueOutput.putLong("burn_remaining_permille", burnRemainingPermille);
        valueOutput.putInt("burn_total", burnTotal);
        valueOutput.store("pending_input", ItemStack.OPTIONAL_CODEC, pendingInput);
        valueOutput.store("pending_output", ItemStack.OPTIONAL_CODEC, pendingOutput);
    }

    @Override
    protected void loadAdditional(ValueInput valueInput) {
        super.loadAdditional(valueInput);
        // Clearing first means slots missing from the saved list end up empty.
        items.clear();
        ContainerHelper.loadAllItems(valueInput, items);
        energy.set(Math.max(0, valueInput.getIntOr("stored_fe", 0)));
        // Progress is rescaled from the saved duration to the one the loaded upgrades give, with
        // the current duration as the default for older saves.
        workRecipeTicks = recipeTicks();
        progress = MachineUpgradeInventory.rescaleProgress(
                valueInput.getIntOr("progress", 0),
                valueInput.getIntOr("recipe_ticks", workRecipeTicks),
                workRecipeTicks);
        // Saved values are forced into range: the status to a known code, the pending slot to an
        // input slot (else 0), and the cursor to 0-48.
        status = Math.clamp(valueInput.getIntOr("status", WAITING), WAITING, CONVERSION_REQUIRED);
        pendingInputSlot = Math.clamp(valueInput.getIntOr("pending_input_slot", 0),
                0, SLOTS - 1);
        if (!isInputSlot(pendingInputSlot)) pendingInputSlot = 0;
        queueCursor = Math.floorMod(valueInput.getIntOr("queue_cursor", 0), SLOTS);
        pendingElectricWork = valueInput.getBooleanOr("pending_electric_work", false);
        burnRemainingPermille = Math.max(0L, valueInput.getLongOr("burn_remaining_permille", 0L));
        burnTotal = Math.max(0, valueInput.getIntOr("burn_total", 0));
        // The rejection cache is not saved, so every input is retried after loading.
        Arrays.fill(rejectedInputs, null);
        Arrays.fill(retryUnsupportedAt, 0L);
        pendingInput = valueInput.read("pending_input", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY);
        pendingOutput = valueInput.read("pending_output", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Drops every slot, including upgrades and fuel, on the server only.
        if (level != null && !level.isClientSide())
            Containers.dropContents(level, pos, this);
        super.preRemoveSideEffects(pos, state);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.valdavik.electric_smelter");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new SmelterMenu(id, inventory, this);
    }

    // Rescales progress whenever the upgrade-dependent recipe duration changes.
    @Override
    public void setChanged() {
        // items is null only while the field initializers are still running, before recipeTicks()
        // can read the inventory.
        if (items != null) {
            int current = recipeTicks();
            if (workRecipeTicks > 0 && workRecipeTicks != current)
                progress = MachineUpgradeInventory.rescaleProgress(progress, workRecipeTicks, current);
            workRecipeTicks = current;
        }
        super.setChanged();
    }

    @Override
    public int getContainerSize() {
        return SLOTS;
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack stack : items)
            if (!stack.isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        // Taking an upgrade out can change recipeTicks(), so progress is rescaled before marking
        // dirty.
        ItemStack removed = ContainerHelper.removeItem(items, slot, amount);
        if (!removed.isEmpty()) {
            syncRecipeTiming();
            setChanged();
        }
        return removed;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        // Applies the same rescale as removeItem, without marking dirty.
        ItemStack removed = ContainerHelper.takeItem(items, slot);
        syncRecipeTiming();
        return removed;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // Client copies are written as received; limits apply only on the server.
        if (level != null && level.isClientSide()) {
            items.set(slot, stack);
            setChanged();
            return;
        }
        // A non-empty stack refused by an upgrade slot is dropped from the call and the slot keeps
        // its old contents; other slots are cut to the normal stack size.
        if (isUpgradeSlot(slot) && !stack.isEmpty()) {
            int max = upgradeSlotLimit(slot, stack);
            if (max <= 0) return;
            stack.limitSize(max);
        } else stack.limitSize(getMaxStackSize(stack));
        items.set(slot, stack);
        syncRecipeTiming();
        setChanged();
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Upgrades follow upgradeSlotLimit and the fuel slot follows canInsertFuel; any other slot
        // accepts when it is an enabled output slot or when canInsertInput passes.
        return isUpgradeSlot(slot)
                ? upgradeSlotLimit(slot, stack) > 0
                : slot == FUEL_SLOT
                ? canInsertFuel(stack)
                : outputSlotEnabled(slot) || canInsertInput(slot, stack);
    }

    @Override
    public boolean stillValid(Player player) {
        return Container.stillValidBlockEntity(this, player);
    }

    @Override
    public void clearContent() {
        // Also drops the pending recipe, since its input is gone.
        items.clear();
        clearRecipe();
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        // Matches the handler views: input sides get enabled inputs plus fuel when not electric,
        // and output sides get extractable slots.
        boolean input = inputSide(side);
        boolean output = outputSide(side);
        return IntStream.range(0, SLOTS)
                .filter(slot -> (input && (inputSlotEnabled(slot)
                        || slot == FUEL_SLOT && !hasElectricUpgrade()))
                        || (output && extractable(slot)))
                .toArray();
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side) {
        // Placement through a face needs an input side and either a recipe candidate for an
        // enabled input slot or fuel for slot 16.
        return inputSide(side) && (canInsertInput(slot, stack)
                || slot == FUEL_SLOT && canInsertFuel(stack));
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        // Extraction through a face needs an output side and an extractable slot; the stack itself
        // is not checked.
        return slot >= 0 && slot < SLOTS && outputSide(side) && extractable(slot);
    }
}
