/*
 * Sets the storage-checks system property before the server loads, then starts a server in a
 * temporary game folder. Checks that the loader holds exactly one registered game test,
 * valdavik:storage, and runs it twice: once plainly, then again with the config smoke property on.
 */
package dev.valdavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.resources.Identifier;
import net.neoforged.fml.loading.StandInLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The in-game check suite, registered as the valdavik:storage game test and run by the loader's runner. */
class GameSuiteTest {
    static {
        // This is set in the static initializer, so it is already present when the test starts the
        // server.
        System.setProperty("valdavik.storageChecks", "true");
    }

    @TempDir static Path dir;

    @Test
    void fullSuiteAndConfigSmokeRunPassAsTheRegisteredGameTest() {
        StartedGame.server(dir);
        assertEquals(java.util.Set.of(Identifier.fromNamespaceAndPath(ValdaVik.ID, "storage")), StandInLoader.gameTests().keySet());
        assertTrue(StandInLoader.runGameTests(), "valdavik:storage passed");
        // The property stays set for the rest of the JVM, so any later run in the same process
        // also sees it.
        System.setProperty("valdavik.configSmoke", "true");
        assertTrue(StandInLoader.runGameTests(), "valdavik:storage passed its config smoke checks");
    }
}
