// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.client.input;

public interface InputWithModifiers {
    int MOD_SHIFT = 1, MOD_CONTROL = 2, MOD_ALT = 4;

    int modifiers();

    default boolean hasShiftDown() { return (modifiers() & MOD_SHIFT) != 0; }
}
