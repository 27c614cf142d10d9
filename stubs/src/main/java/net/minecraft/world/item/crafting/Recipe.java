// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.world.item.crafting;

import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.level.Level;

/** A recipe over input I; its serializer saves and loads it. */
public interface Recipe<I extends RecipeInput> {
    boolean matches(I input, Level level);
    ItemStack assemble(I input);
    RecipeSerializer<? extends Recipe<I>> getSerializer();
    RecipeType<? extends Recipe<I>> getType();

    default boolean isSpecial() { return false; }
    default boolean showNotification() { return true; }
    default String group() { return ""; }
    default List<RecipeDisplay> display() { return List.of(); }

    record CommonInfo(boolean showNotification) {
        public static final com.mojang.serialization.MapCodec<CommonInfo> MAP_CODEC =
                com.mojang.serialization.Codec.BOOL.optionalFieldOf("show_notification", true).xmap(CommonInfo::new, CommonInfo::showNotification);
    }
}
