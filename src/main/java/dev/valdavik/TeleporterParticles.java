package dev.valdavik;

import java.util.ArrayDeque;
import java.util.Iterator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

/** Client-only queue that holds teleporter effects until the client is ready in the matching dimension. */
public final class TeleporterParticles {
    /**
     * expires is the tick count at which the entry is dropped without being emitted.
     */
    private record Pending(TeleporterEffectPayload effect, long expires) {}

    /**
     * Oldest entries are at the front, so both the drain order and the overflow removal go oldest
     * first.
     */
    private static final ArrayDeque<Pending> pending = new ArrayDeque<>();
    /**
     * The connection is compared by reference to notice when a new session starts.
     */
    private static Object connection;
    /**
     * Client tick counter and the only clock used for expiry.
     */
    private static long ticks;
    /**
     * Incremented on every emission, so a caller can tell that a new emission happened since its
     * last read.
     */
    private static long emissionSerial;
    private static Identifier lastDimension;
    private static int lastCount;
    private static int lastFullbrightCount;
    private static double lastMinimumY;
    private static double lastMaximumY;

    public static void registerHandlers(RegisterClientPayloadHandlersEvent event) {
        event.register(TeleporterEffectPayload.TYPE, (payload, context) -> enqueue(payload));
    }

    public static void registerProviders(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(ValdaVik.TELEPORTER_SPARK.get(), sprites ->
                (options, level, x, y, z, xa, ya, za, random) -> new TeleporterGlowParticle(level, x, y, z, sprites));
    }

    private static Object connection(Minecraft mc) {
        return mc.getConnection() == null ? null : mc.getConnection().getConnection();
    }

    /**
     * Queued effects and the last dimension and counts are discarded on a new connection, so
     * effects from an earlier session never play in the next one.
     */
    private static void checkConnection(Minecraft mc) {
        Object current = connection(mc);
        if (current != connection) {
            pending.clear();
            connection = current;
            lastDimension = null;
            lastFullbrightCount = 0;
            lastCount = 0;
        }
    }

    private static void enqueue(TeleporterEffectPayload effect) {
        Minecraft mc = Minecraft.getInstance();
        checkConnection(mc);
        // Drops effects when there is no connection, no dimension, a count of zero, or a
        // non-finite coordinate.
        if (connection == null || effect.dimension() == null || effect.count() == 0
                || !Double.isFinite(effect.x()) || !Double.isFinite(effect.y()) || !Double.isFinite(effect.z()))
            return;
        // The configured limit is clamped to 1..256, and the oldest entries are evicted until
        // there is room, so a new effect is always accepted: with a limit of 4 and 4 queued, one
        // is removed first.
        final int maximum = Math.clamp(ModConfig.value("teleporter.maximumPendingEffects"), 1, 256);
        while (pending.size() >= maximum) pending.removeFirst();
        // The wait is clamped to 1..1200 ticks: queued at tick 100 with a wait of 40, the entry is
        // dropped at tick 140 if it has not been emitted.
        final int wait = Math.clamp(ModConfig.value("teleporter.particleWaitTicks"), 1, 1200);
        pending.addLast(new Pending(effect, ticks + wait));
    }

    public static boolean readyForEffects() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level != null && mc.player != null && mc.getConnection() != null
                && mc.getConnection().hasClientLoaded() && !(mc.screen instanceof LevelLoadingScreen);
    }

    public static void tick(ClientTickEvent.Post event) {
        ticks++;
        final Minecraft mc = Minecraft.getInstance();
        checkConnection(mc);
        if (connection == null) return;
        final Iterator<Pending> iterator = pending.iterator();
        while (iterator.hasNext()) {
            Pending queued = iterator.next();
            // Expiry is checked before readiness, so stale entries are removed even while the
            // client is still loading.
            if (ticks >= queued.expires()) {
                iterator.remove();
                continue;
            }
            // An entry that is not expired is kept for a later tick while the client is not ready.
            if (!readyForEffects()) continue;
            // Once the client is ready, an effect for a different dimension is discarded rather
            // than kept.
            if (!mc.level.dimension().identifier().equals(queued.effect().dimension())) {
                iterator.remove();
                continue;
            }
            // The entry is removed before emitting, so each effect plays only once.
            iterator.remove();
            emit(mc, queued.effect());
        }
    }

    private static void emit(Minecraft mc, TeleporterEffectPayload effect) {
        // Seeding from the payload gives every client the same particle positions for the same
        // effect.
        RandomSource random = RandomSource.create(effect.seed());
        int count = 0;
        int fullbright = 0;
        boolean glow = ModConfig.flag("teleporter.particleGlow");
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < effect.count(); i++) {
            // X and Z are spread 0.35 either side of the effect point, and Y ranges from 0.15 to
            // 0.85 above it.
            double x = effect.x() - 0.35 + random.nextDouble() * 0.70;
            double y = effect.y() + 0.15 + random.nextDouble() * 0.70;
            double z = effect.z() - 0.35 + random.nextDouble() * 0.70;
            // Particles 0, 3, 6 and so on take the first colour, and all the others take the
            // second.
            int color = i % 3 == 0 ? 0xEED369 : 0x4BCFC3;
            Particle particle = glow
                    ? mc.particleEngine.createParticle(ValdaVik.TELEPORTER_SPARK.get(), x, y, z, 0, 0, 0)
                    : mc.particleEngine.createParticle(new DustParticleOptions(color, 0.70F), x, y, z, 0, 0, 0);
            // Only particles that were actually created are counted, so count can be less than
            // effect.count().
            if (particle != null) {
                if (particle instanceof TeleporterGlowParticle spark) {
                    spark.tint(color);
                    // A spark counts as fullbright when it reports the packed maximum light value
                    // at both partial-tick ends.
                    if (spark.getLightCoords(0.0F) == 0xF000F0 && spark.getLightCoords(1.0F) == 0xF000F0) fullbright++;
                }
                // Zero speed keeps every particle where it spawned.
                particle.setParticleSpeed(0, 0, 0);
                count++;
                min = Math.min(min, y);
                max = Math.max(max, y);
            }
        }
        // If no particle was created, the minimum and maximum Y stay at positive and negative
        // infinity.
        lastDimension = effect.dimension();
        lastCount = count;
        lastFullbrightCount = fullbright;
        lastMinimumY = min;
        lastMaximumY = max;
        emissionSerial++;
        // The summary is printed only when this JVM system property is set to true.
        if (Boolean.getBoolean("valdavik.teleporterUiChecks"))
            System.out.println("TELEPORTER PARTICLE EMISSION CHECK: serial=" + emissionSerial
                    + ", dimension=" + lastDimension + ", count=" + count
                    + ", fullbright=" + fullbright + ", y=" + min + ".." + max
                    + ", clientReady=" + readyForEffects());
    }

    static long lastEmissionSerial() {
        return emissionSerial;
    }

    static Identifier lastEmissionDimension() {
        return lastDimension;
    }

    static int lastEmissionCount() {
        return lastCount;
    }

    static int lastFullbrightCount() {
        return lastFullbrightCount;
    }

    static double lastMinimumY() {
        return lastMinimumY;
    }

    static double lastMaximumY() {
        return lastMaximumY;
    }

    static int pendingCount() {
        return pending.size();
    }

    private TeleporterParticles() {}
}
