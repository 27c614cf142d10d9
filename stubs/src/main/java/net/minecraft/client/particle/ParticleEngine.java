// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.client.particle;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import org.jspecify.annotations.Nullable;

/** Creates particles through the registered providers and ticks the live ones. */
public class ParticleEngine {
    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }

    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final List<Particle> particles = new ArrayList<>();
    private final TextureAtlas atlas = new TextureAtlas(TextureAtlas.LOCATION_PARTICLES);
    private final RandomSource random = RandomSource.create();
    private ClientLevel level;

    public ParticleEngine() {
        // Only dust gets a provider here, unlike the game, which registers one for every vanilla
        // particle type, so any other type makes createParticle return null.
        register(DustParticleOptions.DUST, (options, level, x, y, z, xd, yd, zd, random) -> dust(options, x, y, z, xd, yd, zd));
    }

    public <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider<T> provider) { providers.put(type, provider); }

    public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        providers.put(type, registration.create(sprites(BuiltInRegistries.PARTICLE_TYPE.getKey(type))));
    }

    public void setLevel(ClientLevel level) { this.level = level; particles.clear(); }

    @SuppressWarnings("unchecked")
    public @Nullable Particle createParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        if (level == null) return null;
        ParticleProvider<ParticleOptions> provider = (ParticleProvider<ParticleOptions>) providers.get(options.getType());
        Particle particle = provider == null ? null : provider.createParticle(options, level, x, y, z, xd, yd, zd, random);
        if (particle != null) particles.add(particle);
        return particle;
    }

    public void tick() {
        for (Particle particle : new ArrayList<>(particles)) particle.tick();
        particles.removeIf(p -> !p.isAlive());
    }

    /** The live particles, oldest first. */
    public List<Particle> particles() { return particles; }

    /**
     * The options' scale is ignored and the sprite is fixed, whereas the game's dust particle
     * scales its size by the options and randomizes its lifetime and shade.
     */
    private Particle dust(DustParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        int rgb = options.color();
        Particle particle = new SingleQuadParticle(level, x, y, z, xd, yd, zd, atlas.getSprite(Identifier.withDefaultNamespace("dust"))) {};
        particle.setColor((rgb >> 16 & 255) / 255F, (rgb >> 8 & 255) / 255F, (rgb & 255) / 255F);
        return particle;
    }

    /** The sprites listed in assets/<ns>/particles/<path>.json; a missing definition gives the missing sprite. */
    private SpriteSet sprites(Identifier type) {
        List<TextureAtlasSprite> list = new ArrayList<>();
        String path = "assets/" + type.getNamespace() + "/particles/" + type.getPath() + ".json";
        // Definitions are read from the classpath, not through resource packs as the game does.
        try (InputStream in = ParticleEngine.class.getClassLoader().getResourceAsStream(path)) {
            if (in != null) for (JsonElement texture : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("textures")) {
                Identifier id = Identifier.parse(texture.getAsString());
                list.add(atlas.getSprite(Identifier.fromNamespaceAndPath(id.getNamespace(), "particle/" + id.getPath())));
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Cannot read " + path, e);
        }
        if (list.isEmpty()) list.add(atlas.getSprite(Identifier.withDefaultNamespace("missingno")));
        return random -> list.get(random.nextInt(list.size()));
    }
}
