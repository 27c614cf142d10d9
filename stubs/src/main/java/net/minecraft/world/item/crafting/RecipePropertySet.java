// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.world.item.crafting;

import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** The items some recipes accept as input (e.g. everything a furnace can cook). */
public final class RecipePropertySet {
    public static final ResourceKey<? extends Registry<RecipePropertySet>> TYPE_KEY =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("recipe_property_set"));
    public static final ResourceKey<RecipePropertySet> FURNACE_INPUT = key("furnace_input");
    public static final ResourceKey<RecipePropertySet> BLAST_FURNACE_INPUT = key("blast_furnace_input");
    public static final RecipePropertySet EMPTY = new RecipePropertySet(Set.of());

    private final Set<Item> items;

    RecipePropertySet(Set<Item> items) { this.items = items; }

    private static ResourceKey<RecipePropertySet> key(String name) { return ResourceKey.create(TYPE_KEY, Identifier.withDefaultNamespace(name)); }

    public boolean test(ItemStack stack) { return items.contains(stack.getItem()); }
}
