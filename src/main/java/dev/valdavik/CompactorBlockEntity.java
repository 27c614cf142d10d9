/*
 * Runs a powered compacting machine that turns the stack in slot 0 into plates in slots 1 to 9,
 * while slots 10 to 15 hold upgrades that change recipe length and energy cost. Each server tick
 * resolves the recipe for the current input and caches it in pendingInput and pendingOutput. It
 * then checks input count, output room and stored energy before advancing progress, and on the
 * last tick it moves items inside one transaction before taking the energy. The side-restricted
 * item handlers and the WorldlyContainer face methods expose only slots 0 to 9, according to the
 * configured side permissions.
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

public final class CompactorBlockEntity extends BlockEntity implements WorldlyContainer, MenuProvider {

    /**
     * Slots 0 to 9 are machine slots (slot 0 input, 1 to 9 output); upgrades occupy 10 to 15, so
     * SLOTS is 16.
     */
    public static final int OUTPUT_END = 10;
    public static final int UPGRADE_START = OUTPUT_END;
    public static final int UPGRADE_SLOTS = 6;
    public static final int SLOTS = OUTPUT_END + UPGRADE_SLOTS;
    /**
     * Status codes read by the menu; loadAdditional clamps a saved status to WAITING..NEEDS_INPUT,
     * so the codes must stay contiguous inside that range.
     */
    public static final int WAITING = 0;
    public static final int RUNNING = 1;
    public static final int NO_POWER = 2;
    public static final int OUTPUT_FULL = 3;
    public static final int UNSUPPORTED = 4;
    public static final int NEEDS_INPUT = 5;

    /**
     * Slot arrays returned by getSlotsForFace; none of them include the upgrade slots 10 to 15.
     */
    private static final int[] INPUT_SLOTS = new int[]{0};
    private static final int[] OUTPUT_SLOTS = IntStream.range(1, OUTPUT_END).toArray();
    private static final int[] ALL_SLOTS = IntStream.range(0, OUTPUT_END).toArray();
    private static final int[] NO_SLOTS = new int[0];
    private final NonNullList<ItemStack> items = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
    private int progress;
    private int status;
    /**
     * Recipe length that progress is currently measured against, compared with recipeTicks() so
     * progress can be rescaled when upgrades or config change mid-recipe; zero means not yet
     * measured, and no rescale happens then.
     */
    private int workRecipeTicks;
    /**
     * Cached recipe for the current input: pendingInput is the input item with the required count,
     * pendingOutput the result; both are empty when no recipe is cached.
     */
    private ItemStack pendingInput = ItemStack.EMPTY;
    private ItemStack pendingOutput = ItemStack.EMPTY;
    /**
     * Unrestricted wrapper over the container, used by tick to place outputs that none of the
     * side-restricted views would accept.
     */
    private final ResourceHandler<ItemResource> inventory = VanillaContainerWrapper.of(this);
    public final ResourceHandler<ItemResource> itemInput = access(true, false);
    public final ResourceHandler<ItemResource> itemOutput = access(false, true);
    private final ResourceHandler<ItemResource> combined = access(true, true);
    /**
     * Constructed with zero limits; capacity and insert limit are refreshed from config on every
     * insert, so a config change applies without rebuilding the handler.
     */
    public final SimpleEnergyHandler energy = new SimpleEnergyHandler(0, 0, 0) {
        @Override
        public long getCapacityAsLong() {
            return ModConfig.value("compactor.energyCapacity");
        }

        @Override
        public int insert(int amount, TransactionContext tx) {
            capacity = ModConfig.value("compactor.energyCapacity");
            maxInsert = capacity;
            return super.insert(amount, tx);
        }

        @Override
        protected void onEnergyChanged(int previous) {
            // Marks the block entity dirty on each energy change, which through the setChanged
            // override also resyncs recipe timing.
            CompactorBlockEntity.this.setChanged();
        }
    };

    public CompactorBlockEntity(BlockPos pos, BlockState state) {
        super(ValdaVik.COMPACTOR_ENTITY.get(), pos, state);
    }

    public static boolean inputSide(Direction side) {
        return ModConfig.allowedSide("compactor.inputAccess", side);
    }

    public static boolean outputSide(Direction side) {
        return ModConfig.allowedSide("compactor.outputAccess", side);
    }

    /**
     * Both permissions on a face give combined, one gives the matching single-direction view, and
     * neither gives null.
     */
    public ResourceHandler<ItemResource> itemHandler(Direction side) {
        boolean input = inputSide(side);
        boolean output = outputSide(side);
        return input && output ? combined : input ? itemInput : output ? itemOutput : null;
    }

    /**
     * Builds a view of slots 0 to 9 that allows insertion only into slot 0 and only for recipe
     * candidates when input is true, and extraction only from slots 1 to 9 when output is true;
     * reporting size 10 hides the upgrade slots.
     */
    private ResourceHandler<ItemResource> access(boolean input, boolean output) {
        return new DelegatingResourceHandler<>(inventory) {
            @Override
            public int size() {
                return OUTPUT_END;
            }

            @Override
            public boolean isValid(int slot, ItemResource resource) {
                return slot == 0 ? input && CompactorRecipes.isInputCandidate(resource.toStack()) :
                        output && slot > 0 && slot < OUTPUT_END;
            }

            @Override
            public long getCapacityAsLong(int slot, ItemResource resource) {
                // Reports zero capacity outside 0..9, or for a non-empty resource this view may
                // not hold in that slot, so capacity probes follow the same rules as insert.
                return slot < 0 || slot >= OUTPUT_END || !resource.isEmpty() && !isValid(slot, resource)
                        ? 0 : super.getCapacityAsLong(slot, resource);
            }

            @Override
            public int insert(int slot, ItemResource resource, int amount, TransactionContext tx) {
                return input && slot == 0 && CompactorRecipes.isInputCandidate(resource.toStack())
                        ? super.insert(slot, resource, amount, tx) : 0;
            }

            @Override
            public int insert(ItemResource resource, int amount, TransactionContext tx) {
                // Untargeted insertion always goes to slot 0, the only slot these views insert
                // into.
                return insert(0, resource, amount, tx);
            }

            @Override
            public int extract(int slot, ItemResource resource, int amount, TransactionContext tx) {
                return output && slot > 0 && slot < OUTPUT_END ? super.extract(slot, resource, amount, tx) : 0;
            }

            @Override
            public int extract(ItemResource resource, int amount, TransactionContext tx) {
                // Untargeted extraction walks output slots 1 to 9 in order, asking each only for
                // what is still missing; requesting 5 with 3 in slot 1 and 4 in slot 2 takes 3,
                // then 2.
                if (!output) return 0;
                int moved = 0;
                for (int slot = 1; slot < OUTPUT_END && moved < amount; slot++) {
                    moved += super.extract(slot, resource, amount - moved, tx);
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
     * All upgrade queries read slots 10 to 15 through MachineUpgradeInventory under the compactor
     * key.
     */
    public int upgradeCount(int family) {
        return MachineUpgradeInventory.count(this, UPGRADE_START, UPGRADE_SLOTS, "compactor", family);
    }

    public int upgradeTier(int family) {
        return MachineUpgradeInventory.tier(this, UPGRADE_START, UPGRADE_SLOTS, family);
    }

    public int upgradeSlotLimit(int slot, ItemStack stack) {
        return MachineUpgradeInventory.limit(this, UPGRADE_START, UPGRADE_SLOTS, "compactor", slot, stack);
    }

    /**
     * Recipe length after upgrades, starting from the configured base; tick calls it every pass,
     * so changes take effect at once.
     */
    public int recipeTicks() {
        return MachineUpgradeInventory.recipeTicks(this, UPGRADE_START, UPGRADE_SLOTS, "compactor",
                ModConfig.value("compactor.recipeTicks"));
    }

    public int energyCost() {
        return MachineUpgradeInventory.energyCost(this, UPGRADE_START, UPGRADE_SLOTS, "compactor",
                ModConfig.value("compactor.energyCost"));
    }

    public int pendingInputCount() {
        return pendingInput.getCount();
    }

    public int pendingOutputCount() {
        return pendingOutput.getCount();
    }

    public ItemStack preview() {
        return pendingOutput.copy();
    }

    /**
     * Count shown to the player: the cached recipe's count, else the count for the item in slot 0,
     * else the iron plate count when slot 0 resolves to no recipe.
     */
    public int requiredInput() {
        if (!pendingInput.isEmpty()) return pendingInput.getCount();
        CompactorRecipes.CompactingResult recipe = CompactorRecipes.resolve(items.getFirst());
        return recipe == null ? ModConfig.value("compactor.ironPlateInputCount") : recipe.inputCount();
    }

    /**
     * When the recipe length has changed since it was last measured (for example after an upgrade
     * is added), converts progress from the old length to the new one through rescaleProgress,
     * then records the new length and marks dirty. It returns early when nothing changed.
     */
    private void syncRecipeTiming() {
        int ticks = recipeTicks();
        if (workRecipeTicks == ticks) return;
        if (workRecipeTicks > 0) {
            progress = MachineUpgradeInventory.rescaleProgress(progress, workRecipeTicks, ticks);
        }
        workRecipeTicks = ticks;
        setChanged();
    }

    /**
     * Marks dirty only when the code actually changes, so a steady state does not save every tick.
     */
    private void state(int next) {
        if (status != next) {
            status = next;
            setChanged();
        }
    }

    /**
     * Drops the cached recipe and progress; because pendingOutput is then empty, tick resolves a
     * fresh recipe on its next pass.
     */
    private void clearRecipe() {
        progress = 0;
        workRecipeTicks = recipeTicks();
        pendingInput = ItemStack.EMPTY;
        pendingOutput = ItemStack.EMPTY;
        setChanged();
    }

    /**
     * Dry run of the output insert that never writes items: empty slots count as a full stack of
     * room, and matching slots count their free space. It stops once the whole output fits; 2
     * plates with 63 of 64 in slot 1 and slot 2 empty give 2-1=1, then 1-64 below zero, so true.
     */
    private boolean hasOutputRoom(ItemStack output) {
        int remaining = output.getCount();
        for (int slot = 1; slot < OUTPUT_END; slot++) {
            ItemStack existing = items.get(slot);
            if (existing.isEmpty()) {
                remaining -= getMaxStackSize(output);
            } else if (ItemStack.isSameItemSameComponents(existing, output)) {
                remaining -= Math.max(0, getMaxStackSize(existing) - existing.getCount());
            }
            if (remaining <= 0) return true;
        }
        return false;
    }

    public void tick() {
        // Only the server runs the machine; client copies return at once.
        if (!(level instanceof ServerLevel server)) return;
        syncRecipeTiming();
        if (ModConfig.flag("compactor.autoOutput")) outputToNeighbors(server);

        ItemStack input = items.getFirst();
        if (input.isEmpty()) {
            // An empty input aborts any recipe in progress and discards its progress.
            if (!pendingInput.isEmpty() || progress != 0) clearRecipe();
            state(WAITING);
            return;
        }

        // Re-resolves when the item or its components differ from the cached input, or when
        // nothing is cached; a count change on the same item keeps progress.
        if (!ItemStack.isSameItemSameComponents(input, pendingInput) || pendingOutput.isEmpty()) {
            clearRecipe();
            CompactorRecipes.CompactingResult recipe = CompactorRecipes.resolve(input);
            if (recipe == null || recipe.output().isEmpty()) {
                state(UNSUPPORTED);
                return;
            }
            // Storing the required count on a copy of the input lets later comparisons check item
            // and components, and lets the extract below take exactly that many.
            pendingInput = input.copyWithCount(recipe.inputCount());
            pendingOutput = recipe.output().copy();
            setChanged();
        }

        // Checks run in this order so status shows the first blocker (input count, output room,
        // then energy); none of them consume anything or reset progress.
        if (input.getCount() < pendingInput.getCount()) {
            state(NEEDS_INPUT);
            return;
        }
        if (!hasOutputRoom(pendingOutput)) {
            state(OUTPUT_FULL);
            return;
        }

        int cost = energyCost();
        if (energy.getAmountAsLong() < cost) {
            state(NO_POWER);
            return;
        }
        state(RUNNING);
        // Progress counts from 0 to recipeTicks-1, and the tick that finds it at recipeTicks-1
        // completes the recipe. A 4-tick recipe increments on three ticks (0→1→2→3) and finishes
        // on the fourth.
        if (progress < recipeTicks() - 1) {
            progress++;
            setChanged();
            return;
        }

        // Insert outputs and consume inputs atomically; nothing is committed if either step falls short.
        try (Transaction tx = Transaction.openRoot()) {
            int remaining = pendingOutput.getCount();
            ItemResource output = ItemResource.of(pendingOutput);
            // Fills output slots in order through the raw inventory, because every access view
            // refuses insertion into slots 1 to 9.
            for (int slot = 1; slot < OUTPUT_END && remaining > 0; slot++) {
                remaining -= inventory.insert(slot, output, remaining, tx);
            }
            // Returning without commit rolls back the partial insert and keeps progress at its
            // last value, so the next tick retries.
            if (remaining != 0) {
                state(OUTPUT_FULL);
                return;
            }
            int required = pendingInput.getCount();
            if (inventory.extract(0, ItemResource.of(pendingInput), required, tx) != required) {
                state(NEEDS_INPUT);
                return;
            }
            tx.commit();
        }
        // Energy is taken only after the commit, and set directly rather than through extract; the
        // check above keeps the result at or above zero.
        energy.set((int) energy.getAmountAsLong() - cost);
        // Resets progress and the cached recipe, so the next cycle re-resolves and picks up any
        // changed config counts.
        clearRecipe();
    }

    private void outputToNeighbors(ServerLevel server) {
        int interval = ModConfig.value("compactor.outputInterval");
        // Runs only once per interval; adding the packed position staggers machines across ticks,
        // and floorMod keeps the result non-negative for negative positions.
        if (Math.floorMod(server.getGameTime() + worldPosition.asLong(), interval) != 0) return;
        // Skips the neighbour lookups when every output slot is empty.
        boolean hasOutput = false;
        for (int slot = 1; slot < OUTPUT_END; slot++) {
            if (!items.get(slot).isEmpty()) {
                hasOutput = true;
                break;
            }
        }
        if (!hasOutput) return;
        // Budget is the total number of items moved in this pass across all sides; each push
        // returns how many it moved.
        int budget = ModConfig.value("compactor.outputLimit");
        List<Direction> sides = Arrays.stream(Direction.values()).filter(CompactorBlockEntity::outputSide).toList();
        if (sides.isEmpty()) return;
        // Rotate the starting side each interval so neighbours are served in turn.
        int start = Math.floorMod(server.getGameTime() / interval, sides.size());
        // With game time 100, interval 20 and three sides, start is 5 % 3 = 2, so the third
        // allowed side is served first.
        for (int index = 0; index < sides.size() && budget > 0; index++) {
            Direction side = sides.get((start + index) % sides.size());
            BlockPos targetPos = worldPosition.relative(side);
            // Neighbours in unloaded chunks are skipped rather than loaded.
            if (!server.hasChunkAt(targetPos)) continue;
            // The neighbour is queried on its face that points back at this machine.
            ResourceHandler<ItemResource> target = server.getCapability(
                    Capabilities.Item.BLOCK, targetPos, side.getOpposite());
            // Pushes from itemOutput, so only slots 1 to 9 are drained.
            if (target != null) budget -= AutomationTransfer.push(itemOutput, target, budget, null);
        }
    }

    /**
     * Restores only stored energy from a portable item's tag, clamped at zero, and drops any
     * cached recipe.
     */
    public void restorePortable(CompoundTag tag) {
        energy.set(Math.max(0, tag.getIntOr("stored_fe", 0)));
        clearRecipe();
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        ContainerHelper.saveAllItems(output, items);
        output.putInt("stored_fe", (int) energy.getAmountAsLong());
        output.putInt("progress", progress);
        output.putInt("status", status);
        // Saves the length that progress was measured against, so loading can rescale it if
        // upgrades or config differ by then.
        output.putInt("recipe_ticks", workRecipeTicks > 0 ? workRecipeTicks : recipeTicks());
        output.store("pending_input", ItemStack.OPTIONAL_CODEC, pendingInput);
        output.store("pending_output", ItemStack.OPTIONAL_CODEC, pendingOutput);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        items.clear();
        // Items load first because recipeTicks below reads the upgrade slots.
        ContainerHelper.loadAllItems(input, items);
        energy.set(Math.max(0, input.getIntOr("stored_fe", 0)));
        workRecipeTicks = recipeTicks();
        // Converts saved progress from the saved recipe length to the current one; a missing
        // recipe_ticks falls back to the current length.
        progress = MachineUpgradeInventory.rescaleProgress(
                input.getIntOr("progress", 0), input.getIntOr("recipe_ticks", workRecipeTicks), workRecipeTicks);
        status = Math.clamp(input.getIntOr("status", WAITING), WAITING, NEEDS_INPUT);
        pendingInput = input.read("pending_input", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY);
        pendingOutput = input.read("pending_output", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Drops every slot, upgrades included, and only on the server side.
        if (level != null && !level.isClientSide()) Containers.dropContents(level, pos, this);
        super.preRemoveSideEffects(pos, state);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.valdavik.compactor");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new CompactorMenu(id, inventory, this);
    }

    @Override
    public void setChanged() {
        // items is still null while field initialisers run during construction.
        if (this.items != null) {
            // Mirrors syncRecipeTiming without a nested setChanged, so any change that marks the
            // block dirty also rescales progress to the current recipe length.
            int ticks = recipeTicks();
            if (this.workRecipeTicks > 0 && this.workRecipeTicks != ticks) {
                this.progress = MachineUpgradeInventory.rescaleProgress(this.progress, this.workRecipeTicks, ticks);
            }
            this.workRecipeTicks = ticks;
        }
        super.setChanged();
    }

    @Override
    public int getContainerSize() {
        return SLOTS;
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack stack : items) {
            if (!stack.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        // Resyncs timing only when something was removed, since removing an upgrade can change the
        // recipe length.
        ItemStack stack = ContainerHelper.removeItem(items, slot, amount);
        if (!stack.isEmpty()) {
            syncRecipeTiming();
            setChanged();
        }
        return stack;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        // Resyncs timing but does not mark dirty, in keeping with the no-update contract of this
        // method.
        ItemStack stack = ContainerHelper.takeItem(items, slot);
        syncRecipeTiming();
        return stack;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // Clamps the given stack in place before storing it: upgrade slots to their per-upgrade
        // limit, other slots to the container's stack limit.
        stack.limitSize(slot >= UPGRADE_START ? upgradeSlotLimit(slot, stack) : getMaxStackSize(stack));
        items.set(slot, stack);
        syncRecipeTiming();
        setChanged();
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Upgrade slots accept only items with a positive limit, output slots accept anything, and
        // slot 0 accepts only recipe candidates.
        return slot >= UPGRADE_START ? upgradeSlotLimit(slot, stack) > 0
                : slot > 0 || CompactorRecipes.isInputCandidate(stack);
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
        // Faces with both permissions see slots 0 to 9, input-only faces slot 0, output-only faces
        // 1 to 9, and all other faces none.
        return inputSide(side) ? outputSide(side) ? ALL_SLOTS : INPUT_SLOTS : outputSide(side) ? OUTPUT_SLOTS : NO_SLOTS;
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side) {
        // Face insertion is limited to recipe candidates going into slot 0, matching the item
        // handler views.
        return slot == 0 && inputSide(side) && CompactorRecipes.isInputCandidate(stack);
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        // Face extraction is limited to output slots 1 to 9 on output-permitted faces.
        return slot > 0 && slot < OUTPUT_END && outputSide(side);
    }
}
