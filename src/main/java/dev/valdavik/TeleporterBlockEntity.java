/*
 * Holds the server-side state of a teleporter pad: owner, a per-pad id, a channel, a display icon,
 * stored energy and a status code that clients receive through block updates. The pad registers
 * with TeleporterLinks, which pairs endpoints by owner and channel. Registration is redone on load
 * and retried on a timer in tick. It is released on owner change, unlink or block removal, and
 * detached on chunk unload or removal. tick also recomputes status from the partner, the energy
 * and the destination chunk, and every status change goes through sync.
 */
package dev.valdavik;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.energy.SimpleEnergyHandler;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

public final class TeleporterBlockEntity extends BlockEntity implements MenuProvider {
    /**
     * Status codes are saved and then clamped on load to the range UNLINKED..LOADING, so any new
     * code must fall inside that range.
     */
    public static final int UNLINKED = 0;
    public static final int WAITING = 1;
    public static final int READY = 2;
    public static final int NO_POWER = 3;
    public static final int UNAVAILABLE = 4;
    public static final int OBSTRUCTED = 5;
    public static final int LOADING = 6;
    /**
     * claimOwner assigns an owner only while owner still equals this value.
     */
    private static final UUID UNOWNED = new UUID(0L, 0L);
    /**
     * Each new instance gets a random padId, and loadAdditional replaces it with the saved one, so
     * the id survives saves.
     */
    private UUID owner = UNOWNED, padId = UUID.randomUUID(); private int channel; private int status;
    private ItemStack icon = ItemStack.EMPTY;
    /**
     * registered holds the result of the last registry call; nextRegister is the game time at
     * which tick next retries registration.
     */
    private boolean registered; private long nextRegister;
    /**
     * This is the game time of the last reportStatus call; MIN_VALUE means none since load, so
     * tick refreshes status at once.
     */
    private long lastTravelStatus = Long.MIN_VALUE;
    /**
     * Capacity follows the config. getCapacityAsLong reads it on each call, and insert copies it
     * into capacity and maxInsert first, so a changed config applies on the next insert and one
     * insert may fill the whole buffer.
     */
    public final SimpleEnergyHandler energy = new SimpleEnergyHandler(0, 0, 0) {
        @Override public long getCapacityAsLong() { return energyCapacity(); }
        @Override public int insert(int amount, TransactionContext tx) {
            this.capacity = energyCapacity();
            this.maxInsert = this.capacity;
            return super.insert(amount, tx);
        }
        // Any change in stored energy marks the entity dirty so that it gets saved.
        protected void onEnergyChanged(int previousAmount) { setChanged(); }
    };
    public TeleporterBlockEntity(BlockPos pos, BlockState state) { super(ValdaVik.TELEPORTER_ENTITY.get(), pos, state); }
    public int channel() { return channel; }
    public UUID owner() { return owner; }
    public UUID padId() { return padId; }
    /**
     * Callers get a copy, so changing the returned stack leaves the stored icon as it was.
     */
    public ItemStack icon() { return icon.copy(); }
    public int status() { return status; }
    public int energyCapacity() { return ModConfig.value("teleporter.energyCapacity"); }
    public int energyCost() { return ModConfig.value("teleporter.energyCost"); }
    public boolean canConfigure(Player player) { return player != null && player.getUUID().equals(owner); }
    public boolean stillValid(Player player) { return Container.stillValidBlockEntity(this, player); }

    /**
     * Setting the same owner does nothing. Otherwise the old reservation is released first, then
     * the channel resets to 0 and the pad registers under the new owner.
     */
    public void setOwner(UUID id) {
        if (owner.equals(id)) return;
        if (level instanceof ServerLevel server) TeleporterLinks.get(server).release(this);
        owner = id; channel = 0; registerEndpoint(); sync();
    }
    public void claimOwner(Player player) { if (owner.equals(UNOWNED)) setOwner(player.getUUID()); }

    /**
     * The icon is stored as a one-item copy, or as empty to clear it. The owner on the server gets
     * true even when the icon is unchanged, but then no sync is sent.
     */
    public boolean setIcon(Player player, ItemStack stack) {
        if (!canConfigure(player) || !(level instanceof ServerLevel)) return false;
        ItemStack next = stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1);
        if (ItemStack.isSameItemSameComponents(icon, next)) return true;
        icon = next; sync(); return true;
    }
    /**
     * This is 0 on the client or on channel 0.
     */
    public int linkedCount() { return level instanceof ServerLevel server && channel > 0 ? TeleporterLinks.get(server).count(owner, channel) : 0; }

    /**
     * Steps one channel in the given direction, skipping the current channel and any that have no
     * room for this pad. At most limit candidates are tried before returning false.
     */
    public boolean changeChannel(Player player, int direction) {
        if (!canConfigure(player) || Math.abs(direction) != 1 || !(level instanceof ServerLevel server) || !registerEndpoint()) return false;
        int limit = ModConfig.value("teleporter.maximumChannels"); int candidate = channel;
        TeleporterLinks links = TeleporterLinks.get(server);
        for (int i = 0; i < limit; i++) {
            // With limit 4: forward from 4 or from 0 gives 1, and forward from 6 (above limit)
            // also gives 1. Backward from 1 or from 0 gives 4, and backward from 6 gives 4.
            candidate = direction > 0 ? candidate >= limit ? 1 : candidate + 1 : candidate <= 1 || candidate > limit ? limit : candidate - 1;
            if (candidate == channel || !links.hasRoom(owner, candidate, padId)) continue;
            int previous = channel; channel = candidate;
            // If the registry refuses, the previous channel is put back and the call fails.
            if (!links.register(this)) { channel = previous; return false; }
            // Status is set to WAITING before the refresh because refreshStatus will not move an
            // OBSTRUCTED or UNAVAILABLE status to READY.
            registered = true; status = WAITING; refreshStatus(); sync(); return true;
        }
        return false;
    }

    /**
     * The pad leaves its channel but stays registered on channel 0. reportStatus holds off tick's
     * refresh for two ticks.
     */
    public boolean unlink(Player player) {
        if (!canConfigure(player) || !(level instanceof ServerLevel server)) return false;
        TeleporterLinks links = TeleporterLinks.get(server); links.release(this);
        // Only the padId assignment depends on registered; the channel reset and the
        // re-registration always run.
        if (!registered) padId = UUID.randomUUID(); channel = 0; registered = links.register(this);
        reportStatus(UNLINKED); sync(); return true;
    }

    /**
     * The registry result is both stored and returned; on the client it is always false.
     */
    public boolean registerEndpoint() {
        return registered = level instanceof ServerLevel server && TeleporterLinks.get(server).register(this);
    }
    /**
     * These package-level hooks read registered, or set it without calling the registry.
     */
    boolean ownsReservation() { return registered; }
    void canonicalRegistration() { registered = true; }

    /**
     * Example of the two-tick hold: after a report at tick 100, refresh is skipped at 101 and 102
     * and resumes at 103.
     */
    public void tick() {
        if (!(level instanceof ServerLevel server)) return; long now = server.getGameTime();
        if (now >= nextRegister) {
            registerEndpoint(); nextRegister = now + ModConfig.value("teleporter.retryIntervalTicks");
        }
        if (lastTravelStatus == Long.MIN_VALUE || now - lastTravelStatus > 2L) refreshStatus();
    }

    /**
     * The checks run in this order: no channel, not registered, no partner, too little energy,
     * missing destination dimension, then the destination chunk checks.
     */
    private void refreshStatus() {
        if (channel == 0) {
            state(UNLINKED);
        } else if (!registered) {
            state(UNAVAILABLE);
        } else if (level instanceof ServerLevel server) {
            TeleporterLinks.Endpoint partner = TeleporterLinks.get(server).partner(this);
            if (partner == null) state(WAITING);
            else if (energy.getAmountAsLong() < energyCost()) state(NO_POWER);
            else {
                ServerLevel destination = server.getServer().getLevel(partner.dimension());
                if (destination == null) state(UNAVAILABLE);
                else {
                    TeleporterLinks.ResolvedPad resolved = TeleporterLinks.get(server)
                    .resolveWorld(server.getServer(), partner);
                    // If the destination chunk is loaded but the partner pad cannot be resolved
                    // there, the pad is unavailable.
                    if (destination.hasChunkAt(partner.pos()) && resolved == null) { state(UNAVAILABLE); return; }
                    // When destination chunk loading is off, the resolved pad's top must already
                    // be in a loaded chunk. Otherwise OBSTRUCTED is cleared only by the earlier
                    // branches, reportStatus or changeChannel.
                    if (!ModConfig.flag("teleporter.loadDestinationChunks")
                    && (resolved == null || !resolved.level().hasChunkAt(BlockPos.containing(resolved.topCenter())))) {
                        state(UNAVAILABLE);
                    } else if (status != OBSTRUCTED && (status != UNAVAILABLE || resolved != null
                    && resolved.level().hasChunkAt(BlockPos.containing(resolved.topCenter())))) {
                        // An obstructed pad keeps its state; an unavailable one waits for the destination chunk
                        state(READY);
                    }
                }
            }
        } else state(UNAVAILABLE);
    }

    /**
     * The timestamp stops tick's refreshStatus for two ticks, so a reported travel result stays
     * visible for that time.
     */
    public void reportStatus(int next) { if (level != null) lastTravelStatus = level.getGameTime(); state(next); }

    /**
     * Syncing only on a real change keeps the per-tick refresh from sending block updates every
     * tick.
     */
    private void state(int next) { if (status != next) { status = next; sync(); } }
    private void sync() {
        setChanged();
        // The update is sent only while the level's block entity at this position is this same
        // instance.
        if (level instanceof ServerLevel server && server.getBlockEntity(worldPosition) == this) {
            server.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * loadAdditional clears registered, so the server registers the pad again here and recomputes
     * its status.
     */
    @Override public void onLoad() {
        super.onLoad();
        if (level instanceof ServerLevel) {
            registerEndpoint(); refreshStatus();
        }
    }
    /**
     * Unloading and removal call detach, while breaking the block calls release through
     * preRemoveSideEffects.
     */
    @Override public void onChunkUnloaded() {
        if (level instanceof ServerLevel server) TeleporterLinks.get(server).detach(this);
        super.onChunkUnloaded();
    }
    @Override public void setRemoved() {
        if (level instanceof ServerLevel server) TeleporterLinks.get(server).detach(this);
        super.setRemoved();
    }
    @Override public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        if (level instanceof ServerLevel server) TeleporterLinks.get(server).release(this);
        super.preRemoveSideEffects(pos, state);
    }

    /**
     * Only the stored energy is restored, clamped at zero, under the same key that saveAdditional
     * writes.
     */
    public void restorePortable(CompoundTag data) {
        energy.set(Math.max(0, data.getIntOr("stored_fe", 0))); sync();
    }
    @Override protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output); output.putString("owner", owner.toString()); output.putString("pad_id", padId.toString());
        // Energy is saved as an int, so a larger long value is cut by the cast.
        output.putInt("channel", channel); output.putInt("status", status); output.putInt("stored_fe", (int) energy.getAmountAsLong());
        if (!icon.isEmpty()) output.store("icon", ItemStack.CODEC, icon);
    }
    /**
     * A malformed UUID string yields the fallback instead of throwing.
     */
    private static UUID uuid(String value, UUID fallback) { try { return UUID.fromString(value); } catch (IllegalArgumentException ignored) { return fallback; } }
    @Override protected void loadAdditional(ValueInput input) {
        // A missing pad_id keeps the current random id; a malformed one gets a new random id.
        super.loadAdditional(input); owner = uuid(input.getStringOr("owner", UNOWNED.toString()), UNOWNED); padId = uuid(input.getStringOr("pad_id", padId.toString()), UUID.randomUUID());
        channel = Math.max(0, input.getIntOr("channel", 0)); status = Math.clamp(input.getIntOr("status", UNLINKED), UNLINKED, LOADING);
        energy.set(Math.max(0, input.getIntOr("stored_fe", 0)));
        icon = input.read("icon", ItemStack.CODEC).map(stack -> stack.copyWithCount(1)).orElse(ItemStack.EMPTY);
        // These resets make onLoad and tick register again and refresh the status right away.
        registered = false; nextRegister = 0L; lastTravelStatus = Long.MIN_VALUE;
    }
    /**
     * Clients receive the full save data, including owner, channel, status, energy and icon.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return saveWithoutMetadata(registries); }
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
    @Override public Component getDisplayName() { return getBlockState().getBlock().getName(); }
    @Override public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) { return new TeleporterMenu(id, inventory, this); }
}
