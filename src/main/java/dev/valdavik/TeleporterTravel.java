/*
 * Moves players between linked teleporter pads once they have stood on one for a configured number
 * of ticks. Each player tick finds the pad under the player and counts standing ticks in
 * per-server RuntimeState. Once the count is reached, attempt checks the link, power, destination
 * and landing space, and reports a status code to the pad. When the destination chunk is not
 * loaded, a shared Lease scans the chunk's stored data, and serverTick loads it with a ticket only
 * if the scan reports it fully generated. After a jump, an arrival lock in the player's persistent
 * data blocks further travel until the player steps off the pads; the lock is carried onto the
 * cloned entity when the player entity is replaced. register must run for any of this to happen,
 * and server stopping discards all leases and standings.
 */
package dev.valdavik;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.visitors.CollectFields;
import net.minecraft.nbt.visitors.FieldSelector;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class TeleporterTravel {
  /**
   * Ticket that keeps a destination chunk loaded while a lease needs it; it is always added and
   * removed with radius 0 on the lease's chunk.
   */
  public static final TicketType LOADING_TICKET =
      new TicketType(0L, 10);

  /**
   * Record equality over level and chunk lets several players heading to the same chunk share one
   * lease.
   */
  private record LoadKey(ServerLevel level, ChunkPos chunk) {}
  /**
   * Persistent-data keys: a boolean lock flag, and an anchor compound holding pad_id, dimension
   * and the x, y, z of the arrival top centre.
   */
  private static final String ARRIVAL_LOCK = "valdavik:teleporter_arrival_lock";
  private static final String ARRIVAL_ANCHOR = "valdavik:teleporter_arrival_anchor";

  /**
   * Pending load of one destination chunk, shared by every Standing that points at it. users
   * counts those holders, and expires is an overworld game time deadline. The constructor starts
   * an asynchronous scan that collects only the string field "Status" from the chunk's stored
   * data; serverTick turns a good scan result into a ticketed load.
   */
  private static final class Lease {
    final LoadKey key;
    final long expires;
    final CollectFields status =
        new CollectFields(new FieldSelector(StringTag.TYPE, "Status"));
    final CompletableFuture<Void> probe;
    CompletableFuture<?> load;
    int users;
    boolean ticketed;
    boolean failed;

    Lease(LoadKey key, long expires) {
      this.key = key;
      this.expires = expires;
      // A failure here propagates out of the constructor, and requestLoad then reports UNAVAILABLE
      // without storing the lease.
      probe = key.level().getChunkSource().chunkScanner().scanChunk(key.chunk(), status);
    }

    /**
     * Leases are only dropped from the map once this holds. An abandoned but unfinished lease
     * stays in loads, still counting against maximumPendingLoads, until serverTick sees its
     * futures complete.
     */
    boolean finished() {
      return probe.isDone() && (load == null || load.isDone());
    }

    /**
     * The ticketed flag makes repeated calls remove the ticket at most once.
     */
    void close() {
      if (ticketed) {
        key.level().getChunkSource().removeTicketWithRadius(LOADING_TICKET, key.chunk(), 0);
        ticketed = false;
      }
    }
  }

  /**
   * One player's progress on a single pad: the pad id, ticks stood (capped at standTicks), the
   * last status shown during cooldown until retryAt, and the lease held, if any.
   */
  private static final class Standing {
    UUID pad;
    int ticks;
    int lastResult = TeleporterBlockEntity.READY;
    long retryAt;
    Lease lease;
  }

  private static final class RuntimeState {
    final Map<UUID, Standing> players = new HashMap<>();
    final Map<LoadKey, Lease> loads = new HashMap<>();

    /**
     * Drops the standing's claim on its lease. When the last user leaves, the lease is marked
     * failed so serverTick never adds a ticket for it later, and its ticket is removed.
     * remove(key, lease) only removes the entry if the key still maps to this exact lease.
     */
    void release(Standing standing) {
      if (standing.lease == null) {
        return;
      }
      Lease lease = standing.lease;
      standing.lease = null;
      if (--lease.users <= 0) {
        lease.failed = true;
        lease.close();
        if (lease.finished()) {
          loads.remove(lease.key, lease);
        }
      }
    }

    /**
     * Removes the player's standing and releases any lease it held.
     */
    void forget(UUID player) {
      Standing standing = players.remove(player);
      if (standing != null) {
        release(standing);
      }
    }

    /**
     * Removes every lease's ticket before clearing, because the whole state is discarded when the
     * server stops.
     */
    void close() {
      for (Lease lease : loads.values()) {
        lease.close();
      }
      loads.clear();
      players.clear();
    }
  }

  /**
   * Keyed by server identity; an entry is created lazily in tickPlayer the first time a player
   * qualifies on a pad.
   */
  private static final Map<MinecraftServer, RuntimeState> SERVERS = new IdentityHashMap<>();
  /**
   * Guards against adding each listener twice if register is called again.
   */
  private static boolean registered;

  private static int cfg(String name) { return ModConfig.value("teleporter." + name); }

  private TeleporterTravel() {}

  public static void register() {
    if (registered) {
      return;
    }
    registered = true;
    NeoForge.EVENT_BUS.addListener(TeleporterTravel::playerTick);
    NeoForge.EVENT_BUS.addListener(TeleporterTravel::serverTick);
    NeoForge.EVENT_BUS.addListener(TeleporterTravel::logout);
    NeoForge.EVENT_BUS.addListener(TeleporterTravel::clonePlayer);
    NeoForge.EVENT_BUS.addListener(TeleporterTravel::stopping);
  }

  private static void playerTick(PlayerTickEvent.Post event) {
    if (event.getEntity() instanceof ServerPlayer player) {
      tickPlayer(player);
    }
  }

  private static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
    if (event.getEntity() instanceof ServerPlayer player) {
      RuntimeState runtime = SERVERS.get(player.level().getServer());
      if (runtime != null) {
        runtime.forget(player.getUUID());
      }
    }
  }

  /**
   * Copies the lock, and a copy of the anchor, onto the replacement entity so a locked player
   * cannot be sent straight back after the entity is recreated.
   */
  private static void clonePlayer(PlayerEvent.Clone event) {
    if (event.getOriginal().getPersistentData().getBooleanOr(ARRIVAL_LOCK, false)) {
      event.getEntity().getPersistentData().putBoolean(ARRIVAL_LOCK, true);
      event.getOriginal().getPersistentData()
          .getCompound(ARRIVAL_ANCHOR)
          .ifPresent(anchor -> event.getEntity().getPersistentData()
              .put(ARRIVAL_ANCHOR, anchor.copy()));
    }
  }

  /**
   * Clears live link data in TeleporterLinks as well as this class's state.
   */
  private static void stopping(ServerStoppingEvent event) {
    RuntimeState state = SERVERS.remove(event.getServer());
    if (state != null) {
      state.close();
    }
    TeleporterLinks.get(event.getServer().overworld()).clearLive();
  }

  /**
   * Maintains leases each server tick and periodically prunes standings of players who are gone.
   */
  private static void serverTick(ServerTickEvent.Post event) {
    RuntimeState runtime = SERVERS.get(event.getServer());
    if (runtime == null) {
      return;
    }
    long now = event.getServer().overworld().getGameTime();
    // Iterates over a copy because entries are removed inside the loop.
    for (Lease lease : List.copyOf(runtime.loads.values())) {
      // Expired or abandoned leases are failed and lose their ticket. An expired lease that still
      // has users stays in the map, so its holders read UNAVAILABLE and then release it.
      if (now >= lease.expires || lease.users == 0) {
        lease.failed = true;
        lease.close();
        if (lease.users == 0 && lease.finished()) {
          runtime.loads.remove(lease.key, lease);
        }
        continue;
      }
      // Acts once the scan is done and no ticket has been placed yet. A missing stored chunk
      // yields no CompoundTag and fails the check, so chunks that were never generated are not
      // loaded. Both the namespaced and the bare "full" spellings are accepted.
      if (!lease.failed && !lease.ticketed && lease.probe.isDone()) {
        // Only load chunks that the scan shows are already fully generated.
        if (lease.probe.isCompletedExceptionally()
            || !(lease.status.getResult() instanceof CompoundTag data)
            || !(data.getStringOr("Status", "").equals("minecraft:full")
                || data.getStringOr("Status", "").equals("full"))) {
          lease.failed = true;
          continue;
        }
        try {
          lease.load = lease.key.level().getChunkSource().addTicketAndLoadWithRadius(
              LOADING_TICKET, lease.key.chunk(), 0);
          lease.ticketed = true;
        } catch (RuntimeException unavailable) {
          lease.failed = true;
          // Removes the ticket in case it was added before the call threw, since ticketed was
          // never set.
          lease.key.level().getChunkSource().removeTicketWithRadius(
              LOADING_TICKET, lease.key.chunk(), 0);
        }
      }
    }
    // Every retryIntervalTicks, standings of players absent from the player list are dropped,
    // covering players who left without a logout event being handled.
    if (now % cfg("retryIntervalTicks") == 0) {
      for (UUID id : List.copyOf(runtime.players.keySet())) {
        if (event.getServer().getPlayerList().getPlayer(id) == null) {
          runtime.forget(id);
        }
      }
    }
  }

  public static boolean arrivalLocked(ServerPlayer player) {
    return player.getPersistentData().getBooleanOr(ARRIVAL_LOCK, false);
  }

  /**
   * Records the destination pad id and its current position, then sets the lock. attempt calls
   * this before teleportTo, so the player's next tick at the destination already sees the lock.
   */
  private static void latch(ServerPlayer player, TeleporterLinks.ResolvedPad destination) {
    CompoundTag anchor = new CompoundTag();
    anchor.putString("pad_id", destination.pad().padId().toString());
    updateAnchor(anchor, destination);
    player.getPersistentData().put(ARRIVAL_ANCHOR, anchor);
    player.getPersistentData().putBoolean(ARRIVAL_LOCK, true);
  }

  private static void updateAnchor(
      CompoundTag anchor, TeleporterLinks.ResolvedPad destination) {
    anchor.putString("dimension", destination.level().dimension().identifier().toString());
    Vec3 top = destination.topCenter();
    anchor.putDouble("x", top.x);
    anchor.putDouble("y", top.y);
    anchor.putDouble("z", top.z);
  }

  /**
   * Decides whether the player still stands over the recorded arrival point. The anchor position
   * is first refreshed from the link data by pad id, so a destination whose resolved position
   * changes is followed. A pad_id that is not a valid UUID makes UUID.fromString throw, and the
   * result is false. Missing coordinates default to NaN and fail the finite check.
   */
  private static boolean overArrival(ServerPlayer player) {
    CompoundTag anchor = player.getPersistentData()
        .getCompound(ARRIVAL_ANCHOR)
        .orElse(null);
    if (anchor == null) {
      return false;
    }
    try {
      TeleporterLinks links = TeleporterLinks.get(player.level());
      TeleporterLinks.Endpoint endpoint = links.endpoint(
          UUID.fromString(anchor.getStringOr("pad_id", "")));
      if (endpoint != null) {
        TeleporterLinks.ResolvedPad resolved =
            links.resolveWorld(player.level().getServer(), endpoint);
        if (resolved != null) {
          updateAnchor(anchor, resolved);
        }
      }
    } catch (IllegalArgumentException invalid) {
      return false;
    }
    if (!player.level().dimension().identifier().toString().equals(
        anchor.getStringOr("dimension", ""))) {
      return false;
    }
    double x = anchor.getDoubleOr("x", Double.NaN);
    double y = anchor.getDoubleOr("y", Double.NaN);
    double z = anchor.getDoubleOr("z", Double.NaN);
    AABB box = player.getBoundingBox();
    // Requires feet no more than 0.15 below the anchor's top and an overlap with the one-block
    // column centred on it. With x = 10.5, for example, the box must satisfy maxX > 10 and minX <
    // 11.
    return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)
        && player.getY() >= y - 0.15 && box.maxX > x - 0.5 && box.minX < x + 0.5
        && box.maxZ > z - 0.5 && box.minZ < z + 0.5;
  }

  private static void clearLatch(ServerPlayer player) {
    player.getPersistentData().remove(ARRIVAL_LOCK);
    player.getPersistentData().remove(ARRIVAL_ANCHOR);
  }

  /**
   * Looks 0.01 below the feet at the given x and z. It requires a loaded chunk, a teleporter block
   * entity there, and feet within 0.08 of the block base plus 0.5. For a pad at y = 64, the feet
   * must lie between 64.42 and 64.58.
   */
  private static TeleporterBlockEntity padAt(ServerPlayer player, double x, double z) {
    ServerLevel level = player.level();
    BlockPos pos = BlockPos.containing(x, player.getY() - 0.01D, z);
    if (!level.hasChunkAt(pos)
        || !(level.getBlockEntity(pos) instanceof TeleporterBlockEntity pad)) {
      return null;
    }
    return Math.abs(player.getY() - (pos.getY() + 0.5D)) <= 0.08D ? pad : null;
  }

  public static TeleporterBlockEntity standingPad(ServerPlayer player) {
    return padAt(player, player.getX(), player.getZ());
  }

  /**
   * A pad found directly under the player's centre gets a top centre at the block's centre.
   * Otherwise the lookup falls back to TeleporterLinks.supporting.
   */
  public static TeleporterLinks.ResolvedPad supportingPad(ServerPlayer player) {
    TeleporterBlockEntity ordinary = standingPad(player);
    if (ordinary != null) {
      BlockPos pos = ordinary.getBlockPos();
      return new TeleporterLinks.ResolvedPad(
          ordinary, (ServerLevel) ordinary.getLevel(),
          new Vec3(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D));
    }
    return TeleporterLinks.get(player.level()).supporting(player);
  }

  /**
   * Besides the centre, this probes the four bottom corners inset by 0.001 so each point stays
   * inside the box, so a player only partly over a pad still counts.
   */
  private static boolean touchesAnyPad(ServerPlayer player) {
    if (standingPad(player) != null) {
      return true;
    }
    AABB box = player.getBoundingBox();
    return padAt(player, box.minX + 0.001D, box.minZ + 0.001D) != null
        || padAt(player, box.maxX - 0.001D, box.minZ + 0.001D) != null
        || padAt(player, box.minX + 0.001D, box.maxZ - 0.001D) != null
        || padAt(player, box.maxX - 0.001D, box.maxZ - 0.001D) != null
        || TeleporterLinks.get(player.level()).supporting(player) != null;
  }

  public static void tickPlayer(ServerPlayer player) {
    MinecraftServer server = player.level().getServer();
    if (server == null) {
      return;
    }
    RuntimeState runtime = SERVERS.get(server);
    // While locked, no standing is kept and no jump is attempted. The lock clears only once the
    // player is neither over the anchor nor touching any pad.
    if (arrivalLocked(player)) {
      if (runtime != null) {
        runtime.forget(player.getUUID());
      }
      if (!overArrival(player) && !touchesAnyPad(player)) {
        clearLatch(player);
      }
      return;
    }
    TeleporterLinks.ResolvedPad sourceLocation = supportingPad(player);
    if (sourceLocation == null
        || !player.isAlive() || player.isSpectator() || player.isPassenger()
        || player.isSleeping() || !player.onGround()) {
      if (runtime != null) {
        runtime.forget(player.getUUID());
      }
      return;
    }
    TeleporterBlockEntity source = sourceLocation.pad();
    if (runtime == null) {
      runtime = new RuntimeState();
      SERVERS.put(server, runtime);
    }
    Standing standing = runtime.players.computeIfAbsent(player.getUUID(), ignored -> new Standing());
    // Moving to a different pad restarts the count and releases any lease taken for the old pad's
    // destination.
    if (!source.padId().equals(standing.pad)) {
      runtime.release(standing);
      standing.pad = source.padId();
      standing.ticks = 0;
      standing.retryAt = 0L;
    }
    // The count is clamped so it cannot grow without bound. With standTicks = 20, the 20th
    // consecutive qualifying tick makes the first attempt.
    standing.ticks = Math.min(cfg("standTicks"), standing.ticks + 1);
    if (standing.ticks < cfg("standTicks")) {
      return;
    }
    long now = server.overworld().getGameTime();
    // During the cooldown, the last result is shown again without trying.
    if (now < standing.retryAt) {
      source.reportStatus(standing.lastResult);
      return;
    }
    int result = attempt(player, sourceLocation, runtime, standing, now);
    source.reportStatus(result);
    standing.lastResult = result;
    // LOADING keeps the lease and retries on the next tick with no cooldown. Any other failure
    // releases the lease and waits retryIntervalTicks. After a successful jump the lock is set and
    // the standing is already gone.
    if (result != TeleporterBlockEntity.LOADING && !arrivalLocked(player)) {
      runtime.release(standing);
      standing.retryAt = now + cfg("retryIntervalTicks");
    }
  }

  /**
   * Runs the checks in order and returns the first failing status. Power is checked before any
   * chunk loading, and energy is only deducted after a successful teleport.
   */
  private static int attempt(
      ServerPlayer player, TeleporterLinks.ResolvedPad sourceLocation,
      RuntimeState runtime, Standing standing, long now) {
    TeleporterBlockEntity source = sourceLocation.pad();
    if (source.channel() == 0) {
      return TeleporterBlockEntity.UNLINKED;
    }
    if (!source.registerEndpoint()
        || !(source.getLevel() instanceof ServerLevel logical)) {
      return TeleporterBlockEntity.UNAVAILABLE;
    }
    TeleporterLinks links = TeleporterLinks.get(logical);
    TeleporterLinks.Endpoint endpoint = links.partner(source);
    if (endpoint == null) {
      return TeleporterBlockEntity.WAITING;
    }
    if (source.energy.getAmountAsLong() < source.energyCost()) {
      return TeleporterBlockEntity.NO_POWER;
    }
    TeleporterLinks.ResolvedPad destination = links.resolveWorld(logical.getServer(), endpoint);
    if (destination == null) {
      // Refreshes the endpoint by pad id before choosing. If the dimension is missing, or the
      // chunk is already loaded yet the pad does not resolve, the result is UNAVAILABLE; otherwise
      // the chunk is requested.
      TeleporterLinks.Endpoint current = links.endpoint(endpoint.padId());
      if (current != null) {
        endpoint = current;
      }
      ServerLevel to = logical.getServer().getLevel(endpoint.dimension());
      return to == null || to.hasChunkAt(endpoint.pos())
          ? TeleporterBlockEntity.UNAVAILABLE
          : requestLoad(runtime, standing, to, endpoint.pos(), now);
    }
    // The pad resolved, but the chunk under its top centre is not loaded, so that chunk is
    // requested instead.
    if (!destination.level().hasChunkAt(BlockPos.containing(destination.topCenter()))) {
      return requestLoad(runtime, standing, destination.level(),
          BlockPos.containing(destination.topCenter()), now);
    }
    if (!safeLanding(player, destination)) {
      return TeleporterBlockEntity.OBSTRUCTED;
    }
    ServerLevel to = destination.level();
    ServerLevel from = sourceLocation.level();
    Vec3 departure = sourceLocation.topCenter();
    Vec3 arrival = destination.topCenter();
    latch(player, destination);
    boolean success = player.teleportTo(to, arrival.x, arrival.y, arrival.z, Set.of(),
        player.getYRot(), player.getXRot(), true);
    // A failed teleport undoes the latch so the player is not left locked at the source.
    if (!success) {
      clearLatch(player);
      return TeleporterBlockEntity.UNAVAILABLE;
    }
    if (source.energyCost() > 0) {
      // The remaining energy is clamped at zero before being narrowed to int.
      source.energy.set((int) Math.max(0L, source.energy.getAmountAsLong() - source.energyCost()));
    }
    // Clears momentum and accumulated fall distance so nothing carries over into the arrival.
    player.setDeltaMovement(Vec3.ZERO);
    player.fallDistance = 0.0;
    player.setOnGround(true);
    // Removes the standing entirely; the lock now governs this player until they step off.
    runtime.release(standing);
    runtime.players.remove(player.getUUID());
    destination.pad().reportStatus(TeleporterBlockEntity.READY);
    TeleporterEffectPayload.sendBurst(from, departure, cfg("particleCount"));
    TeleporterEffectPayload.sendArrival(to, arrival, cfg("particleCount"));
    return TeleporterBlockEntity.READY;
  }

  /**
   * Joins or creates the lease for the chunk containing pos and reports LOADING while it is
   * healthy. Once the chunk loads, the next attempt finds it present and proceeds. floorDiv maps x
   * = -1 to chunk -1, where plain division would give 0.
   */
  private static int requestLoad(
      RuntimeState runtime, Standing standing, ServerLevel to, BlockPos pos, long now) {
    if (!ModConfig.flag("teleporter.loadDestinationChunks")) {
      return TeleporterBlockEntity.UNAVAILABLE;
    }
    LoadKey key = new LoadKey(to, new ChunkPos(
        Math.floorDiv(pos.getX(), 16), Math.floorDiv(pos.getZ(), 16)));
    // A standing holds at most one lease, so switching target chunks releases the old one first.
    if (standing.lease != null && !standing.lease.key.equals(key)) {
      runtime.release(standing);
    }
    if (standing.lease == null) {
      Lease lease = runtime.loads.get(key);
      if (lease == null) {
        // The cap counts every lease still in the map, including failed ones not yet removed.
        if (runtime.loads.size() >= cfg("maximumPendingLoads")) {
          return TeleporterBlockEntity.UNAVAILABLE;
        }
        try {
          lease = new Lease(key, now + cfg("destinationLoadTimeoutTicks"));
          runtime.loads.put(key, lease);
        } catch (RuntimeException unavailable) {
          return TeleporterBlockEntity.UNAVAILABLE;
        }
      }
      lease.users++;
      standing.lease = lease;
    }
    return standing.lease.failed || now >= standing.lease.expires
        || standing.lease.load != null && standing.lease.load.isCompletedExceptionally()
        ? TeleporterBlockEntity.UNAVAILABLE
        : TeleporterBlockEntity.LOADING;
  }

  public static AABB landingBox(ServerPlayer player, BlockPos pos) {
    return landingBox(player, new Vec3(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D));
  }

  /**
   * Uses the larger of the current and standing sizes, so a crouching player is checked at full
   * standing size. The box starts 0.001 above the top. With width 0.6, height 1.8 and top (10.5,
   * 65, 3.5), the box spans x 10.2 to 10.8 and y 65.001 to 66.8.
   */
  private static AABB landingBox(ServerPlayer player, Vec3 top) {
    EntityDimensions dimensions = player.getDimensions(Pose.STANDING);
    double width = Math.max(player.getBbWidth(), dimensions.width());
    double height = Math.max(player.getBbHeight(), dimensions.height());
    double x = top.x;
    double y = top.y;
    double z = top.z;
    return new AABB(x - width / 2.0D, y + 0.001D, z - width / 2.0D,
        x + width / 2.0D, y + height, z + width / 2.0D);
  }

  public static boolean safeLanding(ServerPlayer player, TeleporterBlockEntity destination) {
    if (!(destination.getLevel() instanceof ServerLevel level)) {
      return false;
    }
    BlockPos pos = destination.getBlockPos();
    return safeLanding(player, new TeleporterLinks.ResolvedPad(
        destination, level, new Vec3(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D)));
  }

  /**
   * The pad must still be the live block entity at its position in a loaded chunk. The box must
   * fit the world height and border, collide with nothing, and cover only loaded cells without
   * fluid or either kind of fire.
   */
  public static boolean safeLanding(
      ServerPlayer player, TeleporterLinks.ResolvedPad destination) {
    TeleporterBlockEntity pad = destination.pad();
    ServerLevel level = destination.level();
    if (!(pad.getLevel() instanceof ServerLevel logical)
        || pad.isRemoved() || !logical.hasChunkAt(pad.getBlockPos())
        || logical.getBlockEntity(pad.getBlockPos()) != pad
        || !level.hasChunkAt(BlockPos.containing(destination.topCenter()))) {
      return false;
    }
    AABB box = landingBox(player, destination.topCenter());
    if (box.minY < level.getMinY() || box.maxY > level.getMaxY() + 1
        || !level.getWorldBorder().isWithinBounds(box)
        || !level.noCollision(player, box, true)) {
      return false;
    }
    for (BlockPos pos : BlockPos.betweenClosed(
        BlockPos.containing(box.minX, box.minY, box.minZ),
        BlockPos.containing(box.maxX - 0.0001D, box.maxY - 0.0001D, box.maxZ - 0.0001D))) {
      if (!level.hasChunkAt(pos) || !level.getFluidState(pos).isEmpty()) {
        return false;
      }
      BlockState state = level.getBlockState(pos);
      if (state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Counts every lease still in the map, including failed ones awaiting removal.
   */
  public static int activeLoads(MinecraftServer server) {
    RuntimeState state = SERVERS.get(server);
    return state == null ? 0 : state.loads.size();
  }

}
