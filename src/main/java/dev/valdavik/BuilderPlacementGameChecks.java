/*
 * Runs a game test that, for each of the four horizontal directions, builds a stone support in
 * empty air, aims the factory's fake player at it and places the builder item through a real
 * placement context. It then checks the block state, the block entity's card targets and the
 * blockstate and model JSON. Every failed check throws an AssertionError, and later checks rely on
 * the earlier placement having worked. An outer finally restores the fake player's held item,
 * position and rotation and the two builder config limits. An inner finally removes each
 * direction's blocks, even after a failure.
 */
package dev.valdavik;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

/**
 * Verifies real player placement of the builder at all four cardinal yaws.
 *
 * <p>A fake player faces each direction and places the builder item on the top face of a support
 * block. The held preview state, the placed state, the card target mapping and the rotated model
 * front are then checked for every cardinal direction.</p>
 */
public final class BuilderPlacementGameChecks {
    /**
     * Used for every assertion in this class; a false condition throws AssertionError carrying the
     * description, which ends the test.
     */
    private static void check(boolean passed, String description) {
        if (!passed) {
            throw new AssertionError(description);
        }
    }

    public static void run(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        FakePlayer player = FakePlayerFactory.getMinecraft(level);
        ItemStack previousItem = player.getMainHandItem().copy();
        Vec3 previousPos = player.position();
        float previousYaw = player.getYRot();
        float previousPitch = player.getXRot();
        // Both config values are looked up by key and their current values kept, so the outer
        // finally can restore them after the test forces its own limits.
        ModConfigSpec.IntValue maxDimension = ModConfig.setting("builder.maxDimension");
        ModConfigSpec.IntValue maxOffset = ModConfig.setting("builder.maxOffset");
        int priorDimension = maxDimension.get();
        int priorOffset = maxOffset.get();
        // The fixture origin is read relative to the test structure. The check below requires each machine
        // cell and its support to start as air, so this test never overwrites existing blocks.
        BlockPos origin = helper.absolutePos(new BlockPos(66176, 0, 66176)).atY(level.getMaxY() - 84);
        // Parallel arrays: Minecraft yaw 180 looks north, -90 east, 0 south and 90 west, so
        // yaws[i] makes the player face facings[i].
        Direction[] facings = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};
        float[] yaws = {180.0F, -90.0F, 0.0F, 90.0F};

        try {
            // The limits are set to 8 and 16 for the test, and clearCache is called after each set
            // so later get() calls see the new value at once.
            maxDimension.set(8);
            maxDimension.clearCache();
            maxOffset.set(16);
            maxOffset.clearCache();

            for (int index = 0; index < facings.length; index++) {
                Direction facing = facings[index];
                // Each direction's fixture sits 16 blocks further east, so the four builders and
                // their card targets do not overlap.
                BlockPos pos = origin.east(index * 16);
                BlockPos support = pos.below();
                // Setting up fails unless both cells are air; because the inner finally removes
                // both blocks, a repeated run meets this precondition again.
                check(level.getBlockState(pos).isAir() && level.getBlockState(support).isAir(),
                        "Builder placement fixtures begin in unused air");
                level.setBlock(support, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);

                try {
                    // The player stands three blocks behind the machine cell, opposite its facing;
                    // for EAST (stepX 1) x becomes pos.x + 0.5 - 3 = pos.x - 2.5, looking east at
                    // the cell.
                    player.setPos(
                            pos.getX() + 0.5 - facing.getStepX() * 3.0D,
                            pos.getY(),
                            pos.getZ() + 0.5 - facing.getStepZ() * 3.0D
                    );
                    player.setYRot(yaws[index]);
                    player.setXRot(0.0F);
                    ItemStack stack = ValdaVik.BUILDER_ITEM.get().getDefaultInstance();
                    player.setItemInHand(InteractionHand.MAIN_HAND, stack);
                    // The hit is on the top face of the support, so the placement context resolves
                    // the clicked position as support.above(), which the next check requires to
                    // equal pos.
                    BlockHitResult hit = new BlockHitResult(
                            Vec3.atBottomCenterOf(pos), Direction.UP, support, false);
                    BlockPlaceContext context = new BlockPlaceContext(
                            player, InteractionHand.MAIN_HAND, stack, hit);

                    check(player.getDirection() == facing
                                    && context.getHorizontalDirection() == facing
                                    && context.getClickedPos().equals(pos),
                            "Real player yaw and top-face placement context resolve the intended cardinal direction and machine position");
                    // The preview state is taken before placing, so it can later be compared with
                    // the state the real item placement stores.
                    BlockState preview = ValdaVik.BUILDER.get().getStateForPlacement(context);
                    check(preview != null && preview.getValue(BuilderBlock.FACING) == facing,
                            "Held preview placement state faces away from the player for " + facing);
                    // Places through BlockItem.place rather than setBlock; consumesAction() is
                    // true only when the item use succeeded.
                    check(((BlockItem) stack.getItem()).place(context).consumesAction(),
                            "Real builder item placement succeeds for " + facing);

                    BlockState placed = level.getBlockState(pos);
                    check(placed.is(ValdaVik.BUILDER.get())
                                    && placed.getValue(BuilderBlock.FACING) == facing
                                    && placed.equals(preview),
                            "Placed builder stores the same forward facing used by its held preview");
                    // The cast requires the placed block to carry a BuilderBlockEntity; a shape
                    // card in slot 0 gives target() a card to read.
                    BuilderBlockEntity builder = (BuilderBlockEntity) level.getBlockEntity(pos);
                    builder.setItem(0, ValdaVik.SHAPE_CARD.get().getDefaultInstance());

                    check(builder.facing() == facing
                                    && builder.target(1).equals(pos.relative(facing)),
                            "The default card starts centered one block ahead of the placed builder");
                    // advance projects each target's offset onto the facing; for WEST (stepX -1) a
                    // target two blocks west has delta x -2, so advance is 2, inside the required
                    // 1..3.
                    for (int ordinal = 0; ordinal < builder.settings().volume(); ordinal++) {
                        BlockPos target = builder.target(ordinal);
                        BlockPos delta = target.subtract(pos);
                        int advance = delta.getX() * facing.getStepX()
                                + delta.getZ() * facing.getStepZ();
                        check(advance >= 1 && advance <= 3,
                                "Every zero-offset default target stays in front of the machine and player for " + facing);
                    }

                    ShapeCardData settings = new ShapeCardData(ShapeCardData.Shape.BOX, false, 3, 2, 4, 2, 1, 3);
                    builder.applySettings(settings);
                    // Expected layout: the first target is four blocks forward, one to the right
                    // (clockwise of facing) and one up; targets 1, 3 and 12 then step right,
                    // forward and up, so for these settings ordinals fill three across, then four
                    // forward, then upward.
                    BlockPos firstTarget = pos.relative(facing, 4).relative(facing.getClockWise()).above();
                    check(builder.target(0).equals(firstTarget)
                                    && builder.target(1).equals(firstTarget.relative(facing.getClockWise()))
                                    && builder.target(3).equals(firstTarget.relative(facing))
                                    && builder.target(12).equals(firstTarget.above()),
                            "Saved facing maps card offsets and width/length/height to right/forward/up for " + facing);
                    modelFront(facing);
                } finally {
                    // The block entity's contents are cleared before the block is removed; this
                    // runs even when a check above fails.
                    if (level.getBlockEntity(pos) instanceof BuilderBlockEntity builder) {
                        builder.clearContent();
                    }
                    level.removeBlock(pos, false);
                    level.removeBlock(support, false);
                }
            }
        } finally {
            // The fake player comes from the factory rather than being created here, so its held
            // item, position and rotation are put back before any other code uses it.
            player.setItemInHand(InteractionHand.MAIN_HAND, previousItem);
            player.setPos(previousPos);
            player.setYRot(previousYaw);
            player.setXRot(previousPitch);
            maxDimension.set(priorDimension);
            maxDimension.clearCache();
            maxOffset.set(priorOffset);
            maxOffset.clearCache();
        }

        // Reached only when all four directions have passed every check.
        System.out.println("BUILDER PLACEMENT CHECK PASSED: real item placement at all four player yaws, held/placed facing agreement, zero-offset targets ahead, card axes and offsets from stored facing, and model front normals aligned with work direction.");
    }

    /**
     * Reads the blockstate variant "facing=<name>", which must have no x rotation and a y rotation
     * that is a multiple of 90. Each "#front" face normal is turned clockwise once per 90 degrees
     * and must equal the facing; a north front with y 90 becomes east, matching EAST.
     */
    private static void modelFront(Direction facing) {
        JsonObject states = json("assets/valdavik/blockstates/builder_reclaimer.json");
        JsonObject variants = states.getAsJsonObject("variants");
        JsonObject variant = variants.getAsJsonObject("facing=" + facing.getName());
        check(variant != null && (!variant.has("x") || variant.get("x").getAsInt() == 0),
                "Builder model has a horizontal variant for " + facing);
        int yaw = variant.has("y") ? variant.get("y").getAsInt() : 0;
        check(yaw % 90 == 0, "Builder model front uses an exact cardinal rotation");
        JsonObject model = model(variant.get("model").getAsString());
        JsonArray elements = model.getAsJsonArray("elements");

        int frontFaces = 0;
        for (JsonElement elementValue : elements) {
            JsonObject element = elementValue.getAsJsonObject();
            for (var entry : element.getAsJsonObject("faces").entrySet()) {
                JsonObject face = entry.getValue().getAsJsonObject();
                if (!face.get("texture").getAsString().equals("#front")) {
                    continue;
                }
                Direction normal = Direction.byName(entry.getKey());
                check(normal != null && normal.getAxis().isHorizontal() && !element.has("rotation"),
                        "Builder front texture belongs to an unrotated horizontal face");
                // floorMod keeps negative rotations in range: y -90 gives 270, so three clockwise
                // quarter turns.
                int quarterTurns = Math.floorMod(yaw, 360) / 90;
                for (int turn = 0; turn < quarterTurns; turn++) {
                    normal = normal.getClockWise();
                }
                check(normal == facing,
                        "Every visible front normal points toward the card work area for " + facing);
                frontFaces++;
            }
        }
        // At least one "#front" face must exist across all elements; with none, the loop above
        // would pass without checking anything.
        check(frontFaces > 0, "Builder model exposes a visible front texture");
    }

    /**
     * Follows parent references up to eight levels until a model with "elements" is found;
     * "valdavik:block/x" loads "assets/valdavik/models/block/x.json". A model with neither
     * elements nor a parent fails the check.
     */
    private static JsonObject model(String reference) {
        String current = reference;
        for (int depth = 0; depth < 8; depth++) {
            String[] parts = current.split(":", 2);
            JsonObject model = json("assets/" + parts[0] + "/models/" + parts[1] + ".json");
            if (model.has("elements")) {
                return model;
            }
            check(model.has("parent"), "Builder model resolves to visible geometry");
            current = model.get("parent").getAsString();
        }
        throw new AssertionError("Builder model parent chain is cyclic or too deep");
    }

    /**
     * Loads a classpath resource and parses it as a JSON object; a missing resource or an IO error
     * becomes an AssertionError. Try-with-resources closes the reader, and with it the stream.
     */
    private static JsonObject json(String resource) {
        InputStream stream = BuilderPlacementGameChecks.class.getClassLoader()
                .getResourceAsStream(resource);
        check(stream != null, "Builder model resource exists: " + resource);
        try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException incomplete) {
            throw new AssertionError("Cannot read builder model resource: " + resource, incomplete);
        }
    }

    /**
     * Only static checks; never instantiated.
     */
    private BuilderPlacementGameChecks() {
    }
}
