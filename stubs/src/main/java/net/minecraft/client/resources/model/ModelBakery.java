// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.client.resources.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Bakes the models found on the classpath: assets/<ns>/blockstates (variants or multipart) and the
 * block models' elements with their faces, uv, rotation, cullface and light_emission, textures
 * placed on a block atlas; assets/<ns>/items definitions give the item models. Anything without a
 * definition gets the missing model (a full cube).
 */
public final class ModelBakery {
    public record MissingModels(BlockStateModel block, ItemModel item) {}
    public record BakingResult(MissingModels missingModels, Map<BlockState, BlockStateModel> blockStateModels, Map<Identifier, ItemModel> itemStackModels) {}

    private static final AABB FLAT = new AABB(0, 0, 7.5 / 16, 1, 1, 8.5 / 16), CUBE = new AABB(0, 0, 0, 1, 1, 1);
    private final TextureAtlas atlas = new TextureAtlas(TextureAtlas.LOCATION_BLOCKS);
    private final Map<String, JsonObject> files = new HashMap<>();

    private ModelBakery() {}

    public static BakingResult bake() { return new ModelBakery().run(); }

    private BakingResult run() {
        BlockStateModel missingBlock = new BlockStateModel(List.of(List.of(cube(atlas.getSprite(Identifier.withDefaultNamespace("missingno"))))));
        MissingModels missing = new MissingModels(missingBlock, new ItemModel(Identifier.withDefaultNamespace("builtin/missing"), CUBE));
        Map<BlockState, BlockStateModel> states = new HashMap<>();
        for (Identifier id : BuiltInRegistries.BLOCK.keySet()) {
            Block block = BuiltInRegistries.BLOCK.getValue(id);
            // Definitions come from the classpath only; resource packs are never consulted as they
            // are by the game's resource manager.
            JsonObject definition = json("blockstates", id);
            for (BlockState state : block.getStateDefinition().getPossibleStates())
                states.put(state, definition == null ? missingBlock : stateModel(definition, state, missingBlock));
        }
        Map<Identifier, ItemModel> items = new HashMap<>();
        for (Identifier id : BuiltInRegistries.ITEM.keySet()) {
            JsonObject definition = json("items", id);
            // Takes the first model named anywhere in the item definition, ignoring its type,
            // conditions, selections and tints, where the game builds the item model those
            // describe.
            String model = definition == null ? null : findModel(definition.get("model"));
            if (model != null) items.put(id, new ItemModel(Identifier.parse(model), itemBounds(Identifier.parse(model))));
        }
        return new BakingResult(missing, Map.copyOf(states), Map.copyOf(items));
    }

    private JsonObject json(String folder, Identifier id) {
        String path = "assets/" + id.getNamespace() + "/" + folder + "/" + id.getPath() + ".json";
        return files.computeIfAbsent(path, p -> {
            try (InputStream in = ModelBakery.class.getClassLoader().getResourceAsStream(p)) {
                return in == null ? null : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (java.io.IOException | RuntimeException e) {
                throw new IllegalStateException("Cannot read " + p, e);
            }
        });
    }

    private static String findModel(JsonElement e) {
        if (e == null) return null;
        if (e.isJsonPrimitive()) return e.getAsString();
        if (e.isJsonArray()) { for (JsonElement c : e.getAsJsonArray()) { String m = findModel(c); if (m != null) return m; } return null; }
        JsonObject o = e.getAsJsonObject();
        if (o.has("model")) return findModel(o.get("model"));
        for (String key : o.keySet()) { String m = o.get(key).isJsonPrimitive() ? null : findModel(o.get(key)); if (m != null) return m; }
        return null;
    }

    private BlockStateModel stateModel(JsonObject definition, BlockState state, BlockStateModel missing) {
        List<List<BlockStateModelPart>> groups = new ArrayList<>();
        if (definition.has("variants")) {
            for (Map.Entry<String, JsonElement> e : definition.getAsJsonObject("variants").entrySet())
                if (matches(e.getKey(), state)) { groups.add(variants(e.getValue())); break; }
        } else if (definition.has("multipart")) {
            for (JsonElement c : definition.getAsJsonArray("multipart")) {
                JsonObject part = c.getAsJsonObject();
                if (!part.has("when") || when(part.getAsJsonObject("when"), state)) groups.add(variants(part.get("apply")));
            }
        }
        return groups.isEmpty() ? missing : new BlockStateModel(List.copyOf(groups));
    }

    private static String value(BlockState state, String name) {
        for (Property<?> p : state.getProperties()) if (p.getName().equals(name)) return name(state, p);
        return null;
    }

    private static <T extends Comparable<T>> String name(BlockState state, Property<T> p) { return p.getName(state.getValue(p)); }

    private static boolean matches(String key, BlockState state) {
        if (key.isEmpty()) return true;
        for (String pair : key.split(",")) {
            String[] kv = pair.split("=");
            if (!kv[1].equals(value(state, kv[0]))) return false;
        }
        return true;
    }

    private static boolean when(JsonObject when, BlockState state) {
        for (String key : when.keySet()) {
            JsonElement v = when.get(key);
            boolean ok;
            if (key.equals("OR") || key.equals("AND")) {
                ok = key.equals("AND");
                for (JsonElement c : v.getAsJsonArray()) if (when(c.getAsJsonObject(), state) != ok) { ok = !ok; break; }
            } else {
                String actual = value(state, key), expected = v.getAsString();
                boolean negate = expected.startsWith("!");
                ok = List.of((negate ? expected.substring(1) : expected).split("\\|")).contains(actual) != negate;
            }
            if (!ok) return false;
        }
        return true;
    }

    private List<BlockStateModelPart> variants(JsonElement e) {
        List<BlockStateModelPart> parts = new ArrayList<>();
        if (e.isJsonArray()) for (JsonElement c : e.getAsJsonArray()) parts.add(variant(c.getAsJsonObject()));
        else parts.add(variant(e.getAsJsonObject()));
        return parts;
    }

    /**
     * Only x, y and model are read: uvlock and weight are ignored, so uv stays fixed under
     * rotation and every variant is equally likely, unlike the game.
     */
    private BlockStateModelPart variant(JsonObject v) {
        Matrix4f rotation = new Matrix4f().translate(0.5F, 0.5F, 0.5F)
                .rotateY((float) Math.toRadians(-(v.has("y") ? v.get("y").getAsInt() : 0)))
                .rotateX((float) Math.toRadians(-(v.has("x") ? v.get("x").getAsInt() : 0))).translate(-0.5F, -0.5F, -0.5F);
        return bakeModel(Identifier.parse(v.get("model").getAsString()), rotation);
    }

    /** The model's elements and its textures, merged down its parent chain (children win). */
    private record Resolved(JsonArray elements, Map<String, String> textures, boolean blockParent) {}

    private Resolved resolve(Identifier model) {
        JsonArray elements = null;
        Map<String, String> textures = new HashMap<>();
        boolean blockParent = false;
        for (int depth = 0; model != null && depth < 32; depth++) {
            JsonObject json = json("models", model);
            // An unknown model ends the parent chain with whatever was merged so far, whereas the
            // game bakes the missing model in its place.
            if (json == null) { blockParent |= model.getPath().startsWith("block/"); break; }
            if (elements == null && json.has("elements")) elements = json.getAsJsonArray("elements");
            if (json.has("textures")) for (var t : json.getAsJsonObject("textures").entrySet()) textures.putIfAbsent(t.getKey(), t.getValue().getAsString());
            model = json.has("parent") ? Identifier.parse(json.get("parent").getAsString()) : null;
        }
        return new Resolved(elements, textures, blockParent);
    }

    /**
     * Display transforms are not read, so bounds are the raw geometry box in every display
     * context, unlike the game, which applies the model's display settings.
     */
    private AABB itemBounds(Identifier model) {
        Resolved r = resolve(model);
        if (r.elements() == null) return r.blockParent() ? CUBE : FLAT;
        double[] b = {1, 1, 1, 0, 0, 0};
        for (JsonElement e : r.elements()) {
            float[] from = vec(e.getAsJsonObject().getAsJsonArray("from")), to = vec(e.getAsJsonObject().getAsJsonArray("to"));
            for (int a = 0; a < 3; a++) { b[a] = Math.min(b[a], from[a]); b[a + 3] = Math.max(b[a + 3], to[a]); }
        }
        return new AABB(b[0], b[1], b[2], b[3], b[4], b[5]);
    }

    private static float[] vec(JsonArray a) { return new float[] {a.get(0).getAsFloat() / 16, a.get(1).getAsFloat() / 16, a.get(2).getAsFloat() / 16}; }

    private TextureAtlasSprite texture(String ref, Map<String, String> textures) {
        for (int i = 0; ref != null && ref.startsWith("#") && i < 16; i++) ref = textures.get(ref.substring(1));
        return atlas.getSprite(ref == null ? Identifier.withDefaultNamespace("missingno") : Identifier.parse(ref));
    }

    /**
     * The model's ambientocclusion flag is never read.
     */
    private BlockStateModelPart bakeModel(Identifier id, Matrix4f rotation) {
        Resolved model = resolve(id);
        Map<Direction, List<BakedQuad>> culled = new EnumMap<>(Direction.class);
        List<BakedQuad> unculled = new ArrayList<>();
        if (model.elements() != null) for (JsonElement e : model.elements()) {
            JsonObject element = e.getAsJsonObject();
            float[] from = vec(element.getAsJsonArray("from")), to = vec(element.getAsJsonArray("to"));
            int light = element.has("light_emission") ? element.get("light_emission").getAsInt() : 0;
            Matrix4f m = new Matrix4f(rotation);
            // The rescale flag is ignored; the game stretches a rotated element back to full span
            // when it is set.
            if (element.has("rotation")) {
                JsonObject r = element.getAsJsonObject("rotation");
                float[] o = vec(r.getAsJsonArray("origin"));
                float angle = (float) Math.toRadians(r.get("angle").getAsFloat());
                m.translate(o[0], o[1], o[2]);
                switch (r.get("axis").getAsString()) { case "x" -> m.rotateX(angle); case "y" -> m.rotateY(angle); default -> m.rotateZ(angle); }
                m.translate(-o[0], -o[1], -o[2]);
            }
            for (var f : element.getAsJsonObject("faces").entrySet()) {
                Direction side = Direction.byName(f.getKey());
                JsonObject face = f.getValue().getAsJsonObject();
                float[] uv = face.has("uv") ? uv(face.getAsJsonArray("uv")) : defaultUv(side, from, to);
                BakedQuad quad = quad(side, from, to, uv, face.has("rotation") ? face.get("rotation").getAsInt() : 0, m,
                        new BakedQuad.MaterialInfo(texture(face.get("texture").getAsString(), model.textures()), light,
                                face.has("tintindex") ? face.get("tintindex").getAsInt() : -1, !element.has("shade") || element.get("shade").getAsBoolean()));
                if (face.has("cullface")) culled.computeIfAbsent(rotate(m, Direction.byName(face.get("cullface").getAsString())), d -> new ArrayList<>()).add(quad);
                else unculled.add(quad);
            }
        }
        return new BlockStateModelPart(culled, unculled);
    }

    private static float[] uv(JsonArray a) { return new float[] {a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat(), a.get(3).getAsFloat()}; }

    private static float[] defaultUv(Direction side, float[] f, float[] t) {
        float[] a = {f[0] * 16, f[1] * 16, f[2] * 16}, b = {t[0] * 16, t[1] * 16, t[2] * 16};
        return switch (side) {
            case DOWN -> new float[] {a[0], 16 - b[2], b[0], 16 - a[2]};
            case UP -> new float[] {a[0], a[2], b[0], b[2]};
            case NORTH -> new float[] {16 - b[0], 16 - b[1], 16 - a[0], 16 - a[1]};
            case SOUTH -> new float[] {a[0], 16 - b[1], b[0], 16 - a[1]};
            case WEST -> new float[] {a[2], 16 - b[1], b[2], 16 - a[1]};
            case EAST -> new float[] {16 - b[2], 16 - b[1], 16 - a[2], 16 - a[1]};
        };
    }

    /** Corner order per face (0 = min, 1 = max on x, y, z), counter-clockwise seen from outside. */
    private static final int[][][] CORNERS = {
            {{0, 0, 1}, {0, 0, 0}, {1, 0, 0}, {1, 0, 1}}, {{0, 1, 0}, {0, 1, 1}, {1, 1, 1}, {1, 1, 0}},
            {{1, 1, 0}, {1, 0, 0}, {0, 0, 0}, {0, 1, 0}}, {{0, 1, 1}, {0, 0, 1}, {1, 0, 1}, {1, 1, 1}},
            {{0, 1, 0}, {0, 0, 0}, {0, 0, 1}, {0, 1, 1}}, {{1, 1, 1}, {1, 0, 1}, {1, 0, 0}, {1, 1, 0}}};

    private static BakedQuad quad(Direction side, float[] from, float[] to, float[] uv, int uvRotation, Matrix4f m, BakedQuad.MaterialInfo material) {
        Vector3fc[] positions = new Vector3fc[4];
        long[] uvs = new long[4];
        float[][] corners = {{uv[0], uv[1]}, {uv[0], uv[3]}, {uv[2], uv[3]}, {uv[2], uv[1]}};
        for (int i = 0; i < 4; i++) {
            int[] c = CORNERS[side.ordinal()][i];
            Vector3f p = m.transformPosition(new Vector3f(c[0] == 0 ? from[0] : to[0], c[1] == 0 ? from[1] : to[1], c[2] == 0 ? from[2] : to[2]));
            positions[i] = new Vector3f(snap(p.x), snap(p.y), snap(p.z));
            float[] corner = corners[(i + uvRotation / 90) % 4];
            uvs[i] = UVPair.pack(material.sprite().getU(corner[0] / 16), material.sprite().getV(corner[1] / 16));
        }
        return new BakedQuad(positions, uvs, rotate(m, side), material);
    }

    private static float snap(float v) { return Math.abs(v * 16 - Math.round(v * 16)) < 1e-4F ? Math.round(v * 16) / 16F : v; }

    private static Direction rotate(Matrix4f m, Direction side) {
        Vector3f n = m.transformDirection(new Vector3f(side.getStepX(), side.getStepY(), side.getStepZ()));
        Direction best = side;
        float dot = -2;
        for (Direction d : Direction.values()) {
            float v = n.x * d.getStepX() + n.y * d.getStepY() + n.z * d.getStepZ();
            if (v > dot) { dot = v; best = d; }
        }
        return best;
    }

    private BlockStateModelPart cube(TextureAtlasSprite sprite) {
        List<BakedQuad> quads = new ArrayList<>();
        for (Direction d : Direction.values())
            quads.add(quad(d, new float[] {0, 0, 0}, new float[] {1, 1, 1}, new float[] {0, 0, 16, 16}, 0, new Matrix4f(), new BakedQuad.MaterialInfo(sprite, 0, -1, true)));
        return new BlockStateModelPart(Map.of(), List.copyOf(quads));
    }
}
