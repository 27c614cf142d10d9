/*
 * Game-test checks for VoxelShapePreview: each failed check throws AssertionError and stops run,
 * and the line is printed only when all pass. Jobs are driven to completion in small slices, then
 * their edges, limits and world transform are compared with values worked out by hand.
 */
package dev.valdavik;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.phys.Vec3;

/** Outline edges and world placement of the builder's shape preview. */
public final class VoxelPreviewGameChecks {
    private static void check(boolean condition, String message) { if (!condition) throw new AssertionError(message); }

    private static VoxelShapePreview.Job finish(ShapeCardData settings, int edgeLimit, int capacity) {
        VoxelShapePreview.Job job = new VoxelShapePreview.Job(settings, edgeLimit);
        // A small budget per call makes the job resume mid-line many times.
        while (!job.complete()) job.advance(7, capacity);
        return job;
    }

    public static void run(GameTestHelper helper) {
        // A solid box 3 wide, 2 high and 4 long with zero offsets.
        ShapeCardData box = new ShapeCardData(ShapeCardData.Shape.BOX, false, 3, 2, 4, 0, 0, 0);
        VoxelShapePreview.Job solid = finish(box, 1000, 1000);
        check(solid.edges().size() == 12 && solid.retainedEdgeCount() == 12, "A box outlines as its 12 merged edges");
        check(solid.edges().contains(new VoxelShapePreview.Edge(0, 0, 0, 3, 0, 0)), "Collinear unit edges merge along the whole side");
        check(finish(new ShapeCardData(ShapeCardData.Shape.BOX, true, 3, 2, 4, 0, 0, 0), 1000, 1000).edges().size() == 12,
            "A hollow box shows the same outline as a solid one");
        // The apex cube adds its own edges, including where it meets the base's top face.
        check(finish(new ShapeCardData(ShapeCardData.Shape.PYRAMID, false, 3, 2, 3, 0, 0, 0), 1000, 1000).edges().size() > 12,
            "A stepped pyramid has more edges than its bounding box");
        // With edgeLimit 11, adding the box's 12th edge makes size 12 > 11, so the job ends and
        // releaseEdges drops all 12; retained 12 is within capacity 1000, so it is not a total
        // limit.
        VoxelShapePreview.Job limited = finish(box, 11, 1000);
        check(limited.limitReached() && !limited.totalLimitReached() && limited.retainedEdgeCount() == 0,
            "The per-guide edge limit drops the partial outline");
        // Capacity 5 is passed at the sixth retained edge, 6 > 5, which sets the total flag as
        // well.
        VoxelShapePreview.Job total = finish(box, 1000, 5);
        check(total.limitReached() && total.totalLimitReached(), "The shared edge budget stops the job as a total limit");
        // This mutates solid, so it follows the checks that count its edges: retained goes from 12
        // to 11.
        check(solid.consumeEdge(0) != null && solid.retainedEdgeCount() == 11, "A consumed edge leaves the job's retained count");

        BlockPos machine = helper.absolutePos(new BlockPos(0, 1, 0));
        VoxelShapePreview.Transform transform = VoxelShapePreview.transform(machine, Direction.EAST, box);
        BlockPos first = box.target(machine, Direction.EAST, 0);
        // Facing east, right is south: corner (0,0,0) is the north-west bottom corner of cell 0.
        check(transform.world(0, 0, 0).equals(new Vec3(first.getX(), first.getY(), first.getZ())),
            "Lattice corner 0 sits on the first target's outer corner");
        // Facing east, right steps +z and forward +x, so world(3,2,4) is first plus (0*3 + 1*4, 2,
        // 1*3 + 0*4) = (+4, +2, +3).
        check(transform.world(3, 2, 4).equals(new Vec3(first.getX() + 4, first.getY() + 2, first.getZ() + 3)),
            "Width runs right, height up and length forward");
        System.out.println("VOXEL PREVIEW CHECK PASSED: merged outline edges, hollow shapes, edge limits and world transform.");
    }

    private VoxelPreviewGameChecks() {}
}
