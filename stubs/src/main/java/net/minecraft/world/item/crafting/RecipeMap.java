// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Recipes by id and by type, in load order. */
public final class RecipeMap {
    public static final RecipeMap EMPTY = create(List.of());

    private final Map<ResourceKey<Recipe<?>>, RecipeHolder<?>> byKey = new LinkedHashMap<>();
    private final Map<RecipeType<?>, List<RecipeHolder<?>>> byType = new LinkedHashMap<>();

    private RecipeMap() {}

    public static RecipeMap create(Iterable<RecipeHolder<?>> recipes) {
        RecipeMap map = new RecipeMap();
        for (RecipeHolder<?> h : recipes) {
            // In this stub, a repeated id replaces the earlier entry in byKey but is listed twice
            // in byType. The game builds these maps with immutable builders, which throw on a
            // repeated id.
            map.byKey.put(h.id(), h);
            map.byType.computeIfAbsent(h.value().getType(), t -> new ArrayList<>()).add(h);
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> Collection<RecipeHolder<T>> byType(RecipeType<T> type) {
        return (Collection<RecipeHolder<T>>) (Collection<?>) byType.getOrDefault(type, List.of());
    }

    public RecipeHolder<?> byKey(ResourceKey<Recipe<?>> key) { return byKey.get(key); }
    public Collection<RecipeHolder<?>> values() { return byKey.values(); }

    public <I extends RecipeInput, T extends Recipe<I>> Stream<RecipeHolder<T>> getRecipesFor(RecipeType<T> type, I input, Level level) {
        return input.isEmpty() ? Stream.empty() : byType(type).stream().filter(h -> h.value().matches(input, level));
    }
}
