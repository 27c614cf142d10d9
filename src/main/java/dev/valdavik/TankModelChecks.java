/*
 * Checks, once model baking completes, that each listed machine and storage block has a baked
 * model for every block state. It also checks that the model's quads stay on a one-block grid in
 * steps of 1/16, use 16 x 16 textures under block/preview16 at one texel per voxel, and place the
 * front or fill texture on the facing side. baked walks every state of each ModelSpec and gathers
 * quads from the unculled list and all six culling faces. It collects whole-model and per-quad
 * Bounds, and hands UV checks to checkUv and gauge detection to isGaugeFace. It then confirms
 * every valdavik item has a model, verifies the startup and client config, runs
 * SurveyMarkerGameChecks and schedules the client to stop. Any failure throws
 * IllegalStateException.
 */
package dev.valdavik;

import java.util.ArrayList;
import java.util.EnumSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.client.event.ModelEvent;

import org.joml.Vector3fc;

public final class TankModelChecks {
    /**
     * Tolerance in block units for grid snapping and Bounds comparisons, where one voxel is
     * 0.0625.
     */
    private static final float EPSILON = 0.00001F;
    /**
     * Tolerance in texel units for UVs, which are rebuilt from packed atlas coordinates and so
     * carry more rounding than positions do.
     */
    private static final float UV_EPSILON = 0.002F;
    /**
     * Path prefix that every quad's sprite must have, within the valdavik namespace.
     */
    private static final String TEXTURE_ROOT = "block/preview16/";

    private TankModelChecks() {
    }

    public static void baked(ModelEvent.BakingCompleted event) {
        ModelBakery.BakingResult result = event.getBakingResult();
        // The tank flag turns on fill textures, narrower bounds and gauge checks, and linked
        // requires the emissive band; only the Teleporter Pad overrides the default height of 1.0.
        ModelSpec[] specs = {
                new ModelSpec(ValdaVik.MINER.get(), "chunk_miner", false, false),
                new ModelSpec(ValdaVik.FLUID_TANK.get(), "fluid_tank", true, false),
                new ModelSpec(ValdaVik.INTERDIMENSIONAL_TANK.get(), "linked_fluid_tank", true, true),
                new ModelSpec(ValdaVik.CHEST.get(), "item_barrel", false, false),
                new ModelSpec(ValdaVik.INTERDIMENSIONAL_CHEST.get(), "linked_item_barrel", false, true),
                new ModelSpec(ValdaVik.PROCESSOR.get(), "fluid_processor", false, false),
                new ModelSpec(ValdaVik.MILL.get(), "processing_mill", false, false),
                new ModelSpec(ValdaVik.COMPACTOR.get(), "compactor", false, false),
                new ModelSpec(ValdaVik.SMELTER.get(), "electric_smelter", false, false),
                new ModelSpec(ValdaVik.TELEPORTER.get(), "teleporter_pad", false, false, 0.5F),
                new ModelSpec(ValdaVik.HARVESTER.get(), "harvester", false, false),
                new ModelSpec(ValdaVik.BUILDER.get(), "builder_reclaimer", false, false)
        };
        int checked = 0;
        int tankChecked = 0;
        for (ModelSpec spec : specs) {
            int stateCount = 0;
            // -1 marks that no state has been seen yet; the first state's quad count then becomes
            // the count every later state of the same block must match.
            int referenceQuadCount = -1;
            // Collects the distinct facings seen so that the coverage check can require all four.
            EnumSet<Direction> facings = EnumSet.noneOf(Direction.class);
            for (BlockState state : spec.block().getStateDefinition().getPossibleStates()) {
                BlockStateModel model = result.blockStateModels().get(state);
                if (model == null || model == result.missingModels().block()) {
                    throw failure("Missing block model", state);
                }
                // getValue throws if the state lacks HORIZONTAL_FACING, so every listed block must
                // carry that property.
                Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
                facings.add(facing);
                // Fill levels are rounded up to the gauge's steps of four.
                int visualFill = spec.tank()
                        ? ((state.getValue(TankBlock.FILL) + 3) / 4) * 4
                        : 0;
                // For example, a fluid tank with FILL 5 gives visualFill (5 + 3) / 4 * 4 = 8 and
                // expects block/preview16/fluid_tank_fill_8, while FILL 0 expects
                // fluid_tank_fill_0.
                String frontTexture = TEXTURE_ROOT + spec.kind()
                        + (spec.tank() ? "_fill_" + visualFill : "_front");
                ArrayList<BlockStateModelPart> parts = new ArrayList<>();
                // A fixed seed makes weighted variants pick the same parts on every run, so quad
                // counts can be compared across states.
                model.collectParts(RandomSource.create(0L), parts);
                int quadCount = 0;
                int frontCount = 0;
                int gaugeCount = 0;
                int bandCount = 0;
                int padDisplayCount = 0;
                int padGlowCount = 0;
                Bounds bounds = new Bounds();
                for (BlockStateModelPart part : parts) {
                    // Index -1 maps to a null culling face, which holds the unculled quads; 0 to 5
                    // then cover each Direction, so every quad of the part is visited.
                    for (int face = -1; face < Direction.values().length; face++) {
                        Direction cullingFace = face < 0 ? null : Direction.values()[face];
                        for (BakedQuad quad : part.getQuads(cullingFace)) {
                            quadCount++;
                            SpriteContents contents = quad.materialInfo().sprite().contents();
                            Identifier textureId = contents.name();
                            String texture = textureId.getPath();
                            if (!textureId.getNamespace().equals("valdavik")
                                    || !texture.startsWith(TEXTURE_ROOT)) {
                                throw failure("Missing or unrelated native texture: " + textureId, state);
                            }
                            // Only the sprite's own pixel size is checked here; checkUv later
                            // relies on 16 texels spanning the sprite.
                            if (contents.width() != 16 || contents.height() != 16) {
                                throw failure("Texture is not native 16 x 16: " + textureId, state);
                            }

                            Bounds faceBounds = new Bounds();
                            for (int vertex = 0; vertex < 4; vertex++) {
                                Vector3fc position = quad.position(vertex);
                                float[] values = {position.x(), position.y(), position.z()};
                                for (float value : values) {
                                    // Each coordinate must lie in 0..1 and be a whole number of
                                    // sixteenths, e.g. 0.1875 * 16 = 3 passes while 0.2 * 16 = 3.2
                                    // fails.
                                    if (value < -EPSILON || value > 1.00001F
                                            || Math.abs(value * 16.0F - Math.round(value * 16.0F)) > EPSILON) {
                                        throw failure("Geometry leaves the one-block integer voxel grid", state);
                                    }
                                }
                                // bounds grows over the whole model for the final extent check,
                                // while faceBounds covers only this quad for UV sizing, display
                                // and gauge matching.
                                bounds.add(values);
                                faceBounds.add(values);
                            }
                            checkUv(quad, faceBounds, state);
                            // On the pad, the upward quad covering 2..14 pixels in X and Z at half
                            // height is the icon display and must use teleporter_pad_top; any quad
                            // that emits light must emit exactly 10.
                            if (spec.block() == ValdaVik.TELEPORTER.get()) {
                                if (quad.direction() == Direction.UP
                                        && faceBounds.matches(0.1250F, 0.5000F, 0.1250F,
                                        0.8750F, 0.5000F, 0.8750F)) {
                                    padDisplayCount++;
                                    if (!texture.equals(TEXTURE_ROOT + "teleporter_pad_top")) {
                                        throw failure("Teleporter icon display has an unrelated top texture", state);
                                    }
                                }
                                if (quad.materialInfo().lightEmission() > 0) {
                                    padGlowCount++;
                                    if (quad.materialInfo().lightEmission() != 10) {
                                        throw failure("Teleporter glow ports have incorrect emission", state);
                                    }
                                }
                            }
                            // The state's own front or fill texture must face FACING; any sibling
                            // front or fill texture is rejected, e.g. fluid_tank_fill_4 on a FILL
                            // 5 state that expects fill_8.
                            if (texture.equals(frontTexture)) {
                                frontCount++;
                                if (quad.direction() != facing) {
                                    throw failure("Front texture does not follow FACING", state);
                                }
                            } else if (texture.startsWith(TEXTURE_ROOT + spec.kind() + "_fill_")
                                    || texture.equals(TEXTURE_ROOT + spec.kind() + "_front")) {
                                throw failure("Incorrect front/fill texture: " + texture, state);
                            }
                            // The band texture is allowed only on linked specs, and only at
                            // emission 15.
                            if (texture.equals(TEXTURE_ROOT + "linked_fluid_tank_band")) {
                                bandCount++;
                                if (!spec.linked() || quad.materialInfo().lightEmission() != 15) {
                                    throw failure("Linked band is missing full light emission", state);
                                }
                            }
                            // Only tank specs look for a gauge, and a quad matched as the gauge
                            // must carry this state's fill texture.
                            if (spec.tank() && isGaugeFace(quad.direction(), facing, faceBounds)) {
                                gaugeCount++;
                                if (!texture.equals(frontTexture)) {
                                    throw failure("Gauge does not use this state's fill texture", state);
                                }
                            }
                        }
                    }
                }
                // Six quads or fewer counts as incomplete, and every state after the first must
                // have exactly the reference count.
                if (quadCount <= 6
                        || (referenceQuadCount >= 0 && quadCount != referenceQuadCount)) {
                    throw failure("Incomplete or inconsistent model geometry: " + quadCount + " quads", state);
                }
                referenceQuadCount = quadCount;
                // Tanks need exactly one gauge face; every block needs at least one front-textured
                // quad.
                if (frontCount == 0 || (spec.tank() && gaugeCount != 1)) {
                    throw failure("Missing front or incorrect visible gauge: " + gaugeCount, state);
                }
                // Band presence must equal the linked flag, so a linked spec with no band fails
                // just as a band on an unlinked spec does.
                if ((bandCount > 0) != spec.linked()) {
                    throw failure("Incorrect linked-band visibility", state);
                }
                if (spec.block() == ValdaVik.TELEPORTER.get()
                        && (padDisplayCount != 1 || padGlowCount == 0)) {
                    throw failure("Teleporter lacks its flat slab-height icon display or glowing ports", state);
                }
                // Tanks span 3/16 to 13/16 horizontally and other blocks the full block; the top
                // comes from spec.height(), which is 0.5 for the pad.
                float horizontalMin = spec.tank() ? 0.1875F : 0.0F;
                float horizontalMax = spec.tank() ? 0.8125F : 1.0F;
                if (!bounds.matches(horizontalMin, 0.0F, horizontalMin,
                        horizontalMax, spec.height(), horizontalMax)) {
                    throw failure("Incorrect native model bounds", state);
                }
                stateCount++;
                checked++;
                if (spec.tank()) {
                    tankChecked++;
                }
            }
            // Non-tank blocks must have exactly one state per facing, while tanks must expose 132
            // states.
            int expectedStates = spec.tank() ? 132 : 4;
            if (stateCount != expectedStates || facings.size() != 4) {
                throw new IllegalStateException("Incomplete directional/fill state coverage for "
                        + spec.kind() + ": " + stateCount + " states, " + facings.size() + " facings");
            }
            System.out.println("NATIVE MODEL CHECK PASSED: " + spec.kind()
                    + ", " + stateCount + " states, " + referenceQuadCount
                    + " baked quads per state.");
        }
        // Twelve specs give 2 tanks * 132 = 264 tank states plus 10 other blocks * 4 = 40, for 304
        // in total.
        if (checked != 304 || tankChecked != 264) {
            throw new IllegalStateException("Expected 304 machine/storage states including "
                    + "all 264 tank states and four half-height Teleporter Pad facings");
        }
        int itemChecked = 0;
        // Walks every registered item key and skips those outside the valdavik namespace.
        for (Identifier id : BuiltInRegistries.ITEM.keySet()) {
            if (!id.getNamespace().equals("valdavik")) {
                continue;
            }
            // A missing entry and the shared missing-model placeholder both count as unbound.
            ItemModel model = result.itemStackModels().get(id);
            if (model == null || model == result.missingModels().item()) {
                throw new IllegalStateException("Missing registered item model: " + id);
            }
            itemChecked++;
        }
        // Counts every registered item in the "valdavik" namespace, so adding or removing an
        // item changes this total.
        if (itemChecked != 53) {
            throw new IllegalStateException("Expected all 53 registered item model bindings");
        }
        System.out.println("NATIVE RESOURCE CHECK PASSED: " + checked
                + " directional/fill models; one-block voxel-grid geometry, 1:1 UVs, "
                + "native 16 x 16 textures, correct fronts/gauges, emissive linked bands "
                + "and all " + itemChecked + " registered item models.");
        // Both config specs must be loaded, or the check throws instead of going on.
        if (ModConfig.STARTUP_SPEC.isLoaded() && ModConfig.CLIENT_SPEC.isLoaded()) {
            // The miner's default destroy speed must equal the configured minerHardness.
            if (ValdaVik.MINER.get().defaultBlockState()
                    .getDestroySpeed(null, BlockPos.ZERO)
                    != ModConfig.startup("blocks.minerHardness")) {
                throw new IllegalStateException(
                        "Startup hardness setting did not reach the block registry");
            }
            System.out.println("CLIENT CONFIGURATION CHECK PASSED: native TOML loaded, startup block hardness applied before registry construction.");
            // Survey marker checks run only after all model and config checks have passed.
            SurveyMarkerGameChecks.run();
            // Stopping is queued on the client thread through execute instead of being called
            // directly from this handler.
            Minecraft.getInstance().execute(() -> Minecraft.getInstance().stop());
        } else {
            throw new IllegalStateException("Startup/client TOML did not load");
        }
    }

    /**
     * Maps each vertex's packed atlas UV back to sprite-local pixels by normalizing against the
     * sprite's U0..U1 and V0..V1 and scaling by 16. Each value must be a whole pixel in 0..16, and
     * a zero-width sprite yields a non-finite value, which also fails. The UV extents are then
     * compared with the quad's size in voxels.
     */
    private static void checkUv(BakedQuad quad, Bounds bounds, BlockState state) {
        TextureAtlasSprite sprite = quad.materialInfo().sprite();
        float minimumU = Float.POSITIVE_INFINITY;
        float minimumV = Float.POSITIVE_INFINITY;
        float maximumU = Float.NEGATIVE_INFINITY;
        float maximumV = Float.NEGATIVE_INFINITY;
        for (int vertex = 0; vertex < 4; vertex++) {
            float atlasU = UVPair.unpackU(quad.packedUV(vertex));
            float atlasV = UVPair.unpackV(quad.packedUV(vertex));
            float u = (atlasU - sprite.getU0()) / (sprite.getU1() - sprite.getU0()) * 16.0F;
            float v = (atlasV - sprite.getV0()) / (sprite.getV1() - sprite.getV0()) * 16.0F;
            if (!Float.isFinite(u) || !Float.isFinite(v)
                    || u < -UV_EPSILON || u > 16.0F + UV_EPSILON
                    || v < -UV_EPSILON || v > 16.0F + UV_EPSILON
                    || Math.abs(u - Math.round(u)) > UV_EPSILON
                    || Math.abs(v - Math.round(v)) > UV_EPSILON) {
                throw failure("UV coordinates leave the native pixel grid", state);
            }
            minimumU = Math.min(minimumU, u);
            maximumU = Math.max(maximumU, u);
            minimumV = Math.min(minimumV, v);
            maximumV = Math.max(maximumV, v);
        }
        // A face's two in-plane axes set its size: X faces span Z and Y, Y faces span X and Z, and
        // Z faces span X and Y.
        float width = switch (quad.direction().getAxis()) {
            case X -> bounds.span(2) * 16.0F;
            case Y, Z -> bounds.span(0) * 16.0F;
        };
        float height = switch (quad.direction().getAxis()) {
            case X, Z -> bounds.span(1) * 16.0F;
            case Y -> bounds.span(2) * 16.0F;
        };
        float uSpan = maximumU - minimumU;
        float vSpan = maximumV - minimumV;
        // Comparing the smaller and larger spans separately lets rotated UVs pass, e.g. a 4 x 8
        // voxel quad mapped to an 8 x 4 texel region.
        if (Math.abs(Math.min(uSpan, vSpan) - Math.min(width, height)) > UV_EPSILON
                || Math.abs(Math.max(uSpan, vSpan) - Math.max(width, height)) > UV_EPSILON) {
            throw failure("UV span is not one texture pixel per voxel", state);
        }
    }

    /**
     * A gauge is a quad whose normal equals FACING, spanning 0.25..0.75 in Y and 0.375..0.625
     * across, lying flat at 0.3125 or 0.6875 on the facing side's depth axis; any other normal or
     * facing returns false.
     */
    private static boolean isGaugeFace(Direction normal, Direction facing, Bounds bounds) {
        if (normal != facing || !bounds.axisMatches(1, 0.2500F, 0.7500F)) {
            return false;
        }
        return switch (facing) {
            case NORTH -> bounds.axisMatches(0, 0.3750F, 0.6250F)
                    && bounds.axisMatches(2, 0.3125F, 0.3125F);
            case SOUTH -> bounds.axisMatches(0, 0.3750F, 0.6250F)
                    && bounds.axisMatches(2, 0.6875F, 0.6875F);
            case EAST -> bounds.axisMatches(2, 0.3750F, 0.6250F)
                    && bounds.axisMatches(0, 0.6875F, 0.6875F);
            case WEST -> bounds.axisMatches(2, 0.3750F, 0.6250F)
                    && bounds.axisMatches(0, 0.3125F, 0.3125F);
            default -> false;
        };
    }

    /**
     * Appends the block state to the message so a thrown failure names the exact state that broke
     * the check.
     */
    private static IllegalStateException failure(String message, BlockState state) {
        return new IllegalStateException(message + ": " + state);
    }

    /**
     * The four-argument constructor defaults height to a full block, 1.0.
     */
    private record ModelSpec(Block block, String kind, boolean tank, boolean linked,
                             float height) {
        ModelSpec(Block block, String kind, boolean tank, boolean linked) {
            this(block, kind, tank, linked, 1.0F);
        }
    }

    /**
     * Running per-axis minimum and maximum over added positions; axes 0, 1 and 2 are X, Y and Z.
     */
    private static final class Bounds {
        /**
         * Infinite starting values let the first add set both min and max on each axis.
         */
        private final float[] min = {
                Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY
        };
        private final float[] max = {
                Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY
        };

        void add(float[] position) {
            for (int axis = 0; axis < 3; axis++) {
                min[axis] = Math.min(min[axis], position[axis]);
                max[axis] = Math.max(max[axis], position[axis]);
            }
        }

        float span(int axis) {
            return max[axis] - min[axis];
        }

        /**
         * Both ends must lie strictly within EPSILON of the expected values.
         */
        boolean axisMatches(int axis, float expectedMin, float expectedMax) {
            return Math.abs(min[axis] - expectedMin) < EPSILON
                    && Math.abs(max[axis] - expectedMax) < EPSILON;
        }

        boolean matches(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
            return axisMatches(0, minX, maxX) && axisMatches(1, minY, maxY)
                    && axisMatches(2, minZ, maxZ);
        }
    }
}
