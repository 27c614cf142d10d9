// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

/** Where a block entity (or other saved object) writes its fields. */
public interface ValueOutput {
    void putBoolean(String key, boolean value);
    void putShort(String key, short value);
    void putInt(String key, int value);
    void putLong(String key, long value);
    void putString(String key, String value);
    <T> void store(String key, Codec<T> codec, T value);
    ValueOutput child(String key);
}
