// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.util.context;

import net.minecraft.resources.Identifier;

/** A typed key of a ContextMap. */
public record ContextKey<T>(Identifier name) {
    public static <T> ContextKey<T> vanilla(String name) { return new ContextKey<>(Identifier.withDefaultNamespace(name)); }
}
