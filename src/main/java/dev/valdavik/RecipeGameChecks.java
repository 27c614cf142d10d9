/*
 * Verifies in a running server that the loaded crafting recipes for the valdavik items behave as
 * intended, throwing on the first failure. run hands check one 3x3 grid per item name, given as
 * registry ids row by row. check turns the ids into stacks, confirms a recipe with id
 * valdavik:<name> is loaded, then handles the grid one of two ways depending on whether the name
 * is a tiered speed, efficiency or area upgrade. A tier grid must be matched by exactly that
 * recipe and yield one of the item. Any other grid is an old pattern that must no longer yield the
 * item, and the remaining checks for it go to ProgressionRecipeGameChecks.check. The success line
 * prints only after every grid and ProgressionRecipeGameChecks.run finish without throwing.
 */
package dev.valdavik;

import java.util.ArrayList;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;

public final class RecipeGameChecks {
    /**
     * Each array lists the nine slots left to right, top to bottom, so index 4 is the centre slot
     * and indices 0, 2, 6 and 8 are the corners.
     */
    public static void run(ServerLevel level) {
        // Tier grids such as this one put the upgrade material in the centre and ring it with
        // eight copies of the previous tier: eight gold speed upgrades around a diamond must give
        // the diamond speed upgrade.
        check(level, "diamond_speed_upgrade", new String[]{
                "valdavik:gold_speed_upgrade", "valdavik:gold_speed_upgrade", "valdavik:gold_speed_upgrade",
                "valdavik:gold_speed_upgrade", "minecraft:diamond", "valdavik:gold_speed_upgrade",
                "valdavik:gold_speed_upgrade", "valdavik:gold_speed_upgrade", "valdavik:gold_speed_upgrade"
        });
        check(level, "netherite_speed_upgrade", new String[]{
                "valdavik:diamond_speed_upgrade", "valdavik:diamond_speed_upgrade", "valdavik:diamond_speed_upgrade",
                "valdavik:diamond_speed_upgrade", "minecraft:netherite_ingot", "valdavik:diamond_speed_upgrade",
                "valdavik:diamond_speed_upgrade", "valdavik:diamond_speed_upgrade", "valdavik:diamond_speed_upgrade"
        });
        check(level, "diamond_efficiency_upgrade", new String[]{
                "valdavik:gold_efficiency_upgrade", "valdavik:gold_efficiency_upgrade", "valdavik:gold_efficiency_upgrade",
                "valdavik:gold_efficiency_upgrade", "minecraft:diamond", "valdavik:gold_efficiency_upgrade",
                "valdavik:gold_efficiency_upgrade", "valdavik:gold_efficiency_upgrade", "valdavik:gold_efficiency_upgrade"
        });
        check(level, "netherite_efficiency_upgrade", new String[]{
                "valdavik:diamond_efficiency_upgrade", "valdavik:diamond_efficiency_upgrade", "valdavik:diamond_efficiency_upgrade",
                "valdavik:diamond_efficiency_upgrade", "minecraft:netherite_ingot", "valdavik:diamond_efficiency_upgrade",
                "valdavik:diamond_efficiency_upgrade", "valdavik:diamond_efficiency_upgrade", "valdavik:diamond_efficiency_upgrade"
        });
        check(level, "diamond_area_upgrade", new String[]{
                "valdavik:gold_area_upgrade", "valdavik:gold_area_upgrade", "valdavik:gold_area_upgrade",
                "valdavik:gold_area_upgrade", "minecraft:diamond", "valdavik:gold_area_upgrade",
                "valdavik:gold_area_upgrade", "valdavik:gold_area_upgrade", "valdavik:gold_area_upgrade"
        });
        // The netherite tier repeats the pattern one step up: eight diamond-tier upgrades around a
        // netherite ingot.
        check(level, "netherite_area_upgrade", new String[]{
                "valdavik:diamond_area_upgrade", "valdavik:diamond_area_upgrade", "valdavik:diamond_area_upgrade",
                "valdavik:diamond_area_upgrade", "minecraft:netherite_ingot", "valdavik:diamond_area_upgrade",
                "valdavik:diamond_area_upgrade", "valdavik:diamond_area_upgrade", "valdavik:diamond_area_upgrade"
        });
        // Iron tiers start from the untiered items ringed around an iron ingot, and gold tiers
        // ring iron-tier items around a gold ingot, so the chain runs base, iron, gold, diamond,
        // netherite.
        check(level, "iron_area_upgrade", new String[]{
                "valdavik:area_upgrade", "valdavik:area_upgrade", "valdavik:area_upgrade",
                "valdavik:area_upgrade", "minecraft:iron_ingot", "valdavik:area_upgrade",
                "valdavik:area_upgrade", "valdavik:area_upgrade", "valdavik:area_upgrade"
        });
        check(level, "gold_area_upgrade", new String[]{
                "valdavik:iron_area_upgrade", "valdavik:iron_area_upgrade", "valdavik:iron_area_upgrade",
                "valdavik:iron_area_upgrade", "minecraft:gold_ingot", "valdavik:iron_area_upgrade",
                "valdavik:iron_area_upgrade", "valdavik:iron_area_upgrade", "valdavik:iron_area_upgrade"
        });
        check(level, "iron_speed_upgrade", new String[]{
                "valdavik:speed_upgrade", "valdavik:speed_upgrade", "valdavik:speed_upgrade",
                "valdavik:speed_upgrade", "minecraft:iron_ingot", "valdavik:speed_upgrade",
                "valdavik:speed_upgrade", "valdavik:speed_upgrade", "valdavik:speed_upgrade"
        });
        check(level, "gold_speed_upgrade", new String[]{
                "valdavik:iron_speed_upgrade", "valdavik:iron_speed_upgrade", "valdavik:iron_speed_upgrade",
                "valdavik:iron_speed_upgrade", "minecraft:gold_ingot", "valdavik:iron_speed_upgrade",
                "valdavik:iron_speed_upgrade", "valdavik:iron_speed_upgrade", "valdavik:iron_speed_upgrade"
        });
        // The iron efficiency tier is ringed with energy_efficiency items, unlike speed and area,
        // whose iron tiers are ringed with speed_upgrade and area_upgrade.
        check(level, "iron_efficiency_upgrade", new String[]{
                "valdavik:energy_efficiency", "valdavik:energy_efficiency", "valdavik:energy_efficiency",
                "valdavik:energy_efficiency", "minecraft:iron_ingot", "valdavik:energy_efficiency",
                "valdavik:energy_efficiency", "valdavik:energy_efficiency", "valdavik:energy_efficiency"
        });
        check(level, "gold_efficiency_upgrade", new String[]{
                "valdavik:iron_efficiency_upgrade", "valdavik:iron_efficiency_upgrade", "valdavik:iron_efficiency_upgrade",
                "valdavik:iron_efficiency_upgrade", "minecraft:gold_ingot", "valdavik:iron_efficiency_upgrade",
                "valdavik:iron_efficiency_upgrade", "valdavik:iron_efficiency_upgrade", "valdavik:iron_efficiency_upgrade"
        });
        // From here on no name fits the tier pattern in check, so these grids must not produce
        // their item. A grid that matches nothing, or matches a recipe with a different output,
        // passes.
        check(level, "chunk_miner", new String[]{
                "minecraft:iron_ingot", "minecraft:redstone", "minecraft:iron_ingot",
                "minecraft:iron_pickaxe", "minecraft:chest", "minecraft:hopper",
                "minecraft:iron_ingot", "minecraft:redstone", "minecraft:iron_ingot"
        });
        check(level, "fluid_recovery", new String[]{
                "minecraft:iron_ingot", "minecraft:glass", "minecraft:iron_ingot",
                "minecraft:redstone", "minecraft:bucket", "minecraft:redstone",
                "minecraft:iron_ingot", "minecraft:glass", "minecraft:iron_ingot"
        });
        check(level, "tank_expansion", new String[]{
                "minecraft:iron_ingot", "minecraft:glass", "minecraft:iron_ingot",
                "minecraft:glass", "minecraft:bucket", "minecraft:glass",
                "minecraft:iron_ingot", "minecraft:glass", "minecraft:iron_ingot"
        });
        // area_upgrade, speed_upgrade and energy_efficiency have no metal prefix, so they also
        // fail the tier regex and take the obsolete-pattern branch, even though they are the base
        // items of the tier chains above.
        check(level, "area_upgrade", new String[]{
                "minecraft:iron_ingot", "minecraft:paper", "minecraft:iron_ingot",
                "minecraft:redstone", "minecraft:map", "minecraft:redstone",
                "minecraft:iron_ingot", "minecraft:paper", "minecraft:iron_ingot"
        });
        check(level, "speed_upgrade", new String[]{
                "minecraft:iron_ingot", "minecraft:redstone", "minecraft:iron_ingot",
                "minecraft:redstone", "minecraft:sugar", "minecraft:redstone",
                "minecraft:iron_ingot", "minecraft:redstone", "minecraft:iron_ingot"
        });
        check(level, "energy_efficiency", new String[]{
                "minecraft:iron_ingot", "minecraft:redstone", "minecraft:iron_ingot",
                "minecraft:redstone", "minecraft:copper_ingot", "minecraft:redstone",
                "minecraft:iron_ingot", "minecraft:redstone", "minecraft:iron_ingot"
        });
        check(level, "storage_chest", new String[]{
                "minecraft:iron_ingot", "minecraft:iron_ingot", "minecraft:iron_ingot",
                "minecraft:iron_ingot", "minecraft:chest", "minecraft:iron_ingot",
                "minecraft:iron_ingot", "minecraft:iron_ingot", "minecraft:iron_ingot"
        });
        check(level, "fluid_tank", new String[]{
                "minecraft:iron_ingot", "minecraft:glass", "minecraft:iron_ingot",
                "minecraft:glass", "minecraft:bucket", "minecraft:glass",
                "minecraft:iron_ingot", "minecraft:redstone", "minecraft:iron_ingot"
        });
        // Cells naming minecraft:air become empty slots in check, so only the middle column
        // (pearl, storage chest, redstone) is occupied in this grid and the next.
        check(level, "interdimensional_chest", new String[]{
                "minecraft:air", "minecraft:ender_pearl", "minecraft:air",
                "minecraft:air", "valdavik:storage_chest", "minecraft:air",
                "minecraft:air", "minecraft:redstone", "minecraft:air"
        });
        check(level, "interdimensional_tank", new String[]{
                "minecraft:air", "minecraft:ender_pearl", "minecraft:air",
                "minecraft:air", "valdavik:fluid_tank", "minecraft:air",
                "minecraft:air", "minecraft:redstone", "minecraft:air"
        });
        check(level, "filter_module", new String[]{
                "minecraft:iron_ingot", "minecraft:redstone", "minecraft:iron_ingot",
                "minecraft:redstone", "minecraft:hopper", "minecraft:redstone",
                "minecraft:iron_ingot", "minecraft:redstone", "minecraft:iron_ingot"
        });
        check(level, "void_module", new String[]{
                "minecraft:iron_ingot", "minecraft:redstone", "minecraft:iron_ingot",
                "minecraft:redstone", "minecraft:lava_bucket", "minecraft:redstone",
                "minecraft:iron_ingot", "minecraft:redstone", "minecraft:iron_ingot"
        });
        check(level, "fluid_processor", new String[]{
                "minecraft:iron_ingot", "minecraft:bucket", "minecraft:iron_ingot",
                "minecraft:redstone", "minecraft:furnace", "minecraft:redstone",
                "minecraft:iron_ingot", "minecraft:bucket", "minecraft:iron_ingot"
        });
        check(level, "processing_mill", new String[]{
                "minecraft:iron_ingot", "minecraft:piston", "minecraft:iron_ingot",
                "minecraft:redstone", "minecraft:furnace", "minecraft:redstone",
                "minecraft:iron_ingot", "minecraft:iron_ingot", "minecraft:iron_ingot"
        });
        check(level, "harvester", new String[]{
                "minecraft:iron_ingot", "minecraft:iron_hoe", "minecraft:iron_ingot",
                "minecraft:redstone", "minecraft:chest", "minecraft:redstone",
                "minecraft:iron_ingot", "minecraft:iron_ingot", "minecraft:iron_ingot"
        });
        check(level, "builder_reclaimer", new String[]{
                "minecraft:iron_ingot", "minecraft:piston", "minecraft:iron_ingot",
                "minecraft:redstone", "minecraft:crafting_table", "minecraft:redstone",
                "minecraft:iron_ingot", "minecraft:iron_ingot", "minecraft:iron_ingot"
        });
        check(level, "shape_card", new String[]{
                "minecraft:paper", "minecraft:redstone", "minecraft:paper",
                "minecraft:paper", "minecraft:map", "minecraft:paper",
                "minecraft:paper", "minecraft:paper", "minecraft:paper"
        });
        // Reached only if every grid above passed, because each failing check throws before
        // returning.
        ProgressionRecipeGameChecks.run(level);
        System.out.println("RECIPE CHECK PASSED: preserved tier recipes, resource-loaded progression recipes and rejected obsolete cheap patterns.");
    }

    /**
     * name is both the recipe path and the item path under the valdavik namespace. The output is
     * compared against the item registered under the recipe's own id.
     */
    private static void check(ServerLevel level, String name, String[] cells) {
        // Stacks are added in the array's order, so cells[0..2] form the top row of the input and
        // cells[4] its centre.
        var stacks = new ArrayList<ItemStack>();
        for (String id : cells) {
            Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
            // Air ids become ItemStack.EMPTY so those cells count as empty slots of the grid
            // rather than as an item.
            stacks.add(item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item));
        }
        // Width and height are fixed at 3, so each cells array passed in supplies exactly nine
        // ids.
        var input = CraftingInput.of(3, 3, stacks);
        Identifier expected = Identifier.fromNamespaceAndPath("valdavik", name);
        var manager = level.getServer().getRecipeManager();
        // The recipe is looked up by its id in the recipe registry, independently of the grid, and
        // both branches below need it to be loaded.
        Optional<RecipeHolder<?>> loaded = manager.byKey(ResourceKey.create(Registries.RECIPE, expected));
        if (loaded.isEmpty()) throw new AssertionError("Recipe not loaded: " + expected);
        // String.matches requires the whole name to fit, so diamond_speed_upgrade goes past this
        // block to the exact-match checks, while speed_upgrade or chunk_miner enters it.
        if (!name.matches("(iron|gold|diamond|netherite)_(speed|efficiency|area)_upgrade")) {
            // Here the grid is a superseded pattern, so a match is acceptable as long as the
            // matched recipe assembles a different item.
            Optional<RecipeHolder<CraftingRecipe>> old = manager.getRecipeFor(RecipeType.CRAFTING, input, level);
            // Fails only when some recipe matches and its assembled output is the expected item.
            // An empty lookup maps to false and passes.
            if (old.map(recipe -> recipe.value().assemble(input).is(BuiltInRegistries.ITEM.getValue(expected))).orElse(false)) {
                throw new AssertionError("Obsolete cheap recipe still crafts progression item: " + expected);
            }
            // The progression item's own checks are delegated, and the early return keeps the
            // exact-match assertions below for tier upgrades only.
            ProgressionRecipeGameChecks.check(level, name);
            return;
        }
        // orElseThrow raises NoSuchElementException rather than AssertionError when no crafting
        // recipe accepts the grid.
        var matched = manager.getRecipeFor(RecipeType.CRAFTING, input, level).orElseThrow();
        // A grid can satisfy a recipe other than the named one. Comparing ids catches that even
        // when both recipes produce the same item.
        if (!matched.id().identifier().equals(expected)) throw new AssertionError("Wrong matching recipe: " + expected);
        ItemStack result = matched.value().assemble(input);
        // The count must be exactly 1, so a recipe yielding two of the right item still fails.
        if (!result.is(BuiltInRegistries.ITEM.getValue(expected)) || result.getCount() != 1) {
            throw new AssertionError("Wrong crafting output: " + expected);
        }
    }
}
