// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.crafting.RecipeAccess;
import net.minecraft.world.level.Level;

/** The client's level: a client-side view of the integrated server's level (same blocks and block entities). */
public class ClientLevel extends Level {
    private final ServerLevel source;

    public ClientLevel(ServerLevel source) {
        super(source, true);
        this.source = source;
    }

    /** The server level this client level shows. */
    public ServerLevel source() { return source; }

    @Override public RegistryAccess registryAccess() { return source.registryAccess(); }
    /** The recipe property sets the server sends its clients (not the recipes themselves). */
    @Override public RecipeAccess recipeAccess() { return source.getServer().getRecipeManager()::propertySet; }
}
