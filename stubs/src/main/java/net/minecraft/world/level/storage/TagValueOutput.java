// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.util.ProblemReporter;

/** A ValueOutput writing into a CompoundTag; codecs encode through NbtOps with the registries. */
public class TagValueOutput implements ValueOutput {
    private final ProblemReporter reporter;
    private final DynamicOps<Tag> ops;
    private final CompoundTag tag;

    TagValueOutput(ProblemReporter reporter, DynamicOps<Tag> ops, CompoundTag tag) { this.reporter = reporter; this.ops = ops; this.tag = tag; }

    public static TagValueOutput createWithContext(ProblemReporter reporter, HolderLookup.Provider registries) {
        return new TagValueOutput(reporter, RegistryOps.create(NbtOps.INSTANCE, registries), new CompoundTag());
    }

    public CompoundTag buildResult() { return tag; }

    public void putBoolean(String key, boolean value) { tag.putBoolean(key, value); }
    public void putShort(String key, short value) { tag.putShort(key, value); }
    public void putInt(String key, int value) { tag.putInt(key, value); }
    public void putLong(String key, long value) { tag.putLong(key, value); }
    public void putString(String key, String value) { tag.putString(key, value); }
    public <T> void store(String key, Codec<T> codec, T value) {
        codec.encodeStart(ops, value).ifSuccess(t -> tag.put(key, t)).ifError(e -> reporter.report("Failed to store " + key + ": " + e.message()));
    }
    public ValueOutput child(String key) {
        CompoundTag c = new CompoundTag();
        tag.put(key, c);
        // The child gets the same reporter, so failures inside it are reported without the nested
        // key's path; the game's child reporter records that path.
        return new TagValueOutput(reporter, ops, c);
    }
}
