package dev.valdavik;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/**
 * Outline edges of a shape card's cells, computed a budgeted slice at a time. Edge coordinates are
 * grid lattice corners: x runs 0..width to the machine's right, y 0..height up, z 0..length forward.
 */
public final class VoxelShapePreview {
    public record Edge(int x1, int y1, int z1, int x2, int y2, int z2) {}

    /** Maps lattice corners to world points; corner (0,0,0) is the outer corner of cell 0. */
    public record Transform(Vec3 origin, Direction right, Direction forward) {
        public Vec3 world(int x, int y, int z) {
            return origin.add(right.getStepX() * x + forward.getStepX() * z, y, right.getStepZ() * x + forward.getStepZ() * z);
        }
    }

    public static Transform transform(BlockPos machine, Direction facing, ShapeCardData settings) {
        Direction right = facing.getClockWise();
        Vec3 centre = Vec3.atCenterOf(settings.target(machine, facing, 0));
        // Half a block back along each axis from the centre of cell 0.
        return new Transform(centre.add(-0.5D * (right.getStepX() + facing.getStepX()), -0.5D,
            -0.5D * (right.getStepZ() + facing.getStepZ())), right, facing);
    }

    /**
     * Walks every unit lattice edge, axis by axis and line by line. A unit edge is kept when the
     * four cells around it are not one flat face (one or three solid, or two diagonal), and runs
     * of kept unit edges along a line merge into one Edge.
     */
    public static final class Job {
        private final ShapeCardData settings;
        private final int edgeLimit;
        private final int[] size;
        private final long totalWork;
        private long done;
        private int axis;
        private int line;
        private int step;
        private int runStart = -1;
        private ArrayList<Edge> edges = new ArrayList<>();
        private int retained;
        private boolean complete;
        private boolean limitReached;
        private boolean totalLimitReached;

        public Job(ShapeCardData settings, int edgeLimit) {
            this.settings = settings;
            this.edgeLimit = edgeLimit;
            size = new int[] {settings.width(), settings.height(), settings.length()};
            long work = 0;
            for (int a = 0; a < 3; a++) work += (long) (size[a] + 1) * (size[(a + 1) % 3] + 1) * (size[(a + 2) % 3] + 1);
            totalWork = work;
        }

        /** Spends at most budget units of work and returns how many it spent. */
        public int advance(int budget, int retainedCapacity) {
            int spent = 0;
            while (!complete && spent < budget) {
                int u = size[(axis + 1) % 3] + 1;
                int v = size[(axis + 2) % 3] + 1;
                if (line == u * v) {
                    axis++;
                    line = 0;
                    if (axis == 3) complete = true;
                    continue;
                }
                int a = line % u;
                int b = line / u;
                boolean feature = step < size[axis] && feature(axis, step, a, b);
                spent++;
                done++;
                if (feature && runStart < 0) runStart = step;
                if (!feature && runStart >= 0) {
                    int[] from = corner(axis, runStart, a, b);
                    int[] to = corner(axis, step, a, b);
                    edges.add(new Edge(from[0], from[1], from[2], to[0], to[1], to[2]));
                    retained++;
                    runStart = -1;
                    if (edges.size() > edgeLimit || retained > retainedCapacity) {
                        totalLimitReached = retained > retainedCapacity;
                        limitReached = true;
                        complete = true;
                        releaseEdges();
                    }
                }
                if (step++ == size[axis]) {
                    step = 0;
                    line++;
                }
            }
            return spent;
        }

        private static int[] corner(int axis, int t, int a, int b) {
            int[] point = new int[3];
            point[axis] = t;
            point[(axis + 1) % 3] = a;
            point[(axis + 2) % 3] = b;
            return point;
        }

        private boolean feature(int axis, int t, int a, int b) {
            boolean lowLow = solid(axis, t, a - 1, b - 1);
            boolean highLow = solid(axis, t, a, b - 1);
            boolean lowHigh = solid(axis, t, a - 1, b);
            boolean highHigh = solid(axis, t, a, b);
            int count = (lowLow ? 1 : 0) + (highLow ? 1 : 0) + (lowHigh ? 1 : 0) + (highHigh ? 1 : 0);
            return count == 1 || count == 3 || count == 2 && (lowLow && highHigh || highLow && lowHigh);
        }

        private boolean solid(int axis, int t, int a, int b) {
            int[] cell = corner(axis, t, a, b);
            return settings.contains(cell[0], cell[1], cell[2]);
        }

        public boolean complete() { return complete; }
        public boolean limitReached() { return limitReached; }
        public boolean totalLimitReached() { return totalLimitReached; }
        public List<Edge> edges() { return edges; }

        /** Hands over one edge and stops counting it as retained by this job. */
        public Edge consumeEdge(int index) {
            Edge edge = edges.set(index, null);
            if (edge != null) retained--;
            return edge;
        }

        public void releaseEdges() {
            edges = new ArrayList<>();
            retained = 0;
        }

        public int retainedEdgeCount() { return retained; }

        public int progressPercent() {
            return complete ? 100 : (int) (done * 100L / totalWork);
        }
    }

    private VoxelShapePreview() {}
}
