// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.gizmos;

import java.util.List;
import net.minecraft.world.phys.Vec3;

/** Collects gizmos into the collection opened by the level renderer for the current frame. */
public final class Gizmos {
    /** A gizmo as collected, with its display flags. */
    public static final class Entry {
        private final Gizmo gizmo;
        private boolean alwaysOnTop;

        Entry(Gizmo gizmo) { this.gizmo = gizmo; }

        public Gizmo gizmo() { return gizmo; }
        public Entry setAlwaysOnTop() { alwaysOnTop = true; return this; }
    }

    /** Open while a frame collects; closing it stops collecting into its list. */
    public static final class TemporaryCollection implements AutoCloseable {
        private final List<Entry> previous;

        public TemporaryCollection(List<Entry> target) { previous = current; current = target; }

        @Override public void close() { current = previous; }
    }

    private static List<Entry> current;

    private Gizmos() {}

    /** Adds a gizmo to the open collection; outside one it is dropped, as the game does. */
    public static Entry addGizmo(Gizmo gizmo) {
        Entry entry = new Entry(gizmo);
        if (current != null) current.add(entry);
        return entry;
    }

    public static Entry billboardText(String text, Vec3 position, TextGizmo.Style style) {
        return addGizmo(new TextGizmo(position, text, style));
    }
}
