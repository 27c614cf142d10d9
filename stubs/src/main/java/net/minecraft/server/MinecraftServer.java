// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** The server: an Overworld and a Nether in the named world folder, the players, and the tick loop step. */
public class MinecraftServer {
    private final Path gameDir;
    private final String worldName;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private RecipeManager recipeManager;
    private int tickCount;
    private boolean running = true;

    public MinecraftServer(Path gameDir, String worldName) {
        this.gameDir = gameDir;
        this.worldName = worldName;
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER));
    }

    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public PlayerList getPlayerList() { return playerList; }
    public RegistryAccess registryAccess() { return overworld().registryAccess(); }
    public Path getServerDirectory() { return gameDir; }
    public Path getWorldPath(LevelResource resource) { return gameDir.resolve(worldName).resolve(resource.getId()).normalize(); }
    public boolean isRunning() { return running; }
    public void execute(Runnable task) { task.run(); }

    public RecipeManager getRecipeManager() {
        if (recipeManager == null) recipeManager = new RecipeManager(registryAccess());
        return recipeManager;
    }

    /** Adds a player to the given level and the player list (posts PlayerLoggedInEvent). */
    public ServerPlayer addPlayer(ServerLevel level, java.util.UUID uuid, String name) {
        ServerPlayer player = new ServerPlayer(this, level, uuid, name);
        playerList.placeNewPlayer(player);
        return player;
    }

    /** One server tick: ServerTickEvent.Pre, each level's tick, each player's tick, ServerTickEvent.Post. */
    public void tickServer() {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        tickCount++;
        for (ServerLevel level : levels.values()) level.tick();
        for (ServerPlayer player : new ArrayList<>(playerList.getPlayers())) player.doTick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** Posts ServerStoppingEvent, removes the players and saves each level's saved data. */
    public void stopServer() {
        if (!running) return;
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        for (ServerPlayer player : new ArrayList<>(playerList.getPlayers())) playerList.remove(player);
        for (ServerLevel level : levels.values()) level.save();
        running = false;
    }
}
