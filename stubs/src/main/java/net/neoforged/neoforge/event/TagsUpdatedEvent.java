// Stand-in for NeoForge 21.11 (the loader), written from the mod's calls.
package net.neoforged.neoforge.event;

import net.minecraft.core.RegistryAccess;
import net.neoforged.bus.api.Event;

/** Posted after tags were (re)bound; the client form after it received the server's tags. */
public abstract class TagsUpdatedEvent extends Event {
    private final RegistryAccess registryAccess;

    protected TagsUpdatedEvent(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
    }

    public static class ClientPacketReceived extends TagsUpdatedEvent {
        public ClientPacketReceived(RegistryAccess registryAccess) { super(registryAccess); }
    }
}
