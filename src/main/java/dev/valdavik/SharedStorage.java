/*
 * Persists item and fluid storage per owner and channel as world saved data, in a map keyed by
 * strings of the form prefix:owner:channel. get always resolves the overworld's data storage, so
 * every level on the server shares one instance. channel creates contents on first use and gives
 * them setDirty as their change callback. The codec saves one snapshot per key and rebuilds
 * through restore, which also splits the older combined two-part keys.
 */
package dev.valdavik;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.neoforged.neoforge.fluids.FluidStack;

public final class SharedStorage extends SavedData {
    public enum Kind {
        ITEMS("items"),
        FLUIDS("fluids");

        private final String prefix;

        Kind(String prefix) {
            this.prefix = prefix;
        }
    }

    private final Map<String, StorageContents> channels = new HashMap<>();
    static final Codec<SharedStorage> CODEC = Codec.unboundedMap(Codec.STRING, StorageContents.Snapshot.CODEC)
            .xmap(SharedStorage::restore, SharedStorage::snapshot);
    private static final SavedDataType<SharedStorage> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("valdavik", "shared_storage"), SharedStorage::new, CODEC
    );

    public static SharedStorage get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public static String key(Kind kind, UUID owner, int channel) {
        // Channels below 1 map to 1, so channel 0 and channel 1 for the same owner share a key.
        return kind.prefix + ":" + owner + ":" + Math.max(1, channel);
    }

    public StorageContents channel(Kind kind, UUID owner, int channel) {
        return channels.computeIfAbsent(key(kind, owner, channel), k -> {
            // Marks dirty at creation so a new empty channel is saved even before anything changes
            // it.
            setDirty();
            return new StorageContents(this::setDirty);
        });
    }

    private Map<String, StorageContents.Snapshot> snapshot() {
        Map<String, StorageContents.Snapshot> result = new HashMap<>();
        channels.forEach((k, v) -> result.put(k, v.snapshot()));
        return result;
    }

    private static SharedStorage restore(Map<String, StorageContents.Snapshot> saved) {
        SharedStorage result = new SharedStorage();
        boolean migrated = false;
        for (var entry : saved.entrySet()) {
            String k = entry.getKey();
            var v = entry.getValue();
            // Keys of the form owner:channel held items and fluid together; split them into per-kind channels.
            String[] parts = k.split(":");
            // Current keys have three parts; only a two-part key is treated as the older combined
            // form.
            if (parts.length == 2) {
                UUID owner;
                int channel;
                try {
                    owner = UUID.fromString(parts[0]);
                    channel = Integer.parseInt(parts[1]);
                } catch (IllegalArgumentException e) {
                    result.restoreChannel(k, v);
                    continue;
                }
                result.restoreChannel(key(Kind.ITEMS, owner, channel),
                        new StorageContents.Snapshot(v.items(), FluidStack.EMPTY));
                result.restoreChannel(key(Kind.FLUIDS, owner, channel),
                        new StorageContents.Snapshot(List.of(), v.fluid()));
                migrated = true;
            } else {
                result.restoreChannel(k, v);
            }
        }
        // Marks dirty only when a key was split, so the next save rewrites migrated data in the
        // per-kind form.
        result.setDirty(migrated);
        return result;
    }

    private void restoreChannel(String key, StorageContents.Snapshot snapshot) {
        // Restored contents get the same setDirty callback as new ones, so later changes are
        // saved.
        var contents = new StorageContents(this::setDirty);
        contents.restore(snapshot);
        channels.put(key, contents);
    }
}
