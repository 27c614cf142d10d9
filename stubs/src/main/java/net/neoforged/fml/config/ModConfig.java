// Stand-in for NeoForge 21.11 (the loader), written from the mod's calls.
package net.neoforged.fml.config;

import java.nio.file.Path;
import java.util.Locale;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

/** One registered config: its spec, kind and file name under the run's config folder. */
public class ModConfig {
    public enum Type {
        STARTUP, COMMON, CLIENT, SERVER;

        public String extension() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final Type type;
    private final ModConfigSpec spec;
    private final ModContainer container;
    private final String fileName;

    public ModConfig(Type type, ModConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public Type getType() { return type; }

    public ModConfigSpec getSpec() { return spec; }

    public String getModId() { return container.getModId(); }

    public String getFileName() { return fileName; }

    /** Loads (or reloads) the file from configDir and posts the matching event on the mod bus. */
    public void load(Path configDir) {
        boolean reload = spec.isLoaded();
        spec.load(configDir.resolve(fileName));
        if (container.getEventBus() != null)
            container.getEventBus().post(reload ? new ModConfigEvent.Reloading(this) : new ModConfigEvent.Loading(this));
    }
}
