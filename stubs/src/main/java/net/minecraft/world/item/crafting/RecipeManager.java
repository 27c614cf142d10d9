// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/**
 * The server's recipes, read from data/<ns>/recipe/<path>.json on the classpath (the first time
 * they are asked for): "type" names a registered RecipeSerializer whose codec reads the rest.
 */
public class RecipeManager implements RecipeAccess {
    private RecipeMap recipes;
    private Map<ResourceKey<RecipePropertySet>, RecipePropertySet> propertySets;

    private final HolderLookup.Provider registries;

    public RecipeManager(HolderLookup.Provider registries) { this.registries = registries; }

    /**
     * Recipes are read from the classpath the first time any method needs them and kept until
     * reload() runs; in the game the manager is filled during a data pack reload instead.
     */
    private synchronized RecipeMap recipes() {
        if (recipes == null) reload();
        return recipes;
    }

    /** Reads every recipe file again; a file that fails to parse is reported and skipped. */
    public synchronized void reload() {
        RecipeSerializer.bootstrap();
        List<RecipeHolder<?>> loaded = new ArrayList<>();
        for (Map.Entry<Identifier, List<URL>> e : TagLoader.listResources("recipe").entrySet()) {
            URL url = e.getValue().getLast();
            try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                Recipe<?> recipe = parse(JsonParser.parseReader(r), registries);
                loaded.add(new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, e.getKey()), recipe));
            } catch (Exception ex) {
                System.err.println("Couldn't parse recipe " + e.getKey() + ": " + ex.getMessage());
            }
        }
        recipes = RecipeMap.create(loaded);
        propertySets = null;
    }

    /** A recipe from its JSON object. */
    public static Recipe<?> parse(JsonElement json, HolderLookup.Provider registries) {
        JsonObject object = json.getAsJsonObject();
        Identifier type = Identifier.parse(object.get("type").getAsString());
        RecipeSerializer<?> serializer = BuiltInRegistries.RECIPE_SERIALIZER.getOptional(type)
                .orElseThrow(() -> new IllegalArgumentException("Unknown recipe type " + type));
        return serializer.codec().codec().parse(registries == null ? JsonOps.INSTANCE : registries.createSerializationContext(JsonOps.INSTANCE), object).getOrThrow();
    }

    public RecipeMap recipeMap() { return recipes(); }
    public Optional<RecipeHolder<?>> byKey(ResourceKey<Recipe<?>> key) { return Optional.ofNullable(recipes().byKey(key)); }

    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        return recipes().getRecipesFor(type, input, level).findFirst();
    }

    /**
     * Only the furnace and blast-furnace input sets are built here, once per reload, so any other
     * key, such as the smoker's, gives EMPTY; the game also builds smoker, campfire and smithing
     * sets.
     */
    @Override public synchronized RecipePropertySet propertySet(ResourceKey<RecipePropertySet> key) {
        if (propertySets == null) {
            propertySets = Map.of(RecipePropertySet.FURNACE_INPUT, inputs(RecipeType.SMELTING),
                    RecipePropertySet.BLAST_FURNACE_INPUT, inputs(RecipeType.BLASTING));
        }
        return propertySets.getOrDefault(key, RecipePropertySet.EMPTY);
    }

    private RecipePropertySet inputs(RecipeType<? extends AbstractCookingRecipe> type) {
        Set<Item> items = new HashSet<>();
        for (RecipeHolder<? extends AbstractCookingRecipe> h : recipes().byType(type)) h.value().input().items().forEach(i -> items.add(i.value()));
        return new RecipePropertySet(Set.copyOf(items));
    }
}
