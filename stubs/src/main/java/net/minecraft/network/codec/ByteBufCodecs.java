// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.network.codec;

import com.mojang.serialization.Codec;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.RegistryOps;

public interface ByteBufCodecs {
    /** Through the codec's NBT form, with the buffer's registries. */
    static <T> StreamCodec<RegistryFriendlyByteBuf, T> fromCodecWithRegistries(Codec<T> codec) {
        return StreamCodec.of((b, v) -> b.writeNbt(codec.encodeStart(RegistryOps.create(NbtOps.INSTANCE, b.registryAccess()), v).getOrThrow()),
                b -> codec.parse(RegistryOps.create(NbtOps.INSTANCE, b.registryAccess()), b.readNbtTag()).getOrThrow());
    }
}
