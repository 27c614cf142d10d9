// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    /** Stand-in: every registry lives in BuiltInRegistries (the enchantment one too). */
    RegistryAccess BUILTIN = fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);

    @Override <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key);

    @Override default <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>lookup(key).orElseThrow(() -> new IllegalStateException("Missing registry " + key));
    }

    /**
     * Gives a plain access with only lookup, while the game's version returns a frozen access that
     * can also list its registries.
     */
    static RegistryAccess fromRegistryOfRegistries(Registry<? extends Registry<?>> registries) {
        return new RegistryAccess() {
            @SuppressWarnings("unchecked")
            @Override public <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
                return registries.getOptional(key.identifier()).map(r -> (Registry<E>) r);
            }
        };
    }
}
