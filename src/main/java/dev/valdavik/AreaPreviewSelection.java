/*
 * Keeps, in a static insertion-ordered map, the previews the client has switched on, each keyed by
 * page key, dimension and block position, with an optional cached snapshot as the value. enabled,
 * toggle and positions first call refresh, which empties the map when the client's connection
 * object changes and removes the oldest entries above the configured maximum. toggle adds or
 * removes keys and can switch the survey flag back on, while remember, cached and forget read or
 * write entries without refreshing.
 */
package dev.valdavik;

import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Client-side selection of shown area previews, oldest first. Entries clear when the
 * client connection changes.
 */
public final class AreaPreviewSelection {
  /**
   * Record equality makes two targets the same only when page, dimension and position all match.
   */
  private record Target(String pageKey, ResourceKey<Level> dimension, BlockPos position) {}

  /**
   * Iteration order is insertion order, so the first key is always the oldest. Putting a value
   * under an existing key keeps that key's place, and the value is null until remember stores a
   * snapshot.
   */
  private static final LinkedHashMap<Target, Object> selected = new LinkedHashMap<>();
  /**
   * Compared by identity with the current listener; a new or null connection clears every
   * selection.
   */
  private static Object connection;

  private static void refresh() {
    ClientPacketListener listener = Minecraft.getInstance().getConnection();
    if (listener != connection) {
      selected.clear();
      connection = listener;
    }
    // If the limit drops from 5 to 3 while five entries are stored, the two oldest are removed.
    while (selected.size() > ModConfig.clientInt("survey.maximumActivePreviews")) {
      selected.remove(selected.keySet().iterator().next());
    }
  }

  private static Target target(String pageKey, BlockPos position) {
    ClientLevel level = Minecraft.getInstance().level;
    // Returns null when no level is loaded. The immutable copy stops a mutable position from
    // changing a key after it is stored.
    return level == null ? null : new Target(pageKey, level.dimension(), position.immutable());
  }

  public static boolean enabled(String pageKey, BlockPos position) {
    refresh();
    Target key = target(pageKey, position);
    // Stored keys survive while the survey flag is off; they only report false until it is turned
    // on.
    return ModConfig.clientFlag("survey.enabled") && key != null && selected.containsKey(key);
  }

  public static void toggle(String pageKey, BlockPos position) {
    refresh();
    Target key = target(pageKey, position);
    if (key == null) return;
    // Only a selected key with the survey on is removed. A selected key with the survey off just
    // turns the survey on, and an unselected key is added.
    if (selected.containsKey(key) && ModConfig.clientFlag("survey.enabled")) {
      selected.remove(key);
    } else {
      if (selected.containsKey(key)) {
        // Survey was off: turning it back on shows the remembered previews again.
        ModConfig.setClientFlag("survey.enabled", true);
        return;
      }
      // Uses >= so there is room for the new key: with limit 3 and three entries, the oldest is
      // removed before the put.
      while (selected.size() >= ModConfig.clientInt("survey.maximumActivePreviews")) {
        selected.remove(selected.keySet().iterator().next());
      }
      selected.put(key, null);
      if (!ModConfig.clientFlag("survey.enabled")) ModConfig.setClientFlag("survey.enabled", true);
    }
  }

  /** Selected positions of the given kind in the current dimension. */
  public static List<BlockPos> positions(String pageKey) {
    refresh();
    ClientLevel level = Minecraft.getInstance().level;
    if (level == null) return List.of();
    return selected.keySet().stream()
        .filter(key -> key.pageKey().equals(pageKey) && key.dimension().equals(level.dimension()))
        .map(Target::position)
        .toList();
  }

  public static void remember(String pageKey, BlockPos position, Object snapshot) {
    Target key = target(pageKey, position);
    // Snapshots attach only to keys that are already selected, so remember never creates a
    // selection.
    if (key != null && selected.containsKey(key)) selected.put(key, snapshot);
  }

  public static <T> T cached(String pageKey, BlockPos position, Class<T> type) {
    Target key = target(pageKey, position);
    // With no level the key is null, and the lookup then finds no value. A missing snapshot or one
    // of another type both give null.
    Object value = selected.get(key);
    return type.isInstance(value) ? type.cast(value) : null;
  }

  /**
   * Removes the whole selection, not just its snapshot.
   */
  public static void forget(String pageKey, BlockPos position) { selected.remove(target(pageKey, position)); }

  private AreaPreviewSelection() {}
}
