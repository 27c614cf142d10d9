// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.display.FurnaceRecipeDisplay;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.level.Level;

/** One input cooked into one result over some ticks (smelting, blasting). */
public abstract class AbstractCookingRecipe implements Recipe<SingleRecipeInput> {
    public record CookingBookInfo(CookingBookCategory category, String group) {}

    @FunctionalInterface
    public interface Factory<T extends AbstractCookingRecipe> {
        T create(Recipe.CommonInfo common, CookingBookInfo book, Ingredient input, ItemStackTemplate result, float experience, int ticks);
    }

    private final Recipe.CommonInfo common;
    private final CookingBookInfo book;
    private final Ingredient input;
    private final ItemStackTemplate result;
    private final float experience;
    private final int cookingTime;

    protected AbstractCookingRecipe(Recipe.CommonInfo common, CookingBookInfo book, Ingredient input, ItemStackTemplate result,
            float experience, int cookingTime) {
        this.common = common; this.book = book; this.input = input; this.result = result;
        this.experience = experience; this.cookingTime = cookingTime;
    }

    /** JSON: group, category, ingredient, result, experience, cookingtime (defaultTicks when absent). */
    protected static <T extends AbstractCookingRecipe> MapCodec<T> cookingMapCodec(Factory<T> factory, int defaultTicks) {
        return RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.BOOL.optionalFieldOf("show_notification", true).forGetter((T r) -> r.showNotification()),
                Codec.STRING.optionalFieldOf("group", "").forGetter((T r) -> r.group()),
                CookingBookCategory.CODEC.optionalFieldOf("category", CookingBookCategory.MISC).forGetter((T r) -> r.category()),
                Ingredient.CODEC.fieldOf("ingredient").forGetter((T r) -> r.input()),
                ItemStackTemplate.CODEC.fieldOf("result").forGetter((T r) -> r.result()),
                Codec.FLOAT.optionalFieldOf("experience", 0.0F).forGetter((T r) -> r.experience()),
                Codec.INT.optionalFieldOf("cookingtime", defaultTicks).forGetter((T r) -> r.cookingTime()))
                .apply(i, (notify, group, category, input, result, xp, ticks) ->
                        factory.create(new Recipe.CommonInfo(notify), new CookingBookInfo(category, group), input, result, xp, ticks)));
    }

    protected static <T extends AbstractCookingRecipe> StreamCodec<RegistryFriendlyByteBuf, T> cookingStreamCodec(Factory<T> factory) {
        // This stub sends the recipe over the network in its saved codec form, unlike the game's
        // cooking serializers, which write each field with its own stream codec.
        return ByteBufCodecs.fromCodecWithRegistries(cookingMapCodec(factory, 200).codec());
    }

    public Ingredient input() { return input; }
    public ItemStackTemplate result() { return result; }
    public float experience() { return experience; }
    public int cookingTime() { return cookingTime; }
    public CookingBookCategory category() { return book.category(); }
    @Override public String group() { return book.group(); }
    @Override public boolean showNotification() { return common.showNotification(); }

    @Override public boolean matches(SingleRecipeInput input, Level level) { return this.input.test(input.item()); }
    @Override public ItemStack assemble(SingleRecipeInput input) { return result.create(); }

    /** The block shown as where this recipe is made. */
    protected abstract Item furnaceIcon();

    @Override public List<RecipeDisplay> display() {
        return List.of(new FurnaceRecipeDisplay(input.display(), SlotDisplay.AnyFuel.INSTANCE,
                new SlotDisplay.ItemStackSlotDisplay(result), new SlotDisplay.ItemSlotDisplay(furnaceIcon()), cookingTime, experience));
    }

    @Override public abstract RecipeSerializer<? extends AbstractCookingRecipe> getSerializer();
    @Override public abstract RecipeType<? extends AbstractCookingRecipe> getType();
}
