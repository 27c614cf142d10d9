// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.server.level;

import java.util.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.storage.ChunkScanAccess;

/** The server level's chunks: every chunk is generated, loaded on request, and tickets are counted. */
public class ServerChunkCache {
    private final ServerLevel level;
    private final Map<TicketType, Map<Long, Integer>> tickets = new HashMap<>();

    ServerChunkCache(ServerLevel level) { this.level = level; }

    public ServerLevel getLevel() { return level; }
    public LevelChunk getChunkNow(int chunkX, int chunkZ) { return level.chunkNow(chunkX, chunkZ); }
    public LevelChunk getChunk(int chunkX, int chunkZ, boolean load) { return load ? level.getChunk(chunkX, chunkZ) : getChunkNow(chunkX, chunkZ); }
    public boolean hasChunk(int chunkX, int chunkZ) { return level.hasChunk(chunkX, chunkZ); }

    /** Reads a chunk's stored data without loading it; every chunk here is stored as fully generated. */
    public ChunkScanAccess chunkScanner() {
        // Here each position reads as a stored full chunk holding only Status, xPos and zPos; the
        // game scans the region file.
        return (pos, visitor) -> {
            CompoundTag stored = new CompoundTag();
            stored.putString("Status", "minecraft:full");
            stored.putInt("xPos", pos.x());
            stored.putInt("zPos", pos.z());
            stored.acceptAsRoot(visitor);
            return CompletableFuture.completedFuture(null);
        };
    }

    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        tickets.computeIfAbsent(type, t -> new HashMap<>()).merge(pos.toLong(), 1, Integer::sum);
        // Here chunks load at once; the game loads ticketed chunks over later ticks.
        if (type.doesLoad()) for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++) level.getChunk(pos.x() + x, pos.z() + z);
    }
    public CompletableFuture<?> addTicketAndLoadWithRadius(TicketType type, ChunkPos pos, int radius) {
        addTicketWithRadius(type, pos, radius);
        for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++) level.getChunk(pos.x() + x, pos.z() + z);
        return CompletableFuture.completedFuture(null);
    }
    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        Map<Long, Integer> counts = tickets.get(type);
        if (counts != null) counts.computeIfPresent(pos.toLong(), (k, n) -> n > 1 ? n - 1 : null);
    }
}
