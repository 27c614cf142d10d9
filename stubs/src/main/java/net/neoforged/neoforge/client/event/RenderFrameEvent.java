// Stand-in for NeoForge 21.11 (the loader), written from the mod's calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class RenderFrameEvent extends Event {
    /**
     * Unlike NeoForge, which gives listeners a DeltaTracker through getPartialTick, this float has
     * no getter.
     */
    private final float partialTick;

    protected RenderFrameEvent(float partialTick) { this.partialTick = partialTick; }

    public static class Pre extends RenderFrameEvent { public Pre(float partialTick) { super(partialTick); } }
    public static class Post extends RenderFrameEvent { public Post(float partialTick) { super(partialTick); } }
}
