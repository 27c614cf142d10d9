/*
 * Keeps one persistent, server-wide table of teleporter pad endpoints, keyed by pad id and grouped
 * by owner and channel so that each channel holds at most two pads, which partner() pairs. Pad
 * block entities call register, notifyRelocated, release and detach as they load, move or go away,
 * while a separate map of weak references records which loaded instance currently speaks for each
 * id. resolveWorld finds a pad by asking world resolvers, then position resolvers, then the stored
 * location, and takes the first candidate that matches the endpoint and registers. The table lives
 * in the overworld's data storage and saves as a list sorted by pad id.
 */
package dev.valdavik;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class TeleporterLinks extends SavedData {
	public record Endpoint(
			UUID padId, UUID owner, int channel, ResourceKey<Level> dimension,
			BlockPos pos) {
		/**
		 * Decoding accepts channels from 1 upward; register never stores a channel-0 pad, because
		 * it removes the endpoint and returns first.
		 */
		static final Codec<Endpoint> CODEC = RecordCodecBuilder.create(value -> value.group(
				UUIDUtil.STRING_CODEC.fieldOf("pad_id").forGetter(Endpoint::padId),
				UUIDUtil.STRING_CODEC.fieldOf("owner").forGetter(Endpoint::owner),
				Codec.intRange(1, Integer.MAX_VALUE).fieldOf("channel").forGetter(Endpoint::channel),
				ResourceKey.codec(Registries.DIMENSION).fieldOf("dimension").forGetter(Endpoint::dimension),
				BlockPos.CODEC.fieldOf("pos").forGetter(Endpoint::pos)).apply(value, Endpoint::new));

		public GlobalPos location() { return GlobalPos.of(dimension, pos); }
	}

	/**
	 * Grouping key, so the same channel number under two owners forms two separate pairs.
	 */
	private record Channel(UUID owner, int number) {}

	@FunctionalInterface
	public interface PositionResolver {
		Optional<GlobalPos> locate(MinecraftServer server, UUID padId);
	}

	/**
	 * Loading goes through the list constructor, which filters entries; saving goes through
	 * snapshot.
	 */
	public static final Codec<TeleporterLinks> CODEC = Endpoint.CODEC.listOf().xmap(TeleporterLinks::new, TeleporterLinks::snapshot);
	private static final SavedDataType<TeleporterLinks> TYPE = new SavedDataType<>(
			Identifier.fromNamespaceAndPath("valdavik", "teleporter_links"), TeleporterLinks::new, CODEC);
	private final Map<UUID, Endpoint> endpoints = new HashMap<>();
	/**
	 * Each set keeps insertion order and holds no more than two pad ids.
	 */
	private final Map<Channel, LinkedHashSet<UUID>> channels = new HashMap<>();
	/**
	 * Weak references let unloaded block entities be collected; this map is never saved.
	 */
	private final Map<UUID, WeakReference<TeleporterBlockEntity>> live = new HashMap<>();
	/**
	 * Static and shared by every instance; insertion order is the order resolveWorld consults
	 * resolvers.
	 */
	private static final Map<Identifier, PositionResolver> RESOLVERS = new LinkedHashMap<>();

	/** A pad location supplied by a registered world position resolver. */
	public record WorldPad(
			GlobalPos logicalPosition, ResourceKey<Level> dimension,
			Vec3 topCenter) {}
	public record ResolvedPad(
			TeleporterBlockEntity pad, ServerLevel level, Vec3 topCenter) {}
	public interface WorldPositionResolver {
		Optional<WorldPad> resolve(MinecraftServer server, UUID padId);
		default Optional<WorldPad> supporting(ServerPlayer player) { return Optional.empty(); }
	}
	private static final Map<Identifier, WorldPositionResolver> WORLD_RESOLVERS =
			new LinkedHashMap<>();

	public static void registerWorldPositionResolver(Identifier id,
			WorldPositionResolver resolver) {
		WORLD_RESOLVERS.put(Objects.requireNonNull(id), Objects.requireNonNull(resolver));
	}

	public static void removeWorldPositionResolver(Identifier id) {
		WORLD_RESOLVERS.remove(id);
	}

	public static void registerPositionResolver(Identifier id, PositionResolver resolver) {
		RESOLVERS.put(Objects.requireNonNull(id), Objects.requireNonNull(resolver));
	}

	public static void removePositionResolver(Identifier id) {
		RESOLVERS.remove(id);
	}

	public TeleporterLinks() {}

	/**
	 * Keeps the first entry for each pad id and the first two per channel, in list order, so a
	 * duplicate id or a third pad on a channel is dropped.
	 */
	private TeleporterLinks(List<Endpoint> saved) {
		for (Endpoint endpoint : saved) {
			if (!endpoints.containsKey(endpoint.padId())
					&& count(endpoint.owner(), endpoint.channel()) < 2) put(endpoint);
		}
		// Freshly decoded data matches what is on disk, so it starts clean.
		setDirty(false);
	}

	public static TeleporterLinks get(ServerLevel level) {
		// Always the overworld's storage, so every dimension shares one table.
		return level.getServer().overworld().getDataStorage().computeIfAbsent(TYPE);
	}

	public Endpoint endpoint(UUID id) { return endpoints.get(id); }
	public int count(UUID owner, int channel) {
		var pair = channels.get(new Channel(owner, channel));
		return pair == null ? 0 : pair.size();
	}
	/**
	 * A pad already in the set does not count against the limit; for a channel holding A and B,
	 * hasRoom is true for A and false for C.
	 */
	public boolean hasRoom(UUID owner, int channel, UUID pad) {
		var pair = channels.get(new Channel(owner, channel));
		return pair == null || pair.contains(pad) || pair.size() < 2;
	}
	/**
	 * Does not take the id out of any earlier channel set and does not mark dirty; callers remove
	 * first and mark dirty themselves.
	 */
	private void put(Endpoint endpoint) {
		endpoints.put(endpoint.padId(), endpoint);
		channels.computeIfAbsent(new Channel(endpoint.owner(), endpoint.channel()),
			unused -> new LinkedHashSet<>()).add(endpoint.padId());
	}
	private void remove(UUID id) {
		Endpoint previous = endpoints.remove(id);
		if (previous == null) return;
		var key = new Channel(previous.owner(), previous.channel());
		var pair = channels.get(key);
		if (pair != null) {
			pair.remove(id);
			// Dropping an empty set keeps count at 0 for that channel and stops the map from
			// growing.
			if (pair.isEmpty()) channels.remove(key);
		}
		setDirty();
	}
	private List<Endpoint> snapshot() {
		// Sorting by the id's string form gives the same save order whatever the hash map's order.
		return endpoints.values().stream().sorted(Comparator.comparing(e -> e.padId().toString())).toList();
	}

	/**
	 * True only when the pad is the very block entity now at its own position, in a loaded chunk
	 * of a server level.
	 */
	private static boolean actual(TeleporterBlockEntity pad) {
		return pad != null && !pad.isRemoved() && pad.getLevel() instanceof ServerLevel level
			&& level.hasChunkAt(pad.getBlockPos())
			&& level.getBlockEntity(pad.getBlockPos()) == pad;
	}
	private TeleporterBlockEntity at(MinecraftServer server, GlobalPos location) {
		ServerLevel level = server.getLevel(location.dimension());
		return level != null && level.hasChunkAt(location.pos())
			&& level.getBlockEntity(location.pos()) instanceof TeleporterBlockEntity pad
			&& actual(pad) ? pad : null;
	}
	public boolean register(TeleporterBlockEntity pad) { return register(pad, false); }
	private boolean register(TeleporterBlockEntity pad, boolean authorizedRelocation) {
		if (!actual(pad)) return false;
		var prior = live.get(pad.padId());
		TeleporterBlockEntity loaded = prior == null ? null : prior.get();
		// Another instance that is still in place already holds this id, so this one is refused.
		if (loaded != pad && actual(loaded)) return false;
		Endpoint old = endpoints.get(pad.padId());
		if (old != null) {
			// If a different valid block entity with the same id sits at the stored location, that
			// one keeps the endpoint.
			TeleporterBlockEntity original = at(
					pad.getLevel().getServer(), old.location());
			if (original != pad && original != null && original.padId().equals(pad.padId())) {
				return false;
			}
			boolean changedLocation = !old.dimension().equals(pad.getLevel().dimension())
					|| !old.pos().equals(pad.getBlockPos());
			ServerLevel oldLevel = pad.getLevel().getServer()
					.getLevel(old.dimension());
			// A pad found somewhere new is refused only when the move is not authorized, it is not
			// the live instance, and the old spot cannot be checked because its level is absent or
			// its chunk is unloaded.
			if (changedLocation && !authorizedRelocation && loaded != pad
					&& (oldLevel == null || !oldLevel.hasChunkAt(old.pos()))) return false;
		}
		// A full channel fails here, before live or the endpoint change.
		if (pad.channel() > 0 && !hasRoom(pad.owner(), pad.channel(), pad.padId())) return false;
		live.put(pad.padId(), new WeakReference<>(pad));
		pad.canonicalRegistration();
		// Channel 0 means unlinked: any stored endpoint is dropped and the call still succeeds.
		if (pad.channel() == 0) {
			if (old != null) remove(pad.padId());
			return true;
		}
		var next = new Endpoint(pad.padId(), pad.owner(), pad.channel(),
			pad.getLevel().dimension(), pad.getBlockPos().immutable());
		// Storage is rewritten and marked dirty only when owner, channel, dimension or position
		// changed; removing first takes the id out of its old channel set.
		if (!next.equals(old)) {
			if (old != null) remove(pad.padId());
			put(next);
			setDirty();
		}
		return true;
	}
	/** Re-registers a pad that has moved, letting its endpoint follow it. */
	public boolean notifyRelocated(TeleporterBlockEntity pad) { return register(pad, true); }
	/**
	 * Clears the entry only for the same object, so a stale instance unloading cannot wipe a newer
	 * one's claim; the endpoint stays.
	 */
	public void detach(TeleporterBlockEntity pad) {
		var ref = live.get(pad.padId());
		if (ref != null && ref.get() == pad) live.remove(pad.padId());
	}
	public void release(TeleporterBlockEntity pad) {
		var ref = live.get(pad.padId());
		var endpoint = endpoints.get(pad.padId());
		// The endpoint is deleted when this is the live instance, or when the pad sits exactly at
		// the stored location and reports ownsReservation.
		if ((ref != null && ref.get() == pad)
				|| (endpoint != null && endpoint.dimension().equals(pad.getLevel().dimension())
					&& endpoint.pos().equals(pad.getBlockPos()) && pad.ownsReservation())) {
			remove(pad.padId());
		}
		detach(pad);
	}

	public Endpoint partner(TeleporterBlockEntity pad) {
		if (pad.channel() == 0) return null;
		Endpoint own = endpoints.get(pad.padId());
		// Returns null when the stored endpoint disagrees with the pad's own owner or channel.
		if (own == null || !own.owner().equals(pad.owner()) || own.channel() != pad.channel()) return null;
		var pair = channels.get(new Channel(pad.owner(), pad.channel()));
		if (pair == null) return null;
		for (UUID id : pair) if (!id.equals(pad.padId())) return endpoints.get(id);
		return null;
	}

	public TeleporterBlockEntity resolveLoaded(MinecraftServer server, Endpoint endpoint) {
		ResolvedPad resolved = resolveWorld(server, endpoint);
		return resolved == null ? null : resolved.pad();
	}

	public ResolvedPad resolveWorld(MinecraftServer server, Endpoint endpoint) {
		// Iterates copies so a resolver that registers or removes resolvers meanwhile cannot break
		// the loop; a resolver that throws is skipped.
		for (var resolver : List.copyOf(WORLD_RESOLVERS.values())) {
			Optional<WorldPad> location;
			try { location = resolver.resolve(server, endpoint.padId()); }
			catch (RuntimeException unsupported) { continue; }
			if (location.isPresent()) {
				ResolvedPad resolved = validate(server, location.get(), endpoint);
				if (resolved != null) return resolved;
			}
		}
		for (var resolver : List.copyOf(RESOLVERS.values())) {
			Optional<GlobalPos> location;
			try { location = resolver.locate(server, endpoint.padId()); }
			catch (RuntimeException unsupported) { continue; }
			if (location.isPresent()) {
				ResolvedPad resolved = validate(server, ordinary(location.get()), endpoint);
				if (resolved != null) return resolved;
			}
		}
		return validate(server, ordinary(endpoint.location()), endpoint);
	}

	/**
	 * Top centre is the block's centre, so pos (10, 64, -3) gives (10.5, 64.5, -2.5).
	 */
	private static WorldPad ordinary(GlobalPos location) {
		BlockPos pos = location.pos();
		return new WorldPad(location, location.dimension(), new Vec3(
			pos.getX() + .5, pos.getY() + .5, pos.getZ() + .5));
	}
	private ResolvedPad validate(MinecraftServer server, WorldPad location,
			Endpoint expected) {
		TeleporterBlockEntity pad = at(server, location.logicalPosition());
		// register runs as a side effect and may move or rewrite the stored endpoint of the pad it
		// finds.
		if (!matches(pad, expected) || !register(pad)) return null;
		ServerLevel world = server.getLevel(location.dimension());
		Vec3 top = location.topCenter();
		// The point must be finite, within the level's height range and inside the world border.
		if (world == null || !Double.isFinite(top.x) || !Double.isFinite(top.y)
				|| !Double.isFinite(top.z) || top.y < world.getMinY()
				|| top.y > world.getMaxY()
				|| !world.getWorldBorder().isWithinBounds(BlockPos.containing(top))) {
			return null;
		}
		return new ResolvedPad(pad, world, top);
	}

	public ResolvedPad supporting(ServerPlayer player) {
		for (var resolver : List.copyOf(WORLD_RESOLVERS.values())) {
			Optional<WorldPad> location;
			try { location = resolver.supporting(player); }
			catch (RuntimeException unsupported) { continue; }
			if (location.isEmpty()) continue;
			TeleporterBlockEntity pad = at(player.level().getServer(), location.get().logicalPosition());
			if (pad == null) continue;
			// Built from the pad itself, so matches always passes; the checks that count are
			// register, the same level and onTop.
			Endpoint expected = new Endpoint(pad.padId(), pad.owner(), pad.channel(),
				pad.getLevel().dimension(), pad.getBlockPos());
			ResolvedPad resolved = validate(
				player.level().getServer(), location.get(), expected);
			if (resolved != null && resolved.level() == player.level()
				&& onTop(player, resolved.topCenter(), true)) return resolved;
		}
		return null;
	}

	/** Whether the player stands on the pad's top; touching accepts any bounding-box overlap. */
	static boolean onTop(ServerPlayer player, Vec3 top, boolean touching) {
		// Allows 0.08 blocks of height difference: feet at 65.05 over a top at 65.0 pass.
		if (Math.abs(player.getY() - top.y) > 0.08) return false;
		if (!touching) {
			return Math.abs(player.getX() - top.x) < 0.5
				&& Math.abs(player.getZ() - top.z) < 0.5;
		}
		// Touching accepts any overlap between the player's box and the one-block column around
		// the top centre.
		AABB box = player.getBoundingBox();
		return box.maxX > top.x - 0.5 && box.minX < top.x + 0.5
			&& box.maxZ > top.z - 0.5 && box.minZ < top.z + 0.5;
	}
	private static boolean matches(TeleporterBlockEntity pad, Endpoint endpoint) {
		return pad != null && pad.padId().equals(endpoint.padId())
			&& pad.owner().equals(endpoint.owner()) && pad.channel() == endpoint.channel();
	}
	/**
	 * Forgets every live instance; stored endpoints are kept.
	 */
	void clearLive() { live.clear(); }
}
