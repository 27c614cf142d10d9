/*
 * Renders survey beacons around an area's bounds. Beam prisms and label anchors are built once per
 * distinct combination of bounds and client settings from SurveyMarkerGeometry and
 * PreviewBeamGeometry, then kept in a small LRU cache. Each frame they are emitted through
 * PreviewBeamRenderer inside a per-frame gizmo collection. The beams are tinted with the caller's
 * RGB colour at an alpha derived from the configured opacity and an optional slow pulse. labelOnly
 * skips the beams and draws just the label, at whichever top corner of the bounds lies nearest the
 * block.
 */
package dev.valdavik;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.gizmos.TextGizmo;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;

public final class SurveyBeacons {

    /**
     * Palette values are plain RGB with no alpha byte; argb adds the alpha when drawing. RECLAIM
     * has the same value as ORANGE.
     */
    public static final int TEAL = 0x05C4CE;

    public static final int ORANGE = 0xF49D33;

    public static final int GREEN = 0x6FCD68;

    public static final int RECLAIM = 0xF49D33;

    /**
     * tone 0 segments are drawn at base alpha 220 and all other tones at 255, before opacity is
     * applied.
     */
    private record Segment(
            PreviewBeamGeometry.Prism prism,
            int tone) {
    }

    /**
     * Holds every input that shapes the geometry, including config values read on each call, so
     * changing a setting produces a new key and a rebuild rather than a stale cached shape.
     */
    private record Key(
            AABB bounds,
            int height,
            int segments,
            int maximumLines,
            int spacing,
            int dashLength,
            int dashGap,
            int thicknessPixels,
            boolean groundMarkers,
            boolean exactHeight) {
    }

    private record Geometry(
            List<Segment> lines,
            List<Vec3> labelPositions) {
    }

    // Access-ordered map used as a small LRU cache of built beam geometry.
    private static final LinkedHashMap<Key,Geometry> CACHE =
            new LinkedHashMap<>(16, 0.75F, true);

    /**
     * Eviction runs right after each lookup, so the cache holds at most this many entries between
     * calls.
     */
    private static final int MAX_CACHE = 64;

    /**
     * Expands one-letter machine prefixes and passes any other prefix through unchanged; ("M",
     * pos, "North") gives "MINER // North".
     */
    public static String label(
            String prefix,
            BlockPos pos,
            String name) {
        String machine = switch (prefix) {
            case "M" -> "MINER";
            case "H" -> "HARVESTER";
            case "B" -> "BUILDER";
            default -> prefix;
        };

        return machine + " // " + name;
    }

    public static void draw(
            ExtractLevelRenderStateEvent event,
            AABB bounds,
            BlockPos pos,
            String label,
            int color) {
        draw(event, bounds, pos, label, color, false);
    }

    public static void draw(
            ExtractLevelRenderStateEvent event,
            AABB bounds,
            BlockPos pos,
            String label,
            int color,
            boolean exactHeight) {
        // Without a loaded level there is no game time for the pulse, so nothing is drawn.
        Minecraft mc = Minecraft.getInstance();

        if (mc.level == null) {
            return;
        }

        Key key = new Key(
                bounds,
                ModConfig.clientInt(
                        "survey.beaconHeight"),
                ModConfig.clientInt(
                        "survey.beaconSegments"),
                ModConfig.clientInt(
                        "survey.maximumBeaconLines"),
                ModConfig.clientInt(
                        "survey.beaconMarkerSpacing"),
                ModConfig.clientInt(
                        "survey.beaconDashLengthBlocks"),
                ModConfig.clientInt(
                        "survey.beaconDashGapBlocks"),
                ModConfig.clientInt(
                        "survey.beamThicknessPixels"),
                ModConfig.clientFlag(
                        "survey.beaconGroundMarkers"),
                exactHeight);

        // In this access-ordered map, computeIfAbsent both builds missing geometry and marks the
        // key as most recently used.
        Geometry geometry = CACHE.computeIfAbsent(
                key,
                SurveyBeacons::create);

        // The first key in iteration order is the least recently used one. A single removal is
        // enough because a call adds at most one entry.
        if (CACHE.size() > MAX_CACHE) {
            Key oldest = CACHE.keySet()
                    .iterator()
                    .next();
            CACHE.remove(oldest);
        }

        // Since sine lies in [−1, 1], the pulse factor swings between 0.97 and 1.0, about once
        // every 114 game ticks (2π/0.055); with pulsing off it stays at 1.
        double pulse = ModConfig.clientFlag(
                "survey.pulse")
                ? 0.97D + 0.03D
                * (Math.sin(
                        mc.level.getGameTime() * 0.055D)
                        + 1.0D)
                * 0.5D
                : 1.0D;

        // The percentage setting becomes a 0–1 factor; for example, 80 with a pulse of 1.0 gives
        // 0.8.
        double opacity = ModConfig.clientInt(
                "survey.beaconOpacity") / 100.0D
                * pulse;

        // Gizmos emitted inside this block go into the frame's collection, which closes when the
        // block exits, including on an exception.
        try (Gizmos.TemporaryCollection ignored =
                     event.getLevelRenderer()
                             .collectPerFrameGizmos()) {
            if (ModConfig.clientFlag(
                    "survey.fill")) {
                // The floor tint sits 0.025 blocks above the bottom plane. Its alpha is only
                // 7·opacity, about 7 of 255 at full opacity.
                double floorY = bounds.minY + 0.025D;
                PreviewBeamRenderer.drawQuad(
                        new Vec3(
                                bounds.minX,
                                floorY,
                                bounds.minZ),
                        new Vec3(
                                bounds.minX,
                                floorY,
                                bounds.maxZ),
                        new Vec3(
                                bounds.maxX,
                                floorY,
                                bounds.maxZ),
                        new Vec3(
                                bounds.maxX,
                                floorY,
                                bounds.minZ),
                        argb(
                                color,
                                (int) (7.0D * opacity)));
            }

            for (Segment segment : geometry.lines()) {
                // For example, at opacity 0.5 a tone 0 segment gets alpha 110 and any other tone
                // gets 127.
                int alpha = (int) ((segment.tone() == 0
                        ? 220
                        : 255) * opacity);
                PreviewBeamRenderer.draw(
                        segment.prism(),
                        argb(color, alpha));
            }

            if (ModConfig.clientFlag(
                    "survey.beaconLabels")) {
                drawLabel(
                        geometry.labelPositions(),
                        pos,
                        label,
                        argb(
                                color,
                                (int) (255.0D * opacity)));
            }
        }
    }

    public static void labelOnly(
            ExtractLevelRenderStateEvent event,
            AABB bounds,
            BlockPos pos,
            String label,
            int color) {
        Minecraft mc = Minecraft.getInstance();

        // Returns before doing any work when labels are switched off.
        if (mc.level == null
                || !ModConfig.clientFlag(
                "survey.beaconLabels")) {
            return;
        }

        double pulse = ModConfig.clientFlag(
                "survey.pulse")
                ? 0.97D + 0.03D
                * (Math.sin(
                        mc.level.getGameTime() * 0.055D)
                        + 1.0D)
                * 0.5D
                : 1.0D;

        // Evaluated left to right as 255·percent, then ÷100, then ×pulse; for example, 80% with no
        // pulse gives alpha 204.
        int argb = argb(
                color,
                (int) (255
                        * ModConfig.clientInt(
                        "survey.beaconOpacity") / 100.0D
                        * pulse));
        // The four top corners of the bounds; drawLabel picks the one closest to the block.
        List<Vec3> anchors = List.of(
                new Vec3(
                        bounds.minX,
                        bounds.maxY,
                        bounds.minZ),
                new Vec3(
                        bounds.maxX,
                        bounds.maxY,
                        bounds.minZ),
                new Vec3(
                        bounds.maxX,
                        bounds.maxY,
                        bounds.maxZ),
                new Vec3(
                        bounds.minX,
                        bounds.maxY,
                        bounds.maxZ));

        try (Gizmos.TemporaryCollection ignored =
                     event.getLevelRenderer()
                             .collectPerFrameGizmos()) {
            drawLabel(
                    anchors,
                    pos,
                    label,
                    argb);
        }
    }

    private static void drawLabel(
            List<Vec3> anchors,
            BlockPos pos,
            String label,
            int color) {
        // orElseThrow means the anchor list must not be empty. Distance is measured to the centre
        // of pos.
        Vec3 nearest = anchors.stream()
                .min(Comparator
                        .comparingDouble(
                                position ->
                                        position.distanceToSqr(
                                                Vec3.atCenterOf(
                                                        pos))))
                .orElseThrow();

        // The label is raised 0.22 blocks above its anchor, scaled to 0.26, and set always-on-top
        // so it stays readable through terrain.
        Gizmos.billboardText(
                        label,
                        nearest.add(
                                0.0D,
                                0.22D,
                                0.0D),
                        TextGizmo.Style
                                .forColorAndCentered(color)
                                .withScale(0.26F))
                .setAlwaysOnTop();
    }

    private static int argb(
            int color,
            int alpha) {
        // Alpha is clamped to 0–255 and shifted into the top byte, and colour is masked to its low
        // 24 bits; argb(0x05C4CE, 300) gives 0xFF05C4CE.
        return Math.clamp(alpha, 0, 255)
                << 24
                | color & 0xFFFFFF;
    }

    /**
     * Converts beam thickness from texture pixels to blocks, so 2 pixels become 0.125; each
     * segment keeps its tone for alpha selection.
     */
    private static Geometry create(Key key) {
        SurveyMarkerGeometry.Geometry source =
                SurveyMarkerGeometry.create(
                        key.bounds(),
                        key.height(),
                        key.segments(),
                        key.maximumLines(),
                        key.spacing(),
                        key.dashLength(),
                        key.dashGap(),
                        key.groundMarkers(),
                        key.exactHeight());

        List<Segment> lines = source.lines()
                .stream()
                .map(line -> new Segment(
                        PreviewBeamGeometry.create(
                                line.from(),
                                line.to(),
                                key.thicknessPixels()
                                        / 16.0D),
                        line.tone()))
                .toList();

        return new Geometry(
                lines,
                source.labelPositions());
    }

    private SurveyBeacons() {
    }
}
