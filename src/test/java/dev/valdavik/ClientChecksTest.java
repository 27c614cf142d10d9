package dev.valdavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.neoforged.fml.loading.StandInLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A client check suite, started by its property, runs to its own end in the disposable world preview-checks. */
class ClientChecksTest {
    static {
        System.setProperty("valdavik.heldPreviewChecks", "true");
    }

    @TempDir static Path dir;

    @Test
    void heldPreviewChecksPassInThePreviewChecksWorld() throws IOException {
        Minecraft mc = StandInLoader.startClient(dir, "preview-checks");
        // The suite throws on a failed check or after 1800 ticks; after its fifth capture it stops the client.
        for (int t = 0; t < 2000 && mc.isRunning(); t++) StandInLoader.tick();
        assertFalse(mc.isRunning(), "the suite ended");
        try (Stream<Path> captures = Files.list(dir.resolve("screenshots"))) {
            assertEquals(5, captures.filter(p -> p.getFileName().toString().startsWith("held-preview-")).count());
        }
    }
}
