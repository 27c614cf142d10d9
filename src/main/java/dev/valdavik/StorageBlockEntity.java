/*
 * Backs chests and tanks with one block entity, and reads the tank and linked flags from the block
 * state rather than from stored fields. contents() returns either the entity's own local storage
 * or a shared channel from SharedStorage keyed by kind, owner and channel number, and caches that
 * lookup. The item and fluid handlers delegate through suppliers, so each use resolves the current
 * contents. setChanged marks shared data dirty and refreshes the tank fill gauge, throttled by the
 * configured interval. Container methods forward to the current item contents, and tanks expose no
 * slots. Saving always writes owner and channel, but writes contents only for unlinked storage.
 */
package dev.valdavik;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.DelegatingResourceHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.item.ItemResource;

/** Storage for the chests and tanks; linked variants use a shared per-owner channel. */
public final class StorageBlockEntity extends BlockEntity implements Container, MenuProvider {
    /**
     * Starts as the all-zero UUID until setOwner runs; canConfigure compares against this exact
     * value.
     */
    private UUID owner = new UUID(0L, 0L);
    /**
     * changeChannel keeps this between 1 and ModConfig.maxChannels(); loading only enforces the
     * lower bound.
     */
    private int channel = 1;
    /**
     * Long.MIN_VALUE marks that the gauge has never been updated, so the first call always
     * refreshes it.
     */
    private long lastGaugeTick = Long.MIN_VALUE;
    private final StorageContents local = new StorageContents(this::setChanged);
    private StorageContents cachedShared;
    private ServerLevel cachedLevel;
    private SharedStorage.Kind cachedKind;
    /**
     * Built around a supplier, so a channel or owner change redirects the handler without
     * replacing it.
     */
    public final ResourceHandler<ItemResource> itemHandler =
            new DelegatingResourceHandler((Supplier<ResourceHandler>) () -> contents().itemHandler);
    public final ResourceHandler<FluidResource> fluidHandler =
            new DelegatingResourceHandler((Supplier<ResourceHandler>) () -> (ResourceHandler) contents().fluids);
    public StorageBlockEntity(BlockPos pos, BlockState state) {
        super(ValdaVik.STORAGE_ENTITY.get(), pos, state);
    }
    public boolean isTank() {
        return getBlockState().is(ValdaVik.FLUID_TANK.get())
                || getBlockState().is(ValdaVik.INTERDIMENSIONAL_TANK.get());
    }
    public boolean linked() {
        return getBlockState().is(ValdaVik.INTERDIMENSIONAL_CHEST.get())
                || getBlockState().is(ValdaVik.INTERDIMENSIONAL_TANK.get());
    }
    public StorageContents contents() {
        if (linked() && level instanceof ServerLevel server) {
            SharedStorage.Kind kind = isTank() ? SharedStorage.Kind.FLUIDS : SharedStorage.Kind.ITEMS;
            // The cache is rebuilt when the level or kind differs. Owner and channel changes
            // instead clear it through invalidateShared. Client levels and unlinked blocks always
            // get local.
            if (cachedShared == null || cachedLevel != server || cachedKind != kind) {
                cachedShared = SharedStorage.get(server).channel(kind, owner, channel);
                cachedLevel = server;
                cachedKind = kind;
            }
            return cachedShared;
        }
        return local;
    }
    private void invalidateShared() {
        cachedShared = null;
        cachedLevel = null;
        cachedKind = null;
    }
    @Override public void setChanged() {
        super.setChanged();
        // local is still null while the field initialiser itself triggers this during construction
        if (local != null && linked() && level instanceof ServerLevel server) {
            SharedStorage.get(server).setDirty();
        }
        if (local != null) tickGauge();
    }
    public void tickGauge() {
        // Skips non-server levels and non-tanks. It also skips when this object is not the block
        // entity currently stored at its position.
        if (!(level instanceof ServerLevel server) || !isTank()
                || server.getBlockEntity(worldPosition) != this) return;
        long now = server.getGameTime();
        int interval = ModConfig.storageGaugeInterval();
        // With an interval of 1 or less the gauge updates on every call. Example with interval 20
        // and a last update at tick 100: tick 110 is skipped, tick 120 updates, and a time earlier
        // than 100 also updates.
        if (interval > 1 && lastGaugeTick != Long.MIN_VALUE
                && now >= lastGaugeTick && now - lastGaugeTick < interval) {
            return;
        }
        lastGaugeTick = now;
        int fill = TankBlock.gauge(contents().fluids.getAmountAsLong(0));
        BlockState state = getBlockState();
        // The block state is written only when the fill level actually changes, with flag 3 so
        // neighbours and clients are told.
        if (state.getValue(TankBlock.FILL) != fill) {
            server.setBlock(worldPosition, state.setValue(TankBlock.FILL, fill), 3);
        }
    }
    public int channel() { return channel; }
    public void setOwner(UUID id) { owner = id; invalidateShared(); setChanged(); }
    public boolean canConfigure(Player player) { return player.getUUID().equals(owner); }
    public boolean changeChannel(Player player, int delta) {
        // Only the owner of a linked block may change the channel, and only by one step at a time.
        if (!linked() || !canConfigure(player) || Math.abs(delta) != 1) return false;
        // Example: on channel 1 a delta of -1 is refused, and at the configured maximum a delta of
        // +1 is refused.
        if (delta < 0 && channel <= 1 || delta > 0 && channel >= ModConfig.maxChannels()) return false;
        channel += delta;
        invalidateShared();
        setChanged();
        // Capability caches are invalidated so lookups by other code fetch the handlers for the
        // new channel.
        if (level != null) level.invalidateCapabilities(worldPosition);
        return true;
    }
    @Override protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.putString("owner", owner.toString());
        out.putInt("channel", channel);
        // Linked contents live in SharedStorage, so only unlinked blocks store their items here.
        if (!linked()) out.store("contents", StorageContents.Snapshot.CODEC, local.snapshot());
    }
    @Override protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // A missing owner falls back to the all-zero UUID, and so does a malformed one.
        try { owner = UUID.fromString(in.getStringOr("owner", new UUID(0L, 0L).toString())); }
        catch (IllegalArgumentException e) { owner = new UUID(0L, 0L); }
        // A stored channel below 1 becomes 1.
        channel = Math.max(1, in.getIntOr("channel", 1));
        lastGaugeTick = Long.MIN_VALUE;
        invalidateShared();
        if (!linked()) in.read("contents", StorageContents.Snapshot.CODEC).ifPresent(local::restore);
    }
    @Override public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        if (level == null || level.isClientSide()) return;
        // Unlinked blocks drop their local items. Linked tanks drop the items held by their shared
        // channel. Linked chests drop nothing, so their shared contents stay on the channel.
        SimpleContainer inventory = !linked() ? local.items
                : isTank() ? contents().items : null;
        if (inventory != null && !inventory.isEmpty()) {
            Containers.dropContents(level, pos, inventory);
            inventory.clearContent();
        }
    }
    @Override public Component getDisplayName() { return getBlockState().getBlock().getName(); }
    @Override public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new StorageMenu(id, inventory, this);
    }
    /**
     * Tanks report zero slots, and every item method below treats them as empty.
     */
    @Override public int getContainerSize() { return isTank() ? 0 : StorageContents.SLOTS; }
    @Override public boolean isEmpty() { return isTank() || contents().items.isEmpty(); }
    @Override public boolean canPlaceItem(int i, ItemStack stack) {
        return !isTank() && i >= 0 && i < StorageContents.SLOTS;
    }
    @Override public ItemStack getItem(int i) { return isTank() ? ItemStack.EMPTY : contents().items.getItem(i); }
    @Override public ItemStack removeItem(int i, int amount) { return isTank() ? ItemStack.EMPTY : contents().items.removeItem(i, amount); }
    @Override public ItemStack removeItemNoUpdate(int i) { return isTank() ? ItemStack.EMPTY : contents().items.removeItemNoUpdate(i); }
    @Override public void setItem(int i, ItemStack stack) { if (!isTank()) contents().items.setItem(i, stack); }
    @Override public boolean stillValid(Player player) { return Container.stillValidBlockEntity(this, player); }
    @Override public void clearContent() { if (!isTank()) contents().items.clearContent(); }
}
