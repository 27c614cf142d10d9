/*
 * Builds the line segments and label anchors for a survey marker around a block-aligned box, for
 * drawing as a wireframe. create converts the bounds to whole-block sizes and adds segments in a
 * fixed order: inward corner brackets at the base and at the marker height, then vertical dashes
 * on the four corner pillars, then optional ground ticks along the edges. Every addition goes
 * through add, which enforces the maxSegments budget, so a tight budget drops ground ticks first
 * and then dashes. positions spaces the ground ticks, and the result lists are unmodifiable
 * copies.
 */
package dev.valdavik;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Whole-block survey marker geometry with an immutable result. */
public final class SurveyMarkerGeometry {
    /**
     * Tone is 2 for corner brackets, 1 for pillar dashes and 0 for ground ticks.
     */
    public record Segment(Vec3 from, Vec3 to, int tone) {}
    public record Geometry(List<Segment> lines, List<Vec3> labelPositions) {}

    /** Builds the marker cage: corner brackets, vertical dashes and optional ground ticks, capped at maxSegments lines. */
    public static Geometry create(AABB bounds, int pillarHeight, int stacks,
            int maxSegments, int minimumSpacing, int braceLength, int braceGap, boolean groundGrid, boolean exactHeight) {
        int width = whole(bounds.maxX - bounds.minX);
        int depth = whole(bounds.maxZ - bounds.minZ);
        // With exactHeight the full Y extent is used; otherwise the extent is capped at
        // pillarHeight, and a flat box falls back to pillarHeight, e.g. extent 0 and pillarHeight
        // 6 gives 6.
        int height = exactHeight ? whole(bounds.maxY - bounds.minY)
                : (bounds.maxY > bounds.minY ? Math.min(pillarHeight, whole(bounds.maxY - bounds.minY)) : pillarHeight);
        // A budget of at least 16 lets all sixteen one-block bracket lines fit.
        if (width < 1 || depth < 1 || height < 1 || maxSegments < 16 || stacks < 1 || minimumSpacing < 1 || braceLength < 1 || braceGap < 1)
            throw new IllegalArgumentException("Invalid whole-block survey dimensions or budget");
        List<Segment> result = new ArrayList<>();
        List<Vec3> labels = new ArrayList<>();
        Vec3[] corners = {new Vec3(bounds.minX, bounds.minY, bounds.minZ), new Vec3(bounds.maxX, bounds.minY, bounds.minZ),
                new Vec3(bounds.maxX, bounds.minY, bounds.maxZ), new Vec3(bounds.minX, bounds.minY, bounds.maxZ)};
        for (int corner = 0; corner < 4; corner++) {
            Vec3 base = corners[corner];
            // The signs point each bracket inward: corners 0 and 3 sit on minX and step +X,
            // corners 0 and 1 sit on minZ and step +Z.
            int x = corner == 0 || corner == 3 ? 1 : -1;
            int z = corner < 2 ? 1 : -1;
            add(result, base, base.add(x, 0.0D, 0.0D), 2, maxSegments);
            add(result, base, base.add(0.0D, 0.0D, z), 2, maxSegments);
            Vec3 top = base.add(0.0D, height, 0.0D);
            labels.add(top);
            add(result, top, top.add(x, 0.0D, 0.0D), 2, maxSegments);
            add(result, top, top.add(0.0D, 0.0D, z), 2, maxSegments);
        }
        int requestedBraceLength = Math.min(height, braceLength);
        // Four segments per stack; with maxSegments 16 this is 0 and no dashes are drawn.
        int maximumStacks = (maxSegments - result.size()) / 4;
        int inclusiveStacks = Math.max(1, (height + braceGap) / (requestedBraceLength + braceGap));
        int stackCount = Math.min(Math.min(stacks, maximumStacks), inclusiveStacks);
        if (stackCount > 0) {
            int effectiveLength = requestedBraceLength;
            // Example: height 10, braceLength 3, braceGap 1 gives (10+1)/(3+1) = 2 stacks, span
            // (10-3)/1 = 7 and firstLower 0, so dashes cover 0–3 and 7–10.
            int span = stackCount == 1 ? 0 : (height - effectiveLength) / (stackCount - 1);
            int firstLower = (height - (effectiveLength + span * (stackCount - 1))) / 2;
            for (int stack = 0; stack < stackCount; stack++) {
                int lower = firstLower + stack * span;
                for (Vec3 corner : corners)
                    add(result, corner.add(0.0D, lower, 0.0D), corner.add(0.0D, lower + effectiveLength, 0.0D), 1, maxSegments);
            }
        }
        if (groundGrid) {
            // Only the remaining budget is counted here, so ticks on the Z edges can still be cut
            // off by add once the X ticks have used it.
            int groundLineCount = Math.min(8, Math.max(0, (maxSegments - result.size()) / 4));
            for (int offset : positions(width, minimumSpacing, groundLineCount)) {
                int stub = Math.min(depth, braceLength);
                add(result, new Vec3(bounds.minX + offset, bounds.minY, bounds.minZ), new Vec3(bounds.minX + offset, bounds.minY, bounds.minZ + stub), 0, maxSegments);
                add(result, new Vec3(bounds.minX + offset, bounds.minY, bounds.maxZ), new Vec3(bounds.minX + offset, bounds.minY, bounds.maxZ - stub), 0, maxSegments);
            }
            for (int offset : positions(depth, minimumSpacing, groundLineCount)) {
                int stub = Math.min(width, braceLength);
                add(result, new Vec3(bounds.minX, bounds.minY, bounds.minZ + offset), new Vec3(bounds.minX + stub, bounds.minY, bounds.minZ + offset), 0, maxSegments);
                add(result, new Vec3(bounds.maxX, bounds.minY, bounds.minZ + offset), new Vec3(bounds.maxX - stub, bounds.minY, bounds.minZ + offset), 0, maxSegments);
            }
        }
        return new Geometry(List.copyOf(result), List.copyOf(labels));
    }

    /** Chooses an exact divisor when possible and a centered spacing otherwise. */
    static List<Integer> positions(int totalBlocks, int minimumSpacing, int maximumInteriorLines) {
        if (totalBlocks <= 1 || maximumInteriorLines < 1) return List.of();
        int preferred = 0;
        int distance = Integer.MAX_VALUE;
        for (int spacing = 1; spacing < totalBlocks; spacing++) {
            if (totalBlocks % spacing != 0 || totalBlocks / spacing - 1 > maximumInteriorLines) continue;
            int difference = Math.abs(spacing - minimumSpacing);
            if (difference < distance || difference == distance && spacing > preferred) {
                preferred = spacing;
                distance = difference;
            }
        }
        List<Integer> result = new ArrayList<>();
        if (preferred > 0) {
            for (int position = preferred; position < totalBlocks; position += preferred) result.add(position);
            return List.copyOf(result);
        }
        // Fallback example: 7 blocks, at most 3 lines, minimumSpacing 2 gives spacing 2, 3 lines
        // and first position (7-4)/2 = 1, so [1, 3, 5].
        int spacing = Math.max(minimumSpacing, Math.ceilDiv(totalBlocks - 1, maximumInteriorLines));
        int lines = Math.min(maximumInteriorLines, Math.max(1, (totalBlocks - 1) / spacing));
        int firstPosition = (totalBlocks - (lines - 1) * spacing) / 2;
        for (int index = 0; index < lines; index++) result.add(firstPosition + index * spacing);
        return List.copyOf(result);
    }

    private static int whole(double value) {
        // Values within 1e-8 of an integer are accepted and rounded, so floating-point drift such
        // as 4.000000001 still counts as 4.
        if (value < 0.0D || value > Integer.MAX_VALUE || Math.abs(value - Math.rint(value)) > 1.0E-8D)
            throw new IllegalArgumentException("Survey dimensions must be whole blocks");
        return (int) Math.rint(value);
    }

    private static void add(List<Segment> segments, Vec3 from, Vec3 to, int tone, int maximum) {
        // Zero-length lines are skipped, and once the list reaches maximum every later segment is
        // silently dropped.
        if (segments.size() < maximum && !from.equals(to)) segments.add(new Segment(from, to, tone));
    }

    private SurveyMarkerGeometry() {}
}
