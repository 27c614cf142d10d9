// Stand-in for NeoForge 21.11 (the loader), written from the mod's calls.
package net.neoforged.fml;

import java.util.List;
import java.util.Optional;

/** The mods the loader found; "minecraft" and "neoforge" are always present. */
public class ModList {
    private static ModList instance = new ModList(List.of(
        new ModContainer(new ModContainer.Info("minecraft", "1.21.11"), null, null),
        new ModContainer(new ModContainer.Info("neoforge", "21.11"), null, null)));

    private final List<ModContainer> containers;

    public ModList(List<ModContainer> containers) {
        this.containers = List.copyOf(containers);
    }

    public static ModList get() { return instance; }

    /** Set by the loader once it has read the mods' metadata. */
    public static void set(ModList list) { instance = list; }

    public boolean isLoaded(String modId) { return getModContainerById(modId).isPresent(); }

    public Optional<ModContainer> getModContainerById(String modId) {
        return containers.stream().filter(c -> c.getModId().equals(modId)).findFirst();
    }

    public List<ModContainer.Info> getMods() {
        return containers.stream().map(ModContainer::getModInfo).toList();
    }

    public List<ModContainer> getContainers() { return containers; }
}
