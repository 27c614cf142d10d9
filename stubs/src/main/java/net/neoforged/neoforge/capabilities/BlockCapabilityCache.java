// Stand-in for NeoForge 21.11 (the loader), written from the mod's calls.
package net.neoforged.neoforge.capabilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Looks a capability up at one position. The listener runs when the position is invalidated
 * (Level#invalidateCapabilities) or when a lookup finds a different object than the last one.
 */
public final class BlockCapabilityCache<T, C> {
    private static final Map<Level, Map<Long, List<WeakReference<BlockCapabilityCache<?, ?>>>>> CACHES = new WeakHashMap<>();
    private final BlockCapability<T, C> capability;
    private final ServerLevel level;
    private final BlockPos pos;
    private final C context;
    private final BooleanSupplier isValid;
    private final Runnable listener;
    private T last;
    private boolean looked;

    private BlockCapabilityCache(BlockCapability<T, C> capability, ServerLevel level, BlockPos pos, C context,
            BooleanSupplier isValid, Runnable listener) {
        this.capability = capability;
        this.level = level;
        this.pos = pos.immutable();
        this.context = context;
        this.isValid = isValid;
        this.listener = listener;
    }

    public static <T, C> BlockCapabilityCache<T, C> create(BlockCapability<T, C> capability, ServerLevel level,
            BlockPos pos, C context) {
        return create(capability, level, pos, context, () -> true, () -> {});
    }

    public static <T, C> BlockCapabilityCache<T, C> create(BlockCapability<T, C> capability, ServerLevel level,
            BlockPos pos, C context, BooleanSupplier isValid, Runnable invalidationListener) {
        BlockCapabilityCache<T, C> cache = new BlockCapabilityCache<>(capability, level, pos, context, isValid, invalidationListener);
        synchronized (CACHES) {
            CACHES.computeIfAbsent(level, k -> new HashMap<>())
                    .computeIfAbsent(cache.pos.asLong(), k -> new ArrayList<>()).add(new WeakReference<>(cache));
        }
        return cache;
    }

    public ServerLevel level() { return level; }

    public BlockPos pos() { return pos; }

    /**
     * Queries the capability anew on every call and runs the listener when the answer is a
     * different object from the previous call's; NeoForge instead keeps the answer and queries
     * again only after the position is invalidated.
     */
    public T getCapability() {
        T found = capability.getCapability(level, pos, level.getBlockState(pos), level.getBlockEntity(pos), context);
        boolean changed = looked && found != last;
        looked = true;
        last = found;
        if (changed && isValid.getAsBoolean()) listener.run();
        return found;
    }

    /** Called by the level when the capabilities at a position may have changed. */
    public static void invalidate(Level level, BlockPos pos) {
        List<WeakReference<BlockCapabilityCache<?, ?>>> list;
        synchronized (CACHES) {
            Map<Long, List<WeakReference<BlockCapabilityCache<?, ?>>>> byPos = CACHES.get(level);
            list = byPos == null ? null : byPos.get(pos.asLong());
            if (list == null) return;
            list.removeIf(ref -> ref.get() == null || !ref.get().isValid.getAsBoolean());
            if (list.isEmpty()) byPos.remove(pos.asLong());
            list = new ArrayList<>(list);
        }
        for (WeakReference<BlockCapabilityCache<?, ?>> ref : list) {
            BlockCapabilityCache<?, ?> cache = ref.get();
            if (cache != null) {
                cache.looked = false;
                cache.last = null;
                cache.listener.run();
            }
        }
    }
}
