// Stand-in for NeoForge 21.11 (the loader), written from the mod's calls.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.List;
import net.neoforged.bus.api.Event;

/**
 * Unlike NeoForge, this stub does not implement IModBusEvent.
 */
public class RegisterRenderPipelinesEvent extends Event {
    private final List<RenderPipeline> pipelines;

    public RegisterRenderPipelinesEvent(List<RenderPipeline> pipelines) { this.pipelines = pipelines; }

    public void registerPipeline(RenderPipeline pipeline) {
        if (pipelines.stream().anyMatch(p -> p.location().equals(pipeline.location())))
            throw new IllegalStateException("Duplicate render pipeline " + pipeline.location());
        pipelines.add(pipeline);
    }
}
