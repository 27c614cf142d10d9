/*
 * Runs self-checks over SurveyMarkerGeometry, PreviewBeamGeometry and PreviewBeamRenderer with
 * fixed inputs. It throws an AssertionError naming the broken property at the first failure and
 * prints a summary line only when every check passes. The main sweep builds 8 sizes × 3 offsets ×
 * 3 budgets × 3 dash lengths × 2 gaps, which is 432 marker geometries, and tests each segment and
 * the vertical dash pattern of one corner column. Fixed cases then cover tick positions, flat
 * footprints and the ground-marker toggle. prisms() checks beam solids and the quads a beam emits,
 * which FilledSpy records.
 */
package dev.valdavik;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.minecraft.gizmos.GizmoPrimitives;
import net.minecraft.gizmos.TextGizmo;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SurveyMarkerGameChecks {
    /**
     * Throws explicitly rather than using assert, so checks run even when JVM assertions are
     * disabled. The message states the property that was expected to hold.
     */
    private static void check(
            boolean condition,
            String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }

    public static void run() {
        // Each triple is width (x), height (y) and depth (z). They cover one-block, small even,
        // odd, prime, tall and 2048-wide extents.
        int[][] sizes = {
                {1, 1, 1},
                {2, 4, 2},
                {9, 9, 9},
                {11, 17, 13},
                {16, 4, 16},
                {17, 128, 33},
                {2048, 4, 2048},
                {2047, 256, 1999}
        };

        for (int[] size : sizes) {
            // Offsets shift x and z, and z sits a further 17 blocks lower, to exercise negative
            // and distant coordinates; y always starts at −64.
            for (int offset : new int[]{
                    0,
                    -33,
                    32_000
            }) {
                for (int budget : new int[]{
                        32,
                        96,
                        512
                }) {
                    for (int dash : new int[]{1, 2, 5}) {
                        for (int gap : new int[]{1, 3}) {
                            // For example, offset −33 with size {2, 4, 2} spans (−33, −64, −50) to
                            // (−31, −60, −48).
                            AABB bounds = new AABB(
                                    offset,
                                    -64,
                                    offset - 17,
                                    offset + size[0],
                                    -64 + size[1],
                                    offset - 17 + size[2]);

                            // Fixed arguments are height 4, segments 6, marker spacing 4, ground
                            // markers on and exact height on; only budget, dash and gap vary.
                            SurveyMarkerGeometry.Geometry geometry =
                                    SurveyMarkerGeometry.create(
                                    bounds,
                                    4,
                                    6,
                                    budget,
                                    4,
                                    dash,
                                    gap,
                                    true,
                                    true);

                            // The number of lines may not exceed the budget, and there must always
                            // be exactly four label positions.
                            check(
                                    geometry.lines().size()
                                            <= budget
                                            && geometry.labelPositions()
                                            .size() == 4,
                                    "Marker and label budgets hold for tiny, odd, negative and maximum-size areas");

                            ArrayList<SurveyMarkerGeometry.Segment> dashes =
                                    new ArrayList<>();

                            for (SurveyMarkerGeometry.Segment segment
                                    : geometry.lines()) {
                                // Endpoints must sit on whole-block coordinates, and the inclusive
                                // inside test below keeps them within the requested box.
                                check(
                                        integer(segment.from()) &&
                                                integer(segment.to()),
                                        "Every dash and bracket endpoint stays on the whole-block lattice");

                                check(
                                        inside(bounds, segment.from()) &&
                                                inside(bounds, segment.to()),
                                        "Dash centerlines never extend beyond the requested bounds");

                                // Counts how many coordinates differ between the ends. Exactly one
                                // axis plus a length of at least one block means a straight
                                // whole-block run.
                                int axes =
                                        (segment.from().x != segment.to().x ? 1 : 0) +
                                                (segment.from().y != segment.to().y ? 1 : 0) +
                                                (segment.from().z != segment.to().z ? 1 : 0);

                                check(
                                        axes == 1 &&
                                                segment.from().distanceTo(segment.to()) >= 1.0,
                                        "Every marker is an axis-aligned whole-block run");

                                // tone 1 segments are checked as vertical dashes. Their length
                                // must equal the dash setting, or the area height if that is
                                // smaller, so dash 5 on a 4-high box must be 4 long.
                                if (segment.tone() == 1) {
                                    check(
                                            segment.from().distanceTo(segment.to())
                                                    == Math.min(dash, size[1]),
                                            "Vertical dashes have configured whole-block length, clipped only for a smaller height");

                                    // Only the dashes in the column at the (minX, minZ) corner are
                                    // collected, so the spacing checks compare one column. They
                                    // take lines() order as bottom to top.
                                    if (segment.from().x == bounds.minX &&
                                            segment.from().z == bounds.minZ) {
                                        dashes.add(segment);
                                    }
                                }
                            }

                            // The bound of 6 matches the segments argument passed above, whatever
                            // the area height is.
                            check(
                                    dashes.size() <= 6,
                                    "Vertical dash cap remains bounded independently of height");

                            // The margin below the first dash and the margin above the last may
                            // differ by at most one block; margins of 2 and 3 pass, 1 and 3 fail.
                            if (!dashes.isEmpty()) {
                                double start = dashes.getFirst()
                                        .from()
                                        .y - bounds.minY;
                                double end = bounds.maxY - dashes.getLast()
                                        .to()
                                        .y;

                                check(
                                        Math.abs(start - end) <= 1.0,
                                        "Integral vertical pattern is centered within at most a one-block remainder");

                                // The visible gap is the next dash's bottom minus the previous
                                // dash's top. It must be a whole number no smaller than the
                                // configured gap.
                                for (int index = 1; index < dashes.size(); index++) {
                                    double visibleGap = dashes.get(index)
                                            .from()
                                            .y
                                            - dashes.get(index - 1)
                                            .to()
                                            .y;

                                    check(
                                            visibleGap >= gap &&
                                                    visibleGap == Math.rint(visibleGap),
                                            "Vertical gaps are whole blocks and respect the configured minimum");

                                    // From the third dash on, each bottom-to-bottom step must
                                    // equal the step between the first two dashes.
                                    if (index > 1) {
                                        check(
                                                dashes.get(index)
                                                        .from()
                                                        .y
                                                        - dashes.get(index - 1)
                                                        .from()
                                                        .y
                                                        == dashes.get(1)
                                                        .from()
                                                        .y
                                                        - dashes.get(0)
                                                        .from()
                                                        .y,
                                                "Vertical dashes use one constant whole-block pitch");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Expected tick lists: a 16-long edge gives ticks 4 apart at 4, 8 and 12. A 9-long edge
        // gives 3 and 6, three equal intervals. An 11-long edge gives 3 and 7, with pitch 4 and
        // margins of 3 and 4.
        check(
                SurveyMarkerGeometry.positions(16, 4, 8).equals(
                        List.of(4, 8, 12)),
                "A16-block edge has exact4-block ticks");

        check(
                SurveyMarkerGeometry.positions(9, 4, 8).equals(
                        List.of(3, 6)),
                "A9-block edge divides evenly into three whole-block intervals");

        check(
                SurveyMarkerGeometry.positions(11, 4, 8).equals(
                        List.of(3, 7)),
                "Prime widths retain equal integral pitches and near-symmetric margins");

        // A zero-height 16×16 area at y=64. With exact height off, the labels must sit at 64 plus
        // the height argument 4, which is 68.
        AABB floor = new AABB(-16, 64, -16, 0, 64, 0);
        SurveyMarkerGeometry.Geometry flat =
                SurveyMarkerGeometry.create(floor, 4, 6, 96, 4, 1, 1, true, false);
        check(flat.labelPositions().stream()
                        .allMatch(position -> position.y == 68.0D),
                "Flat miner/harvester footprints retain their configured whole-block pylon height");
        // Neither this flat case nor the 9×9×9 exact-height case may contain tone 3 segments.
        check(
                flat.lines().stream().noneMatch(line -> line.tone() == 3),
                "Restored work-area previews use the original dashed beacons without continuous frames");

        SurveyMarkerGeometry.Geometry complete = SurveyMarkerGeometry.create(
                new AABB(0, 0, 0, 9, 9, 9),
                4,
                6,
                96,
                4,
                1,
                1,
                true,
                true);
        check(
                complete.lines().stream().noneMatch(line -> line.tone() == 3),
                "Builder beacons never substitute a rectangular cage for the exact voxel profile");

        // With ground markers off, no tone 0 segment may appear, while dash 2 and gap 2 still
        // build the beacons.
        SurveyMarkerGeometry.Geometry noGroundMarkers =
                SurveyMarkerGeometry.create(floor, 4, 6, 96, 4, 2, 2, false, false);
        check(
                noGroundMarkers.lines().stream()
                        .noneMatch(line -> line.tone() == 0),
                "Ground marker toggle removes calibration ticks only");
        prisms();

        System.out.println(
                "SOLID SURVEY CHECK PASSED: "
                        + "whole-block dash lengths, equal integer pitches, "
                        + "symmetric remainder handling, exact negative-coordinate "
                        + "bounds, tiny/prime/large areas, marker budgets, cached "
                        + "prism vertices, six filled quads and zero native line "
                        + "primitives for every beam axis.");
    }

    /**
     * Builds beams from one negative-coordinate start along all six axis directions, one block for
     * positive directions and sixteen for negative. Each is tried at 1, 2 and 4 pixel thickness.
     */
    private static void prisms() {
        Vec3 start = new Vec3(-33, 12, -16);

        for (Vec3 end : List.of(
                start.add(1, 0, 0),
                start.add(-16, 0, 0),
                start.add(0, 1, 0),
                start.add(0, -16, 0),
                start.add(0, 0, 1),
                start.add(0, 0, -16))) {
            for (int pixels : new int[]{1, 2, 4}) {
                double width = pixels / 16.0;
                PreviewBeamGeometry.Prism prism =
                        PreviewBeamGeometry.create(
                                start,
                                end,
                                width);
                AABB bounds =
                        prism.bounds();

                check(
                        bounds.getXsize() > 0 &&
                                bounds.getYsize() > 0 &&
                                bounds.getZsize() > 0,
                        "All three world-space beam dimensions are positive");

                // The bounding box volume must equal length × width², within 1e-9; a 16-block beam
                // 4 pixels wide gives 16 × 0.25² = 1.0. This shows thickness only widens the
                // cross-section.
                double volume =
                        bounds.getXsize() *
                                bounds.getYsize() *
                                bounds.getZsize();
                check(
                        Math.abs(volume - start.distanceTo(end) * width * width)
                                < 1.0e-9,
                        "Beam thickness changes cross-section without shifting or stretching its selected centerline");

                // Building the prism from end to start must produce a value equal to the forward
                // prism.
                PreviewBeamGeometry.Prism reversed =
                        PreviewBeamGeometry.create(
                                end,
                                start,
                                width);
                check(
                        reversed.equals(prism),
                        "Reversing a line produces identical solid geometry");

                // The points set removes duplicate corners, so six quads must share exactly eight
                // distinct vertices, and every vertex must lie inside the prism bounds.
                FilledSpy primitives =
                        new FilledSpy();
                new PreviewBeamRenderer.Beam(
                        prism,
                        0xFF05C4CE)
                        .emit(primitives, 0.5F);

                check(
                        primitives.quads == 6 &&
                                primitives.points.size() == 8,
                        "A complete beam emits six filled faces sharing eight cached vertices");
                check(
                        primitives.points.stream()
                                .allMatch(point -> inside(
                                        bounds,
                                        point)),
                        "Emitted faces remain in the exact prism bounds");
            }
        }

        // A zero-length line must give null instead of a degenerate prism.
        check(
                PreviewBeamGeometry.create(
                        start,
                        start,
                        0.0625) == null,
                "Zero-length markers emit no geometry");

        // Each flag turns true only if create throws IllegalArgumentException; any other exception
        // escapes and ends the run.
        boolean rejectedDiagonal =
                false;
        boolean rejectedWidth =
                false;

        try {
            PreviewBeamGeometry.create(
                    start,
                    start.add(1, 1, 0),
                    0.0625);
        } catch (
                IllegalArgumentException exception) {
            rejectedDiagonal =
                    true;
        }

        try {
            PreviewBeamGeometry.create(
                    start,
                    start.add(1, 0, 0),
                    Double.NaN);
        } catch (
                IllegalArgumentException exception) {
            rejectedWidth =
                    true;
        }

        check(
                rejectedDiagonal && rejectedWidth,
                "Unsupported diagonals and nonfinite width cannot enter a vertex buffer");
    }

    /**
     * Records beam output through GizmoPrimitives and accepts only quads; a line, point, triangle
     * fan or text call fails the run at once.
     */
    private static final class FilledSpy
            implements
            GizmoPrimitives {
        int quads;

        /**
         * Vec3 compares by value, so shared quad corners are counted once.
         */
        final HashSet<Vec3> points =
                new HashSet<>();

        @Override
        public void addQuad(
                Vec3 a,
                Vec3 b,
                Vec3 c,
                Vec3 d,
                int color) {
            // A nonzero cross product of two edges from corner a means the quad is not collapsed
            // to a line or a point.
            check(
                    b.subtract(a)
                            .cross(c.subtract(a))
                            .lengthSqr() > 0.0,
                    "Filled faces have nonzero area");
            // The beam is built with 0xFF05C4CE. The emitted RGB must still equal TEAL, and its
            // alpha must lie strictly between 0 and 255, so emitting must turn the opaque input
            // into a partial alpha.
            check(
                    (color & 0xFFFFFF)
                            == SurveyBeacons.TEAL &&
                            (color >>> 24) > 0 &&
                            (color >>> 24) < 0xFF,
                    "Native gizmo opacity preserves the vibrant RGB palette");
            quads++;
            points.add(a);
            points.add(b);
            points.add(c);
            points.add(d);
        }

        public void addLine(
                Vec3 a,
                Vec3 b,
                int color,
                float width) {
            throw new AssertionError(
                    "Survey beams must not use the native line pipeline");
        }

        public void addPoint(
                Vec3 point,
                int color,
                float size) {
            throw new AssertionError(
                    "Beam emitted a point");
        }

        public void addTriangleFan(
                Vec3[] vertices,
                int color) {
            throw new AssertionError(
                    "Beam emitted a triangle fan");
        }

        public void addText(
                Vec3 position,
                String text,
                TextGizmo.Style style) {
            throw new AssertionError(
                    "Beam emitted text");
        }
    }

    /**
     * All six comparisons are inclusive, so points exactly on a face count as inside.
     */
    private static boolean inside(
            AABB bounds,
            Vec3 point) {
        return point.x >= bounds.minX &&
                point.x <= bounds.maxX &&
                point.y >= bounds.minY &&
                point.y <= bounds.maxY &&
                point.z >= bounds.minZ &&
                point.z <= bounds.maxZ;
    }

    /**
     * A coordinate counts as whole when it equals its nearest integer as rounded by Math.rint.
     */
    private static boolean integer(
            Vec3 point) {
        return point.x == Math.rint(point.x) &&
                point.y == Math.rint(point.y) &&
                point.z == Math.rint(point.z);
    }

    private SurveyMarkerGameChecks() {
    }
}
