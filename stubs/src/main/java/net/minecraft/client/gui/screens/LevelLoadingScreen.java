// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** Shown while the player's level loads; closes itself once the client has loaded. */
public class LevelLoadingScreen extends Screen {
    public LevelLoadingScreen() { super(Component.literal("Loading terrain")); }

    @Override public void tick() {
        if (minecraft.getConnection() != null && minecraft.getConnection().hasClientLoaded()) minecraft.setScreen(null);
    }

    @Override public void onClose() {}
}
