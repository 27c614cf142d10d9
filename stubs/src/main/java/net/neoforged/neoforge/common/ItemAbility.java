// Stand-in for NeoForge 21.11 (the loader), written from the mod's calls.
package net.neoforged.neoforge.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A named action a tool can perform (hoe till, axe strip...); one instance per name. */
public final class ItemAbility {
    private static final Map<String, ItemAbility> BY_NAME = new ConcurrentHashMap<>();
    private final String name;

    private ItemAbility(String name) { this.name = name; }

    public static ItemAbility get(String name) { return BY_NAME.computeIfAbsent(name, ItemAbility::new); }
    public String name() { return name; }
    @Override public String toString() { return "ItemAbility[" + name + "]"; }
}
