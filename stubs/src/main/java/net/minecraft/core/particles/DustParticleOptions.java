// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

/** A coloured dust particle: color is 0xRRGGBB, scale its size. */
public record DustParticleOptions(int color, float scale) implements ParticleOptions {
    public static final ParticleType<DustParticleOptions> DUST =
        Registry.register(BuiltInRegistries.PARTICLE_TYPE, "minecraft:dust", new ParticleType<DustParticleOptions>(false) {});

    @Override public ParticleType<DustParticleOptions> getType() { return DUST; }
}
