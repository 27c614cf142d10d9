/*
 * Holds a builder shape card's settings, keeps them within configured limits and maps a cursor
 * index over a width × length × height grid to shape cells and world positions. read and write
 * move the values through the item's custom data under DATA_KEY, with defaults for other items or
 * missing data. The compact constructor clamps every value, so data read from a stack is bounded
 * too. hasCell and contains decide membership from normalised cell centres, and target and bounds
 * place the same grid in front of a horizontally facing machine.
 */
package dev.valdavik;

import java.util.Locale;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.AABB;

public record ShapeCardData(ShapeCardData.Shape shape, boolean hollow, int width, int height, int length, int offsetX, int offsetY, int offsetZ) {
    public static final String DATA_KEY = "valdavik_shape";
    /**
     * Tolerance so cells lying exactly on a pyramid or cone edge still count despite rounding.
     */
    private static final double EPSILON = 1.0E-12D;

    public enum Shape {
        BOX, ELLIPSOID, CYLINDER, PYRAMID, CONE
    }

    /**
     * The configured limits are clamped first, so any config gives dimensions of 1 to 256 and
     * offsets within ±4,096; at 256 per side, volume() stays within int range (256³ = 16,777,216).
     */
    public ShapeCardData {
        shape = shape == null ? Shape.BOX : shape;
        int maxDimension = Math.clamp(ModConfig.value("builder.maxDimension"), 1, 256);
        int maxOffset = Math.clamp(ModConfig.value("builder.maxOffset"), 0, 4096);
        width = Math.clamp(width, 1, maxDimension);
        height = Math.clamp(height, 1, maxDimension);
        length = Math.clamp(length, 1, maxDimension);
        offsetX = Math.clamp(offsetX, -maxOffset, maxOffset);
        offsetY = Math.clamp(offsetY, -maxOffset, maxOffset);
        offsetZ = Math.clamp(offsetZ, -maxOffset, maxOffset);
    }

    public static ShapeCardData defaults() {
        return new ShapeCardData(Shape.BOX, false, 3, 3, 3, 0, 0, 0);
    }

    public static ShapeCardData read(ItemStack stack) {
        if (stack.isEmpty() || !stack.is(ValdaVik.SHAPE_CARD.get())) {
            return defaults();
        }
        CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
        if (custom == null) {
            return defaults();
        }
        // Missing keys fall back to the default values; the shape name is stored lower case and
        // upper-cased for valueOf, and an unknown name becomes BOX.
        CompoundTag tag = custom.copyTag().getCompoundOrEmpty(DATA_KEY);
        Shape shape;
        try {
            shape = Shape.valueOf(tag.getStringOr("shape", "box").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            shape = Shape.BOX;
        }
        return new ShapeCardData(shape, tag.getBooleanOr("hollow", false), tag.getIntOr("width", 3),
                tag.getIntOr("height", 3), tag.getIntOr("length", 3), tag.getIntOr("offset_x", 0),
                tag.getIntOr("offset_y", 0), tag.getIntOr("offset_z", 0));
    }

    public void write(ItemStack stack) {
        if (stack.isEmpty() || !stack.is(ValdaVik.SHAPE_CARD.get())) {
            return;
        }
        CompoundTag tag = new CompoundTag();
        tag.putString("shape", shape.name().toLowerCase(Locale.ROOT));
        tag.putBoolean("hollow", hollow);
        tag.putInt("width", width);
        tag.putInt("height", height);
        tag.putInt("length", length);
        tag.putInt("offset_x", offsetX);
        tag.putInt("offset_y", offsetY);
        tag.putInt("offset_z", offsetZ);
        // Replaces only the DATA_KEY entry, so other custom data on the stack stays.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, root -> root.put(DATA_KEY, tag));
    }

    public int volume() {
        return width * height * length;
    }

    /**
     * Index order is x fastest, then z, then y: with width 3 and length 4, index 17 gives x = 2, z
     * = 5 % 4 = 1 and y = 17 / 12 = 1; target splits indexes the same way.
     */
    public boolean hasCell(int index) {
        return index >= 0 && index < volume() && contains(index % width, index / (width * length), (index / width) % length);
    }

    /**
     * When hollow, a solid cell stays only if a face neighbour is not solid, and cells outside the
     * grid count as not solid; a hollow 3×3×3 box keeps 26 cells and drops the centre.
     */
    public boolean contains(int x, int y, int z) {
        if (!solid(x, y, z)) {
            return false;
        }
        return !hollow || !solid(x - 1, y, z) || !solid(x + 1, y, z)
                || !solid(x, y - 1, z) || !solid(x, y + 1, z)
                || !solid(x, y, z - 1) || !solid(x, y, z + 1);
    }

    private boolean solid(int x, int y, int z) {
        if (x < 0 || x >= width || y < 0 || y >= height || z < 0 || z >= length) {
            return false;
        }
        if (shape == Shape.BOX) {
            return true;
        }
        // Maps cell centres into the range −1 to 1: for width 3, x = 0, 1, 2 give −2/3, 0 and 2/3.
        double fx = (2.0D * x + 1.0D - width) / width;
        double fz = (2.0D * z + 1.0D - length) / length;
        double radial = fx * fx + fz * fz;
        return switch (shape) {
            case BOX -> true;
            case ELLIPSOID -> {
                double fy = (2.0D * y + 1.0D - height) / height;
                yield radial + fy * fy <= 1.000000000001D;
            }
            case CYLINDER -> radial <= 1.000000000001D;
            case PYRAMID -> {
                // The allowed half-width shrinks linearly from 1 on the bottom row to 0 on the
                // top. Even sizes have no centre at 0, so tileX keeps the two middle columns:
                // width 4 gives tileX = 1/4, and x = 1 or 2 has |fx| = 1/4.
                double scale = height == 1 ? 1.0D : 1.0D - (double) y / (height - 1);
                double tileX = (width & 1) == 0 ? 1.0D / width : 0.0D;
                double tileZ = (length & 1) == 0 ? 1.0D / length : 0.0D;
                yield Math.abs(fx) <= Math.max(scale, tileX) + EPSILON && Math.abs(fz) <= Math.max(scale, tileZ) + EPSILON;
            }
            case CONE -> {
                // Same taper as the pyramid but compared with the squared radius, with the
                // even-size floor applied to both axes together.
                double scale = height == 1 ? 1.0D : 1.0D - (double) y / (height - 1);
                double tileX = (width & 1) == 0 ? 1.0D / width : 0.0D;
                double tileZ = (length & 1) == 0 ? 1.0D / length : 0.0D;
                yield radial <= Math.max(scale * scale, tileX * tileX + tileZ * tileZ) + EPSILON;
            }
        };
    }

    public BlockPos target(BlockPos machine, Direction facing, int index) {
        Objects.requireNonNull(machine);
        Objects.requireNonNull(facing);
        if (facing.getAxis().isVertical()) {
            throw new IllegalArgumentException("Shape cards require a horizontal facing");
        }
        if (index < 0 || index >= volume()) {
            throw new IllegalArgumentException("Shape cursor outside bounding grid");
        }
        int x = index % width;
        int y = index / (width * length);
        int z = (index / width) % length;
        // Forward along facing starts one block ahead, plus offsetZ and z; sideways runs toward
        // the clockwise side, centred by width / 2. Facing north with width 3, x = 0..2 maps to
        // one west, centre and one east; width 4 maps to −2..1, one more toward the
        // counterclockwise side.
        return machine.relative(facing, 1 + offsetZ + z).relative(facing.getClockWise(), offsetX + x - width / 2).above(offsetY + y);
    }

    /**
     * Index 0 and the last index are opposite grid corners, so their per-axis minimum and maximum,
     * plus one block, cover the whole grid whatever the shape or hollow setting.
     */
    public AABB bounds(BlockPos machine, Direction facing) {
        BlockPos first = target(machine, facing, 0);
        BlockPos last = target(machine, facing, volume() - 1);
        return new AABB(Math.min(first.getX(), last.getX()), Math.min(first.getY(), last.getY()), Math.min(first.getZ(), last.getZ()),
                Math.max(first.getX(), last.getX()) + 1.0D, Math.max(first.getY(), last.getY()) + 1.0D, Math.max(first.getZ(), last.getZ()) + 1.0D);
    }
}
