/*
 * Boots a server once into a temporary directory. It then counts the entries each game registry
 * holds under the mod's namespace, and checks that the startup and server config files were
 * written under that directory's config folder.
 */
package dev.valdavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod's start on the stand-in: registrations and config files. */
class ModLoadingTest {
    @TempDir static Path dir;

    private static long count(Registry<?> registry) {
        // Only keys whose namespace equals ValdaVik.ID are counted, so vanilla entries and other
        // mods' entries never change the expected totals.
        return registry.keySet().stream().filter(id -> id.getNamespace().equals(ValdaVik.ID)).count();
    }

    @Test
    void startRegistersEverythingAndWritesTheConfigs() {
        StartedGame.server(dir);
        assertEquals(12, count(BuiltInRegistries.BLOCK));
        assertEquals(53, count(BuiltInRegistries.ITEM));
        assertEquals(9, count(BuiltInRegistries.BLOCK_ENTITY_TYPE));
        assertEquals(10, count(BuiltInRegistries.MENU));
        assertEquals(1, count(BuiltInRegistries.PARTICLE_TYPE));
        assertEquals(1, count(BuiltInRegistries.TICKET_TYPE));
        assertEquals(1, count(BuiltInRegistries.CREATIVE_MODE_TAB));
        assertEquals(2, count(BuiltInRegistries.RECIPE_SERIALIZER));
        // Both files must exist, and their paths are resolved against the same temporary directory
        // the server was started in.
        assertTrue(Files.exists(dir.resolve("config/valdavik-startup.toml")) && Files.exists(dir.resolve("config/valdavik-server.toml")));
    }
}
