// Stand-in for NeoForge 21.11 (the loader), written from the mod's calls.
package net.neoforged.fml;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/** A loaded mod: its id, metadata, mod bus and registered configs. */
public class ModContainer {
    /** The metadata of one mod, from its neoforge.mods.toml. */
    public static final class Info {
        private final String modId;
        private final String version;

        public Info(String modId, String version) {
            this.modId = modId;
            this.version = version;
        }

        public String getModId() { return modId; }

        public String getVersion() { return version; }
    }

    private final Info info;
    private final IEventBus eventBus;
    private final Path configDir;
    private final List<ModConfig> configs = new ArrayList<>();

    /** configDir null: configs are only recorded, not loaded (mods without a run). */
    public ModContainer(Info info, IEventBus eventBus, Path configDir) {
        this.info = info;
        this.eventBus = eventBus;
        this.configDir = configDir;
    }

    public String getModId() { return info.getModId(); }

    public Info getModInfo() { return info; }

    public IEventBus getEventBus() { return eventBus; }

    public List<ModConfig> getConfigs() { return configs; }

    /** Startup configs load at once, so registry code that runs later sees their file values. */
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec, String fileName) {
        ModConfig config = new ModConfig(type, spec, this, fileName);
        configs.add(config);
        if (type == ModConfig.Type.STARTUP && configDir != null) config.load(configDir);
    }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        registerConfig(type, spec, getModId() + "-" + type.extension() + ".toml");
    }
}
