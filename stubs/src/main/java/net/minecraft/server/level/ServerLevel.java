// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.crafting.RecipeAccess;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.ServerLevelData;

/** A server dimension: ticks its block entities and keeps saved data in the world folder. */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final DimensionDataStorage dataStorage;
    private final LongSet forcedChunks = new LongOpenHashSet();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        Path root = server.getWorldPath(LevelResource.ROOT);
        Path folder = dimension.equals(OVERWORLD) ? root : dimension.equals(NETHER) ? root.resolve("DIM-1")
                : root.resolve("dimensions").resolve(dimension.identifier().getNamespace()).resolve(dimension.identifier().getPath());
        dataStorage = new DimensionDataStorage(folder.resolve("data"), registryAccess());
    }

    @Override public MinecraftServer getServer() { return server; }
    @Override public RecipeAccess recipeAccess() { return server.getRecipeManager(); }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    LevelChunk chunkNow(int chunkX, int chunkZ) { return getChunkNow(chunkX, chunkZ); }

    public List<ServerPlayer> players() {
        return server.getPlayerList().getPlayers().stream().filter(p -> p.level() == this).toList();
    }

    public LongSet getForceLoadedChunks() { return forcedChunks; }
    /** Keeps the chunk loaded; returns whether the forced state changed. */
    public boolean setChunkForced(int chunkX, int chunkZ, boolean forced) {
        long key = ChunkPos.pack(chunkX, chunkZ);
        if (forced) getChunk(chunkX, chunkZ);
        // Unlike the game, no forced ticket is added or removed here.
        return forced ? forcedChunks.add(key) : forcedChunks.remove(key);
    }
    public boolean areEntitiesLoaded(long chunkPos) { return shouldTickBlocksAt(chunkPos); }

    public void tick() { tick(() -> true); }
    /** One game tick: time advances, then every block entity ticker runs. */
    public void tick(BooleanSupplier hasTimeLeft) {
        ServerLevelData data = (ServerLevelData) getLevelData();
        // Here day time always advances by one, with no check of the daylight cycle game rule the
        // game obeys.
        data.setGameTime(data.getGameTime() + 1);
        data.setDayTime(data.getDayTime() + 1);
        // Here only block entities run; the game also ticks entities, chunks, weather and
        // scheduled ticks.
        tickBlockEntities();
    }

    /** Writes dirty saved data to the world folder. */
    public void save() { dataStorage.saveAll(); }
}
