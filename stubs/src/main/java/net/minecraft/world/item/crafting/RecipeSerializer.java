// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** Reads a recipe kind from JSON (the map codec, after "type") and from the network. */
public final class RecipeSerializer<T extends Recipe<?>> {
    /**
     * Only these four kinds are registered here, so a file of any other type, such as
     * minecraft:smoking, fails to parse and is skipped; the game registers many more.
     */
    public static final RecipeSerializer<ShapedRecipe> SHAPED_RECIPE = register("crafting_shaped", ShapedRecipe.MAP_CODEC);
    public static final RecipeSerializer<ShapelessRecipe> SHAPELESS_RECIPE = register("crafting_shapeless", ShapelessRecipe.MAP_CODEC);
    public static final RecipeSerializer<SmeltingRecipe> SMELTING_RECIPE =
            register("smelting", AbstractCookingRecipe.cookingMapCodec(SmeltingRecipe::new, 200));
    public static final RecipeSerializer<BlastingRecipe> BLASTING_RECIPE =
            register("blasting", AbstractCookingRecipe.cookingMapCodec(BlastingRecipe::new, 100));

    private final MapCodec<T> codec;
    private final StreamCodec<RegistryFriendlyByteBuf, T> streamCodec;

    public RecipeSerializer(MapCodec<T> codec, StreamCodec<RegistryFriendlyByteBuf, T> streamCodec) {
        this.codec = codec;
        this.streamCodec = streamCodec;
    }

    public MapCodec<T> codec() { return codec; }

    /** Loads this class, so the vanilla serializers are registered. */
    public static void bootstrap() {}

    private static <T extends Recipe<?>> RecipeSerializer<T> register(String name, MapCodec<T> codec) {
        return Registry.register(BuiltInRegistries.RECIPE_SERIALIZER, "minecraft:" + name,
                new RecipeSerializer<>(codec, ByteBufCodecs.fromCodecWithRegistries(codec.codec())));
    }
}
