/*
 * Runs in-game assertions over ShapeCardData: cell counts and shell rules for each shape kind,
 * cursor-to-world placement for each horizontal facing, persistence in item custom data, and
 * clamping against the builder config limits. run saves the current maxDimension and maxOffset,
 * raises them to 256 and 4096 so the test data is not clamped when built, calls the four check
 * groups in order, and restores the saved values in a finally block even when a check fails. Each
 * check throws AssertionError with its message, so the first failure stops the run, and the pass
 * line prints only after all groups succeed.
 */
package dev.valdavik;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class ShapeGeometryGameChecks {
    /**
     * Throws directly rather than using the assert keyword, so a failure is raised whether or not
     * JVM assertions are enabled.
     */
    private static void check(boolean ok, String message) {
        if (!ok) throw new AssertionError(message);
    }

    /**
     * Builds shape data with zero offsets; the constructor applies the current config clamps, so
     * sizes above the limits set in run would shrink.
     */
    private static ShapeCardData shape(ShapeCardData.Shape shape, boolean hollow, int width, int height, int length) {
        return new ShapeCardData(shape, hollow, width, height, length, 0, 0, 0);
    }

    /**
     * Counts selected cells by probing every cursor from 0 to volume - 1; a 3x3x3 box probes 27
     * cursors.
     */
    private static int cells(ShapeCardData data) {
        int count = 0;
        for (int i = 0; i < data.volume(); i++) if (data.hasCell(i)) count++;
        return count;
    }

    public static void run(GameTestHelper helper) {
        // The test reads and rewrites live config values, so it needs the server spec loaded
        // first.
        check(ModConfig.SERVER_SPEC.isLoaded(), "Shape checks require the registered builder TOML");
        ModConfigSpec.IntValue maxDimension = ModConfig.setting("builder.maxDimension");
        ModConfigSpec.IntValue maxOffset = ModConfig.setting("builder.maxOffset");
        int priorDimension = maxDimension.get();
        int priorOffset = maxOffset.get();
        try {
            // clearCache after each set makes the next get return the new value rather than a
            // cached one; 256 covers the 256-cubed box in geometry, and 4096 covers the 100, -80
            // and 60 offsets written in limits.
            maxDimension.set(256); maxDimension.clearCache();
            maxOffset.set(4_096); maxOffset.clearCache();

            geometry();
            coordinates();
            portableData(helper);
            limits(helper);
        } finally {
            // Restores the server's own limits whether or not a check threw; otherwise a failure
            // inside limits could leave them at 8 and 5.
            maxDimension.set(priorDimension); maxDimension.clearCache();
            maxOffset.set(priorOffset); maxOffset.clearCache();
        }
        System.out.println("SHAPE GEOMETRY CHECK PASSED: all five solid/hollow forms, tiny and even dimensions, capped apexes, six-neighbor shells, facing-relative width/height/length, negative-coordinate AABBs, portable NBT, configured clamps with raw-data retention, and constant-memory maximum-volume addressing.");
    }

    private static void geometry() {
        // 3x3x3 gives 27 solid cells; only the centre has all six face neighbours inside, so the
        // shell is 27 - 1 = 26.
        check(cells(shape(ShapeCardData.Shape.BOX, false, 3, 3, 3)) == 27
                && cells(shape(ShapeCardData.Shape.BOX, true, 3, 3, 3)) == 26, "A3x3x3 box has27solid cells and a26-cell one-block shell");
        check(cells(shape(ShapeCardData.Shape.ELLIPSOID, false, 3, 3, 3)) == 19, "Cell-centered3x3x3 ellipsoid excludes exactly its eight outer corners");
        check(cells(shape(ShapeCardData.Shape.CYLINDER, false, 5, 3, 5)) == 63, "Cylinder repeats its21-cell circular section over three layers");
        check(cells(shape(ShapeCardData.Shape.PYRAMID, false, 5, 3, 5)) == 35, "Pyramid layers shrink from25 to9 to1 cells");
        check(cells(shape(ShapeCardData.Shape.CONE, false, 5, 3, 5)) == 27, "Cone layers shrink from21 to5 to1 cells");

        // Sizes mix single-cell, even, odd and flat extents, where rounding and shell rules are
        // easiest to get wrong.
        int[][] sizes = {{1,1,1},{2,2,2},{3,5,7},{6,4,8},{9,9,9},{1,7,1},{8,1,6},{1,8,8}};
        for (var kind : ShapeCardData.Shape.values()) {
            for (int[] size : sizes) {
                var solid = shape(kind, false, size[0], size[1], size[2]);
                var hollow = shape(kind, true, size[0], size[1], size[2]);
                int solidCount = 0;
                int hollowCount = 0;
                for (int y = 0; y < solid.height(); y++) for (int z = 0; z < solid.length(); z++)
                    for (int x = 0; x < solid.width(); x++) {
                        // Cursor formula used throughout: for width 3 and length 5, cell (1, 0, 2)
                        // is 1 + 3 * (2 + 5 * 0) = 7.
                        int cursor = x + solid.width() * (z + solid.length() * y);
                        boolean inside = solid.contains(x, y, z);
                        check(solid.hasCell(cursor) == inside, "Cursor order is X-fast, then length, then height");
                        // A cell is on the boundary when any of its six face neighbours is outside
                        // the solid; this relies on contains returning false for coordinates such
                        // as -1 or width.
                        boolean boundary = inside && (
                                !solid.contains(x - 1, y, z) || !solid.contains(x + 1, y, z)
                                        || !solid.contains(x, y - 1, z) || !solid.contains(x, y + 1, z)
                                        || !solid.contains(x, y, z - 1) || !solid.contains(x, y, z + 1));
                        check(hollow.contains(x, y, z) == boundary && hollow.hasCell(cursor) == boundary,
                                "Hollow shapes are exactly the six-neighbor digital shell of the solid form");
                        if (inside) solidCount++;
                        if (boundary) hollowCount++;
                    }
                // hollowCount <= solidCount follows from boundary requiring inside; the > 0 parts
                // catch a tiny size that rounds to an empty shape.
                check(solidCount > 0 && hollowCount > 0 && hollowCount <= solidCount,
                        "Every tiny/even shape remains nonempty and its shell remains a subset");
                check(!solid.contains(-1, 0, 0) && !solid.contains(0, -1, 0) && !solid.contains(0, 0, -1)
                        && !solid.contains(solid.width(), 0, 0) && !solid.contains(0, solid.height(), 0)
                        && !solid.contains(0, 0, solid.length()), "Shape coordinates never escape their requested dimensions");
                // Integer.MAX_VALUE checks rejection far past the volume, not just one past it.
                check(!solid.hasCell(-1) && !solid.hasCell(solid.volume()) && !solid.hasCell(Integer.MAX_VALUE),
                        "Invalid cursors never select cells");

                if (kind == ShapeCardData.Shape.CONE || kind == ShapeCardData.Shape.PYRAMID) {
                    // Starting at Integer.MAX_VALUE lets the bottom layer pass the no-widening
                    // test with any positive count.
                    int previous = Integer.MAX_VALUE;
                    for (int y = 0; y < solid.height(); y++) {
                        int count = 0;
                        for (int z = 0; z < solid.length(); z++) for (int x = 0; x < solid.width(); x++)
                            if (solid.contains(x, y, z)) count++;
                        check(count > 0 && count <= previous, "Tapered forms keep a nonempty apex and never widen upwards");
                        previous = count;
                    }
                }
                // With height 1, every inside cell has its y - 1 and y + 1 neighbours outside, so
                // every solid cell counts as boundary.
                if (solid.height() == 1) check(solidCount == hollowCount,
                        "Single-height forms keep the complete base/cap rather than an empty shell");
            }
        }

        for (var kind : ShapeCardData.Shape.values()) {
            var solid = shape(kind, false, 9, 9, 9);
            var hollow = shape(kind, true, 9, 9, 9);
            // At 9x9x9 the centre (4, 4, 4) is four cells from each face, so every hollow form
            // must drop it; y 0 and 8 are the bottom and top layers.
            check(solid.contains(4, 4, 4) && !hollow.contains(4, 4, 4), "Hollow forms remove true interior cells");
            check(hollow.contains(4, 0, 4) && hollow.contains(4, 8, 4), "Every hollow form retains its bottom and top cap");
        }
        // 8 x 6 = 48: a single-layer pyramid has no room to taper.
        check(cells(shape(ShapeCardData.Shape.PYRAMID, false, 8, 1, 6)) == 48,
                "Height-one pyramid is its full rectangular base");
        check(cells(shape(ShapeCardData.Shape.CONE, false, 8, 1, 6))
                == cells(shape(ShapeCardData.Shape.CYLINDER, false, 8, 1, 6)),
                "Height-one cone is its circular base");

        // Works only because run raised maxDimension to 256; under a smaller limit the constructor
        // would clamp it.
        var large = shape(ShapeCardData.Shape.BOX, false, 256, 256, 256);
        // 256^3 = 16,777,216 still fits in an int, and the last valid cursor is volume - 1.
        check(large.volume() == 16_777_216 && large.hasCell(large.volume() - 1) && !large.hasCell(large.volume()),
                "Maximum configured volume uses exact bounded integer math without allocating a voxel array");
    }

    private static void coordinates() {
        // A 3 wide, 2 high, 5 long box with offsets right 2, up -1 and forward 4.
        var data = new ShapeCardData(ShapeCardData.Shape.BOX, false, 3, 2, 5, 2, -1, 4);
        var machine = new BlockPos(10, 64, -20);

        // Facing north from (10, 64, -20), the expected cell 0 is 1 block east, 1 down and 5
        // blocks north; the other three facings expect the same relative placement rotated.
        check(data.target(machine, Direction.NORTH, 0).equals(new BlockPos(11, 63, -25)),
                "North-facing offsets use east/right, up, and north/forward");
        check(data.target(machine, Direction.EAST, 0).equals(new BlockPos(15, 63, -19)),
                "East-facing right points south");
        check(data.target(machine, Direction.SOUTH, 0).equals(new BlockPos(9, 63, -15)),
                "South-facing right points west");
        check(data.target(machine, Direction.WEST, 0).equals(new BlockPos(5, 63, -21)),
                "West-facing right points north");

        // The second origin is negative on all three axes, so bounds are checked below zero as
        // well.
        for (var origin : List.of(machine, new BlockPos(-1003, -45, -2007))) {
            for (var facing : Direction.Plane.HORIZONTAL) {
                var first = data.target(origin, facing, 0);
                var bounds = data.bounds(origin, facing);
                // Cursor 1 steps one block right (facing clockwise), cursor width steps one block
                // forward, and cursor width * length steps one block up, matching the x-fast,
                // length, height order.
                check(data.target(origin, facing, 1).equals(first.relative(facing.getClockWise()))
                                && data.target(origin, facing, data.width()).equals(first.relative(facing))
                                && data.target(origin, facing, data.width() * data.length()).equals(first.above()),
                        "Width, length and height map to right, forward and up for every facing");
                check(bounds.maxY - bounds.minY == data.height(), "World bounds retain the configured vertical height");
                // Facing north or south (Z axis), width runs along world X; facing east or west it
                // runs along world Z, so the X and Z extents swap.
                check(bounds.maxX - bounds.minX == (facing.getAxis() == Direction.Axis.Z ? data.width() : data.length())
                                && bounds.maxZ - bounds.minZ == (facing.getAxis() == Direction.Axis.Z ? data.length() : data.width()),
                        "Rotated bounds exchange world X/Z while preserving width versus length");

                // Places only the eight corner cells, the cells that reach the box's extremes.
                for (int y : new int[]{0, data.height() - 1}) for (int z : new int[]{0, data.length() - 1})
                    for (int x : new int[]{0, data.width() - 1}) {
                        var pos = data.target(origin, facing, x + data.width() * (z + data.length() * y));
                        // Maximums are exclusive: a block at x fills x to x + 1, so x + 1 must not
                        // exceed maxX.
                        check(pos.getX() >= bounds.minX && pos.getX() + 1 <= bounds.maxX
                                        && pos.getY() >= bounds.minY && pos.getY() + 1 <= bounds.maxY
                                        && pos.getZ() >= bounds.minZ && pos.getZ() + 1 <= bounds.maxZ,
                                "Negative-coordinate AABBs enclose whole corner blocks with exclusive maximums");
                    }
            }
        }
        boolean invalidCursor = false;
        boolean vertical = false;
        // Cursor -1 is before the first cell, and UP is outside the horizontal plane; both calls
        // are expected to throw IllegalArgumentException.
        try { data.target(machine, Direction.NORTH, -1); } catch (IllegalArgumentException expected) { invalidCursor = true; }
        try { data.target(machine, Direction.UP, 0); } catch (IllegalArgumentException expected) { vertical = true; }
        check(invalidCursor && vertical, "Invalid cursor or vertical-facing requests cannot produce a world target");
    }

    private static void portableData(GameTestHelper helper) {
        // The custom name and the unrelated custom-data key let each write be checked for
        // preserving both.
        ItemStack card = ValdaVik.SHAPE_CARD.get().getDefaultInstance();
        card.set(DataComponents.CUSTOM_NAME, Component.literal("Keep this card name"));
        CustomData.update(DataComponents.CUSTOM_DATA, card, tag -> tag.putString("unrelated", "keep me"));

        // ItemStack.CODEC needs registry-aware ops to encode the item by its registry entry.
        var ops = helper.getLevel().registryAccess().createSerializationContext(NbtOps.INSTANCE);
        for (var kind : ShapeCardData.Shape.values()) for (boolean hollow : new boolean[]{false, true}) {
            // Distinct sizes and mixed-sign offsets make any swapped or sign-lost field fail the
            // equality check.
            var settings = new ShapeCardData(kind, hollow, 8, 5, 11, -3, 7, -9);
            settings.write(card);
            check(ShapeCardData.read(card).equals(settings), "Every shape and hollow setting round-trips through actual item custom data");
            check(card.get(DataComponents.CUSTOM_DATA).copyTag().getStringOr("unrelated", "").equals("keep me")
                            && card.getHoverName().getString().equals("Keep this card name"),
                    "Writing a card preserves unrelated custom data and item components");

            // Runs a full encode and parse through the item codec, as when saving, instead of only
            // rereading the in-memory component.
            Tag saved = ItemStack.CODEC.encodeStart(ops, card).getOrThrow();
            ItemStack restored = ItemStack.CODEC.parse(ops, saved).getOrThrow();
            check(ShapeCardData.read(restored).equals(settings), "Configured shape cards survive the registry-aware Minecraft item codec");
        }

        ItemStack missing = ValdaVik.SHAPE_CARD.get().getDefaultInstance();
        check(ShapeCardData.read(missing).equals(ShapeCardData.defaults()), "New cards use the configured3x3x3 box defaults");
        // The tag is stored under the valdavik_shape key with an unknown shape name and a string
        // where a number belongs; read must still return defaults.
        var bad = new CompoundTag();
        bad.putString("shape", "unknown future shape");
        bad.putString("width", "wrong type");
        CustomData.update(DataComponents.CUSTOM_DATA, missing, tag -> tag.put("valdavik_shape", bad));
        check(ShapeCardData.read(missing).equals(ShapeCardData.defaults()),
                "Unknown shape names and wrong-typed fields fall back safely");

        ItemStack unrelated = Items.STONE.getDefaultInstance();
        // write on a non-card item must leave it with no custom data component at all.
        ShapeCardData.defaults().write(unrelated);
        check(unrelated.get(DataComponents.CUSTOM_DATA) == null && ShapeCardData.read(unrelated).equals(ShapeCardData.defaults()),
                "Shape configuration cannot overwrite an unrelated item");
    }

    private static void limits(GameTestHelper helper) {
        ModConfigSpec.IntValue dimension = ModConfig.setting("builder.maxDimension");
        ModConfigSpec.IntValue offset = ModConfig.setting("builder.maxOffset");
        // Built while run's limits of 256 and 4096 apply, so none of these values are clamped yet.
        var requested = new ShapeCardData(ShapeCardData.Shape.ELLIPSOID, true, 40, 33, 28, 100, -80, 60);
        ItemStack card = ValdaVik.SHAPE_CARD.get().getDefaultInstance();
        requested.write(card);
        // Copy of the stored tag, compared after reading under lower limits to prove read does not
        // rewrite it.
        var original = card.get(DataComponents.CUSTOM_DATA).copyTag();

        dimension.set(8); dimension.clearCache();
        offset.set(5); offset.clearCache();
        // Under limits 8 and 5: null shape becomes BOX, Integer.MIN_VALUE width and 0 length rise
        // to 1, Integer.MAX_VALUE height drops to 8, and offsets MIN_VALUE, MAX_VALUE and 6 end at
        // -5, 5 and 5.
        var clamped = new ShapeCardData(null, false, Integer.MIN_VALUE, Integer.MAX_VALUE, 0,
                Integer.MIN_VALUE, Integer.MAX_VALUE, 6);
        check(clamped.shape() == ShapeCardData.Shape.BOX && clamped.width() == 1 && clamped.height() == 8
                && clamped.length() == 1 && clamped.offsetX() == -5 && clamped.offsetY() == 5 && clamped.offsetZ() == 5,
                "Constructor clamps every dimension and signed offset safely, including integer extremes");
        // read clamps the stored 40, 33 and 28 to 8 each, and 100, -80 and 60 to 5, -5 and 5,
        // keeping each sign.
        ShapeCardData effective = ShapeCardData.read(card);
        check(effective.width() == 8 && effective.height() == 8 && effective.length() == 8
                        && effective.offsetX() == 5 && effective.offsetY() == -5 && effective.offsetZ() == 5,
                "Current TOML limits bound the card's effective working shape");
        check(card.get(DataComponents.CUSTOM_DATA).copyTag().equals(original),
                "Reading with smaller limits never overwrites the card's requested settings");

        var ops = helper.getLevel().registryAccess().createSerializationContext(NbtOps.INSTANCE);
        // Encoded and parsed while the limits are still 8 and 5, so the codec must carry the raw
        // requested values, not the clamped ones.
        ItemStack restored = ItemStack.CODEC.parse(ops, ItemStack.CODEC.encodeStart(ops, card).getOrThrow()).getOrThrow();
        // Returns to run's test limits; run's finally later restores the server's values.
        dimension.set(256); dimension.clearCache();
        offset.set(4_096); offset.clearCache();
        check(ShapeCardData.read(restored).equals(requested), "Raising the limits restores saved dimensions and offsets after item serialization");
    }

    private ShapeGeometryGameChecks() {
    }
}
