// Stand-in for NeoForge 21.11 (the loader), written from the mod's calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.neoforged.bus.api.Event;

/** Posted on the game bus once per frame after the level's render state has been extracted. */
public class ExtractLevelRenderStateEvent extends Event {
    private final LevelRenderer levelRenderer;
    private final ClientLevel level;
    private final LevelRenderState renderState;

    public ExtractLevelRenderStateEvent(LevelRenderer levelRenderer, ClientLevel level, LevelRenderState renderState) {
        this.levelRenderer = levelRenderer; this.level = level; this.renderState = renderState;
    }

    public LevelRenderer getLevelRenderer() { return levelRenderer; }
    public ClientLevel getLevel() { return level; }
    public LevelRenderState getRenderState() { return renderState; }
}
