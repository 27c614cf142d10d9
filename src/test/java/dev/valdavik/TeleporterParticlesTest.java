/*
 * Checks, on a started client, that one teleport between two paired pads six blocks apart reaches
 * the client as two particle bursts, departure and arrival. Each burst should hold the configured
 * number of full-bright sparks inside a band above the pad, and the client's particle engine
 * should then hold twice that many teleporter glow particles. The pads are set up and paired with
 * TeleporterTest's helpers.
 */
package dev.valdavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.StandInLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A client near a teleport receives the effect payloads and spawns full-bright teleporter sparks. */
class TeleporterParticlesTest {
    @TempDir static Path dir;

    @Test
    void travelSendsBurstsThatBecomeGlowingSparks() {
        Minecraft mc = StandInLoader.startClient(dir);
        StartedGame.ticks(2);
        ServerPlayer player = mc.serverPlayer();
        ServerLevel level = player.level();
        BlockPos a = player.blockPosition().offset(2, 0, 2);
        TeleporterBlockEntity from = TeleporterTest.pad(player, level, a, 0), to = TeleporterTest.pad(player, level, a.east(6), 0);
        TeleporterTest.next(player, from);
        TeleporterTest.next(player, to);
        // The serial is read before the travel, so the check is on how much it rose (by two), not
        // on its absolute value.
        long serial = TeleporterParticles.lastEmissionSerial();
        TeleporterTest.standOn(player, from);
        StartedGame.ticks(TeleporterTest.STAND + 1);

        assertEquals(a.east(6).getX() + 0.5, player.getX());
        // A departure burst and an arrival burst, each of the configured count, all sparks.
        int count = ModConfig.value("teleporter.particleCount");
        assertEquals(serial + 2, TeleporterParticles.lastEmissionSerial());
        assertEquals(count, TeleporterParticles.lastEmissionCount());
        assertEquals(count, TeleporterParticles.lastFullbrightCount());
        // Sparks stay between 0.65 and 1.35 blocks above the pad's base: for a pad at y 64, from
        // 64.65 to 65.35.
        assertTrue(TeleporterParticles.lastMinimumY() >= a.getY() + 0.65 && TeleporterParticles.lastMaximumY() <= a.getY() + 1.35);
        assertEquals(2 * count, mc.particleEngine.particles().stream().filter(p -> p instanceof TeleporterGlowParticle).count());
    }
}
