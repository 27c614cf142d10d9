// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.core.registries;

import java.util.function.Consumer;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;

/** Stand-in: every registry of the run lives here, indexed in REGISTRY by its key's id (insertion order). */
public final class BuiltInRegistries {
    public static final Registry<Registry<?>> REGISTRY = new MappedRegistry<>(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("root")));
    public static final Registry<Block> BLOCK = create(Registries.BLOCK, "air");
    public static final Registry<Item> ITEM = create(Registries.ITEM, "air");
    public static final Registry<Fluid> FLUID = create(Registries.FLUID, "empty");
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = registry(Registries.BLOCK_ENTITY_TYPE);
    public static final Registry<MenuType<?>> MENU = registry(Registries.MENU);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = registry(Registries.PARTICLE_TYPE);
    public static final Registry<RecipeSerializer<?>> RECIPE_SERIALIZER = registry(Registries.RECIPE_SERIALIZER);
    public static final Registry<RecipeType<?>> RECIPE_TYPE = registry(Registries.RECIPE_TYPE);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = registry(Registries.CREATIVE_MODE_TAB);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = registry(Registries.DATA_COMPONENT_TYPE);
    public static final Registry<TicketType> TICKET_TYPE = registry(Registries.TICKET_TYPE);
    public static final Registry<Consumer<GameTestHelper>> TEST_FUNCTION = registry(Registries.TEST_FUNCTION);
    /** Stand-in: the game keeps enchantments in a data-driven registry; here they are plain entries (Enchantments fills it). */
    public static final Registry<Enchantment> ENCHANTMENT = registry(Registries.ENCHANTMENT);

    private BuiltInRegistries() {}

    /**
     * Adds the new registry to REGISTRY empty. The game instead takes a bootstrap that fills each
     * registry with its own entries and freezes them all once loading ends; nothing here does
     * either.
     */
    private static <T> Registry<T> create(ResourceKey<? extends Registry<T>> key, String defaultPath) {
        MappedRegistry<T> r = new MappedRegistry<>(key, defaultPath == null ? null : Identifier.withDefaultNamespace(defaultPath));
        REGISTRY.registerValue(key.identifier(), r);
        return r;
    }

    /** Stand-in: the registry for a key, created empty on first use (e.g. Registries.ENCHANTMENT). */
    @SuppressWarnings("unchecked")
    public static synchronized <T> Registry<T> registry(ResourceKey<? extends Registry<? extends T>> key) {
        Registry<?> r = REGISTRY.getValue(key.identifier());
        return r != null ? (Registry<T>) r : create((ResourceKey<? extends Registry<T>>) key, null);
    }
}
