// Stand-in for NeoForge 21.11 (the loader), written from the mod's calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.resources.model.ModelBakery;
import net.neoforged.bus.api.Event;

public abstract class ModelEvent extends Event {
    /** Posted on the mod bus once the models have been baked. */
    public static class BakingCompleted extends ModelEvent {
        private final ModelBakery.BakingResult result;

        public BakingCompleted(ModelBakery.BakingResult result) { this.result = result; }

        public ModelBakery.BakingResult getBakingResult() { return result; }
    }
}
