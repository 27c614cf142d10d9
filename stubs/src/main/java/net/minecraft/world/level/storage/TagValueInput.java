// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.util.ProblemReporter;

/** A ValueInput over a CompoundTag; codecs decode through NbtOps with the registries. Failures are reported and read as absent. */
public class TagValueInput implements ValueInput {
    private final ProblemReporter reporter;
    private final DynamicOps<Tag> ops;
    private final CompoundTag tag;

    TagValueInput(ProblemReporter reporter, DynamicOps<Tag> ops, CompoundTag tag) { this.reporter = reporter; this.ops = ops; this.tag = tag; }

    public static ValueInput create(ProblemReporter reporter, HolderLookup.Provider registries, CompoundTag tag) {
        return new TagValueInput(reporter, RegistryOps.create(NbtOps.INSTANCE, registries), tag);
    }

    public int getIntOr(String key, int fallback) { return tag.getIntOr(key, fallback); }
    public long getLongOr(String key, long fallback) { return tag.getLongOr(key, fallback); }
    public short getShortOr(String key, short fallback) { return tag.getShortOr(key, fallback); }
    public boolean getBooleanOr(String key, boolean fallback) { return tag.getBooleanOr(key, fallback); }
    public String getStringOr(String key, String fallback) { return tag.getStringOr(key, fallback); }
    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag t = tag.get(key);
        if (t == null) return Optional.empty();
        return codec.parse(ops, t).ifError(e -> reporter.report("Failed to read " + key + ": " + e.message())).result();
    }
    /**
     * The child gets the same reporter, so its reports carry no path to the nested key; the game's
     * child reporter records the field path.
     */
    public Optional<ValueInput> child(String key) { return tag.getCompound(key).map(c -> new TagValueInput(reporter, ops, c)); }
}
