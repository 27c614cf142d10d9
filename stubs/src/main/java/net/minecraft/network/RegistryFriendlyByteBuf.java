// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.network;

import net.minecraft.core.RegistryAccess;

/** A byte buffer that also carries the registries for registry-aware stream codecs. */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    private final RegistryAccess registryAccess;

    public RegistryFriendlyByteBuf(RegistryAccess registryAccess) { this.registryAccess = registryAccess; }

    public RegistryAccess registryAccess() { return registryAccess; }
}
