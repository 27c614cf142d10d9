// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.world.level.storage;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** A level's saved data by type, read from and written to JSON files under its data folder. */
public class DimensionDataStorage {
    private final Path dataFolder;
    private final HolderLookup.Provider registries;
    private final Map<SavedDataType<?>, SavedData> cache = new HashMap<>();

    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) { this.dataFolder = dataFolder; this.registries = registries; }

    /**
     * Files are JSON here, at namespace/path.json; the game writes compressed NBT files.
     */
    private Path file(SavedDataType<?> type) { return dataFolder.resolve(type.id().getNamespace()).resolve(type.id().getPath() + ".json"); }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedDataType<T> type) {
        SavedData data = cache.get(type);
        if (data == null && dataFolder != null && Files.exists(file(type))) {
            try {
                JsonElement json = JsonParser.parseString(Files.readString(file(type)));
                data = type.codec().parse(RegistryOps.create(JsonOps.INSTANCE, registries), json).getOrThrow();
            } catch (IOException e) { throw new UncheckedIOException(e); }
            cache.put(type, data);
        }
        return (T) data;
    }
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T data = get(type);
        if (data == null) set(type, data = type.constructor().get());
        return data;
    }
    public <T extends SavedData> void set(SavedDataType<T> type, T data) { cache.put(type, data); data.setDirty(); }

    @SuppressWarnings("unchecked")
    public void saveAll() {
        if (dataFolder == null) return;
        cache.forEach((type, data) -> {
            if (!data.isDirty()) return;
            JsonElement json = ((SavedDataType<SavedData>) type).codec().encodeStart(RegistryOps.create(JsonOps.INSTANCE, registries), data).getOrThrow();
            try {
                Files.createDirectories(file(type).getParent());
                Files.writeString(file(type), json.toString());
            } catch (IOException e) { throw new UncheckedIOException(e); }
            data.setDirty(false);
        });
    }
}
