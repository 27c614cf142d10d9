// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.client.renderer.item;

import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.jspecify.annotations.Nullable;

/** Looks items up in the baked item models; an item without one gets the missing model. */
public class ItemModelResolver {
    private final Supplier<Map<net.minecraft.resources.Identifier, ItemModel>> models;
    private final ItemModel missing;

    public ItemModelResolver(Supplier<Map<net.minecraft.resources.Identifier, ItemModel>> models, ItemModel missing) {
        this.models = models; this.missing = missing;
    }

    public void updateForTopItem(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context,
            @Nullable Level level, @Nullable LivingEntity entity, int seed) {
        state.clear();
        if (stack.isEmpty()) return;
        state.stack = stack.copy();
        state.context = context;
        state.model = models.get().getOrDefault(BuiltInRegistries.ITEM.getKey(stack.getItem()), missing);
    }
}
