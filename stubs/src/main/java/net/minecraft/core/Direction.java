// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.util.StringRepresentable;

public enum Direction implements StringRepresentable {
    DOWN(0, -1, Axis.Y, 0, -1, 0),
    UP(1, -1, Axis.Y, 0, 1, 0),
    NORTH(2, 2, Axis.Z, 0, 0, -1),
    SOUTH(3, 0, Axis.Z, 0, 0, 1),
    WEST(4, 1, Axis.X, -1, 0, 0),
    EAST(5, 3, Axis.X, 1, 0, 0);

    public static final Codec<Direction> CODEC = StringRepresentable.fromEnum(Direction::values);
    private final int data3d, data2d, stepX, stepY, stepZ;
    private final Axis axis;

    Direction(int data3d, int data2d, Axis axis, int stepX, int stepY, int stepZ) {
        this.data3d = data3d; this.data2d = data2d; this.axis = axis; this.stepX = stepX; this.stepY = stepY; this.stepZ = stepZ;
    }

    public int get3DDataValue() { return data3d; }
    public Axis getAxis() { return axis; }
    public int getStepX() { return stepX; }
    public int getStepY() { return stepY; }
    public int getStepZ() { return stepZ; }
    public String getName() { return name().toLowerCase(Locale.ROOT); }
    @Override public String getSerializedName() { return getName(); }
    public Direction getOpposite() { return values()[data3d ^ 1]; }

    public Direction getClockWise() {
        return switch (this) { case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH; default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this); };
    }
    public Direction getCounterClockWise() { return getClockWise().getOpposite(); }
    public float toYRot() { return (data2d & 3) * 90.0F; }

    /**
     * Negative values wrap with floorMod, so -1 gives EAST (index 5), while the game takes the
     * absolute remainder and gives UP (index 1); values 0 to 5 agree.
     */
    public static Direction from3DDataValue(int v) { return values()[Math.floorMod(v, 6)]; }
    public static Direction byName(String name) {
        for (Direction d : values()) if (d.getName().equals(name)) return d;
        return null;
    }

    public enum Axis implements StringRepresentable, Predicate<Direction> {
        X, Y, Z;

        public boolean isVertical() { return this == Y; }
        public boolean isHorizontal() { return this != Y; }
        public String getName() { return name().toLowerCase(Locale.ROOT); }
        @Override public String getSerializedName() { return getName(); }
        @Override public boolean test(Direction d) { return d != null && d.axis == this; }
        public int choose(int x, int y, int z) { return this == X ? x : this == Y ? y : z; }
        public double choose(double x, double y, double z) { return this == X ? x : this == Y ? y : z; }
    }

    public enum AxisDirection {
        POSITIVE(1), NEGATIVE(-1);
        private final int step;
        AxisDirection(int step) { this.step = step; }
    }

    public enum Plane implements Iterable<Direction>, Predicate<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST), VERTICAL(UP, DOWN);
        private final List<Direction> faces;
        Plane(Direction... faces) { this.faces = List.of(faces); }
        @Override public Iterator<Direction> iterator() { return faces.iterator(); }
        public Stream<Direction> stream() { return faces.stream(); }
        @Override public boolean test(Direction d) { return faces.contains(d); }
        public int length() { return faces.size(); }
    }
}
