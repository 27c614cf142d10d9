// Stand-in for NeoForge 21.11 (the loader), written from the mod's calls.
package net.neoforged.neoforge.registries;

import java.util.List;
import java.util.function.Consumer;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;

/** Posted on the mod bus once per registry; listeners add their entries to that registry. */
public class RegisterEvent extends Event {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final Registry<?> registry;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, Registry<?> registry) {
        this.registryKey = registryKey;
        this.registry = registry;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() { return registryKey; }
    public Registry<?> getRegistry() { return registry; }

    @SuppressWarnings("unchecked")
    public <T> Registry<T> getRegistry(ResourceKey<? extends Registry<T>> key) { return key.equals(registryKey) ? (Registry<T>) registry : null; }

    public <T> void register(ResourceKey<? extends Registry<T>> key, Identifier name, java.util.function.Supplier<T> value) {
        if (key.equals(registryKey)) getRegistry(key).registerValue(name, value.get());
    }

    public <T> void register(ResourceKey<? extends Registry<T>> key, Consumer<RegisterHelper<T>> consumer) {
        if (key.equals(registryKey)) consumer.accept(getRegistry(key)::registerValue);
    }

    @FunctionalInterface
    public interface RegisterHelper<T> {
        void register(Identifier name, T value);
        default void register(ResourceKey<T> key, T value) { register(key.identifier(), value); }
    }

    /** Stand-in helper for the loader: one event per registry in BuiltInRegistries.REGISTRY order (blocks, items, then the rest). */
    public static void postAll(IEventBus modBus) {
        for (Registry<?> r : List.copyOf(BuiltInRegistries.REGISTRY.stream().toList()))
            modBus.post(new RegisterEvent(r.key(), r));
    }
}
