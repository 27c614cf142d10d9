// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.Optional;

/** Where a block entity (or other saved object) reads its fields from; missing or mistyped fields give the fallback. */
public interface ValueInput {
    int getIntOr(String key, int fallback);
    long getLongOr(String key, long fallback);
    short getShortOr(String key, short fallback);
    boolean getBooleanOr(String key, boolean fallback);
    String getStringOr(String key, String fallback);
    <T> Optional<T> read(String key, Codec<T> codec);
    Optional<ValueInput> child(String key);
}
