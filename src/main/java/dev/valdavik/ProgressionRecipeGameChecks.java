/*
 * Checks the mod's crafting progression against the live server. Each recipe is read from its JSON
 * resource on the classpath and rebuilt into a 3x3 grid of item stacks. That grid is given to the
 * server's RecipeManager, which must return the same recipe and exactly one of the expected item.
 * The same grids are then used for further checks: plates, circuits and cores are swapped for raw
 * materials, ingredient counts are checked per item, and direct plate recipes and machine tags are
 * inspected. run is the entry point, and any failed requirement throws an AssertionError, so the
 * success line is printed only when every check passes.
 */
package dev.valdavik;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.enchantment.Enchantment;

/** Rebuilds every crafting grid from its real JSON recipe and asks the server's RecipeManager to craft it. */
public final class ProgressionRecipeGameChecks {
    /**
     * These registry id strings serve two purposes: they are the switch labels in
     * noCheapSubstitution, and they are the keys of the requirement maps passed to counts, so each
     * one must match the item's full registry key exactly.
     */
    private static final String IRON_PLATE = "valdavik:compressed_iron_plate";
    private static final String DIAMOND_PLATE = "valdavik:compressed_diamond_plate";
    private static final String BASIC_CIRCUIT = "valdavik:basic_control_circuit";
    private static final String ADVANCED_CIRCUIT = "valdavik:advanced_control_circuit";
    private static final String BASIC_CORE = "valdavik:basic_machine_core";
    private static final String ADVANCED_CORE = "valdavik:advanced_machine_core";
    /**
     * The groups let run both list every recipe id and apply one shared ingredient requirement to
     * all members of a group.
     */
    private static final String[] BASE_MACHINES = {
            "electric_smelter", "processing_mill", "fluid_processor", "harvester", "fluid_tank", "storage_chest"
    };
    private static final String[] ADVANCED_MACHINES = {"chunk_miner", "builder_reclaimer"};
    private static final String[] LINKED_MACHINES = {"interdimensional_chest", "interdimensional_tank"};
    private static final String[] MODULES = {
            "electric_conversion_upgrade", "fluid_recovery", "tank_expansion", "area_upgrade",
            "speed_upgrade", "energy_efficiency", "dirt_replacement_upgrade", "sand_crusher_upgrade",
            "gravel_crusher_upgrade", "filter_module", "void_module", "fertilizer_module", "irrigation_module"
    };
    private static final String[] BOOKS = {
            "silk_touch_upgrade", "fortune_1_upgrade", "fortune_2_upgrade", "fortune_3_upgrade"
    };

    /**
     * Failures are thrown rather than returned, so the first requirement that does not hold ends
     * the whole run.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }

    /**
     * A missing resource makes getResourceAsStream return null, and that is reported through
     * require; a read failure is rethrown as an AssertionError that keeps the cause.
     */
    private static JsonObject definition(String id) {
        String resource = "/data/valdavik/recipe/" + id + ".json";
        try (InputStream stream = ProgressionRecipeGameChecks.class.getResourceAsStream(resource)) {
            require(stream != null, "Missing crafting resource: " + resource);
            try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(reader).getAsJsonObject();
            }
        } catch (IOException exception) {
            throw new AssertionError("Cannot read crafting resource: " + resource, exception);
        }
    }

    /**
     * The grid is built in row-major order, so the cell in row r and column c is at index 3r + c.
     * A space becomes an empty stack. A string key becomes the item's default instance, and an
     * object key must be the custom enchanted-book type, which becomes an enchanted book carrying
     * that enchantment and level.
     */
    public static java.util.ArrayList<ItemStack> cells(ServerLevel level, String id) {
        JsonObject document = definition(id);
        JsonArray pattern = document.getAsJsonArray("pattern");
        JsonObject key = document.getAsJsonObject("key");
        // Only full 3x3 patterns are accepted, so the result always has exactly 9 entries to match
        // CraftingInput.of(3, 3, ...) in check and noCheapSubstitution.
        require(pattern.size() == 3, "Progression recipes use an explicit3x3 pattern: " + id);
        java.util.ArrayList<ItemStack> cells = new java.util.ArrayList<>();
        for (JsonElement rowElement : pattern) {
            String row = rowElement.getAsString();
            require(row.length() == 3, "Progression recipe row is3cells: " + id);
            for (char symbol : row.toCharArray()) {
                if (symbol == ' ') {
                    cells.add(ItemStack.EMPTY);
                } else {
                    JsonElement ingredient = key.get(String.valueOf(symbol));
                    if (ingredient.isJsonPrimitive()) {
                        Identifier identity = Identifier.parse(ingredient.getAsString());
                        Item item = BuiltInRegistries.ITEM.getValue(identity);
                        // An unknown id resolves to Items.AIR here, so comparing with AIR is how
                        // an unregistered ingredient is detected.
                        require(item != Items.AIR, "Progression ingredient is registered: " + id + " -> " + identity);
                        cells.add(item.getDefaultInstance());
                    } else {
                        JsonObject advanced = ingredient.getAsJsonObject();
                        require(advanced.get("neoforge:ingredient_type").getAsString().equals("valdavik:enchanted_book"),
                                "Only the custom validated enchanted-book ingredient is used: " + id);
                        // Enchantments are looked up through the level's registry access, and
                        // getOrThrow fails if the named enchantment is not registered.
                        Holder.Reference<Enchantment> enchantment = level.registryAccess()
                                .lookupOrThrow(Registries.ENCHANTMENT)
                                .getOrThrow(ResourceKey.create(Registries.ENCHANTMENT,
                                        Identifier.parse(advanced.get("enchantment").getAsString())));
                        ItemStack book = Items.ENCHANTED_BOOK.getDefaultInstance();
                        book.enchant(enchantment, advanced.get("level").getAsInt());
                        cells.add(book);
                    }
                }
            }
        }
        return cells;
    }

    /**
     * Passes only when three things hold. The recipe exists under valdavik:id, the rebuilt grid
     * matches that same recipe rather than another one, and it assembles exactly one of the item
     * whose id equals the recipe id.
     */
    public static void check(ServerLevel level, String id) {
        Identifier recipeId = Identifier.fromNamespaceAndPath("valdavik", id);
        RecipeManager recipes = level.getServer().getRecipeManager();
        require(recipes.byKey(ResourceKey.create(Registries.RECIPE, recipeId)).isPresent(),
                "Resource-loaded progression recipe exists: " + recipeId);
        CraftingInput input = CraftingInput.of(3, 3, cells(level, id));
        // getRecipeFor returns whichever recipe matches the grid, which may belong to another id;
        // the identifier comparison below rejects that case.
        RecipeHolder<CraftingRecipe> holder = recipes.getRecipeFor(RecipeType.CRAFTING, input, level)
                .orElseThrow(() -> new AssertionError("Recipe does not match its real input: " + recipeId));
        ItemStack result = holder.value().assemble(input);
        require(holder.id().identifier().equals(recipeId)
                && result.is(BuiltInRegistries.ITEM.getValue(recipeId)) && result.getCount() == 1,
                "Actual recipe manager crafts exactly one expected progression item: " + recipeId);
    }

    /**
     * Each cell holds a default instance with a count of 1, so this sum equals the number of cells
     * that contain the item.
     */
    private static int count(List<ItemStack> cells, String id) {
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
        return cells.stream().filter(stack -> stack.is(item)).mapToInt(ItemStack::getCount).sum();
    }

    /**
     * Only the items named in the map are checked, and other ingredients in the grid are not
     * limited; Map.of throws on duplicate keys, so each item can appear only once per call.
     */
    private static void counts(ServerLevel level, String id, Map<String, Integer> requirements) {
        java.util.ArrayList<ItemStack> cells = cells(level, id);
        for (Map.Entry<String, Integer> requirement : requirements.entrySet()) {
            require(count(cells, requirement.getKey()) == requirement.getValue(),
                    "Independent progression ingredient count: " + id + " requires "
                            + requirement.getValue() + " x " + requirement.getKey());
        }
    }

    /**
     * Every plate, circuit or core cell is replaced by its raw counterpart, such as iron ingot for
     * iron plate or chest for either core. The check passes if the altered grid matches no recipe,
     * or matches one whose output is not this recipe's item.
     */
    private static void noCheapSubstitution(ServerLevel level, String id) {
        java.util.ArrayList<ItemStack> cells = cells(level, id);
        boolean changed = false;
        for (int index = 0; index < cells.size(); index++) {
            ItemStack stack = cells.get(index);
            if (stack.isEmpty()) {
                continue;
            }
            String ingredient = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            Item replacement = switch (ingredient) {
                case IRON_PLATE -> Items.IRON_INGOT;
                case DIAMOND_PLATE -> Items.DIAMOND;
                case BASIC_CIRCUIT, ADVANCED_CIRCUIT -> Items.REDSTONE;
                case BASIC_CORE, ADVANCED_CORE -> Items.CHEST;
                default -> null;
            };
            if (replacement != null) {
                cells.set(index, replacement.getDefaultInstance());
                changed = true;
            }
        }
        // A grid without any such intermediates, like the vanilla-only compactor, has nothing to
        // substitute and is skipped.
        if (!changed) {
            return;
        }

        CraftingInput input = CraftingInput.of(3, 3, cells);
        Item expected = BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("valdavik", id));
        require(level.getServer().getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, level)
                        .map(holder -> !holder.value().assemble(input).is(expected)).orElse(true),
                "Cheap raw ingredients cannot bypass compressed plates, circuits or cores: " + id);
    }

    /**
     * Two things must hold: no recipe may exist under either plate's id, and a 2x2 grid of four
     * iron ingots or four diamonds must not craft either plate, whatever recipe it matches.
     */
    private static void noCraftedPlates(ServerLevel level) {
        RecipeManager recipes = level.getServer().getRecipeManager();
        for (String id : new String[]{"compressed_iron_plate", "compressed_diamond_plate"}) {
            require(recipes.byKey(ResourceKey.create(Registries.RECIPE,
                    Identifier.fromNamespaceAndPath("valdavik", id))).isEmpty(),
                    "Compressed plates have no direct crafting shortcut: " + id);
        }
        for (Item material : new Item[]{Items.IRON_INGOT, Items.DIAMOND}) {
            CraftingInput input = CraftingInput.of(2, 2, List.of(
                    new ItemStack(material), new ItemStack(material), new ItemStack(material), new ItemStack(material)));
            require(recipes.getRecipeFor(RecipeType.CRAFTING, input, level).map(holder -> {
                ItemStack result = holder.value().assemble(input);
                return !result.is(ValdaVik.COMPRESSED_IRON_PLATE.get())
                        && !result.is(ValdaVik.COMPRESSED_DIAMOND_PLATE.get());
            }).orElse(true), "A four-item crafting grid cannot bypass machine-only plate processing");
        }
    }

    /**
     * Each machine must belong to exactly one of the two tags; an item in both tags or in neither
     * fails.
     */
    private static void machineTags() {
        TagKey<Item> basic = TagKey.create(Registries.ITEM,
                Identifier.fromNamespaceAndPath("valdavik", "basic_machines"));
        TagKey<Item> advanced = TagKey.create(Registries.ITEM,
                Identifier.fromNamespaceAndPath("valdavik", "advanced_machines"));
        for (Item item : new Item[]{ValdaVik.COMPACTOR_ITEM.get(), ValdaVik.SMELTER_ITEM.get(),
                ValdaVik.MILL_ITEM.get(), ValdaVik.PROCESSOR_ITEM.get(), ValdaVik.HARVESTER_ITEM.get(),
                ValdaVik.FLUID_TANK_ITEM.get(), ValdaVik.CHEST_ITEM.get()}) {
            require(item.getDefaultInstance().is(basic) && !item.getDefaultInstance().is(advanced),
                    "Basic machines expose their independent item tag");
        }
        for (Item item : new Item[]{ValdaVik.MINER_ITEM.get(), ValdaVik.BUILDER_ITEM.get(),
                ValdaVik.LINKED_CHEST_ITEM.get(), ValdaVik.LINKED_TANK_ITEM.get()}) {
            require(item.getDefaultInstance().is(advanced) && !item.getDefaultInstance().is(basic),
                    "Advanced machines expose their independent item tag");
        }
    }

    /**
     * The id list adds up as 6 + 6 + 2 + 2 + 13 + 4 + 1 = 34, and the size check fails if a group
     * changes without this total being updated. Every id first passes check and
     * noCheapSubstitution before any per-item count is tested.
     */
    public static void run(ServerLevel level) {
        java.util.ArrayList<String> ids = new java.util.ArrayList<>(List.of(
                "compactor", "basic_control_circuit", "advanced_control_circuit", "basic_machine_core",
                "advanced_machine_core", "shape_card"));
        ids.addAll(List.of(BASE_MACHINES));
        ids.addAll(List.of(ADVANCED_MACHINES));
        ids.addAll(List.of(LINKED_MACHINES));
        ids.addAll(List.of(MODULES));
        ids.addAll(List.of(BOOKS));
        ids.add("teleporter_pad");
        require(ids.size() == 34, "All34 managed progression recipes are covered");
        for (String id : ids) {
            check(level, id);
            noCheapSubstitution(level, id);
        }

        counts(level, "compactor", Map.of(
                "minecraft:iron_ingot", 6, "minecraft:furnace", 1,
                "minecraft:redstone", 1, "minecraft:piston", 1));
        // The compactor grid has 6 iron, a furnace, redstone and a piston, filling all 9 cells;
        // indices 3 to 5 are its middle row.
        java.util.ArrayList<ItemStack> bootstrap = cells(level, "compactor");
        require(bootstrap.get(3).is(Items.FURNACE) && bootstrap.get(4).is(Items.REDSTONE)
                        && bootstrap.get(5).is(Items.PISTON),
                "Compactor bootstrap preserves the exact III/FRP/III crafting layout");
        for (ItemStack cell : bootstrap) {
            require(cell.isEmpty() || BuiltInRegistries.ITEM.getKey(cell.getItem()).getNamespace().equals("minecraft"),
                    "Compactor bootstrap needs only vanilla materials and cannot depend on its own plates or cores");
        }
        counts(level, "basic_control_circuit", Map.of(
                "minecraft:copper_ingot", 4, "minecraft:redstone", 4, "minecraft:quartz", 1));
        counts(level, "advanced_control_circuit", Map.of(
                "minecraft:gold_ingot", 4, "minecraft:amethyst_shard", 1,
                "minecraft:redstone", 2, "minecraft:ender_pearl", 1, BASIC_CIRCUIT, 1));
        counts(level, "basic_machine_core", Map.of(IRON_PLATE, 4, BASIC_CIRCUIT, 1));
        counts(level, "advanced_machine_core", Map.of(DIAMOND_PLATE, 2, ADVANCED_CIRCUIT, 2, BASIC_CORE, 1));
        // Base machines share the plate, circuit and core counts, and the electric smelter
        // additionally needs a furnace and a copper ingot.
        for (String id : BASE_MACHINES) {
            counts(level, id, Map.of(IRON_PLATE, 4, BASIC_CIRCUIT, 1, BASIC_CORE, 1));
        }
        counts(level, "electric_smelter", Map.of("minecraft:furnace", 1, "minecraft:copper_ingot", 1));
        for (String id : ADVANCED_MACHINES) {
            counts(level, id, Map.of(DIAMOND_PLATE, 4, ADVANCED_CIRCUIT, 1, ADVANCED_CORE, 1));
        }
        // Beyond the shared counts, each linked machine needs its matching base block, the storage
        // chest or the fluid tank.
        for (String id : LINKED_MACHINES) {
            counts(level, id, Map.of(DIAMOND_PLATE, 4, ADVANCED_CIRCUIT, 1, ADVANCED_CORE, 1, "minecraft:ender_pearl", 2));
        }
        counts(level, "interdimensional_chest", Map.of("valdavik:storage_chest", 1));
        counts(level, "interdimensional_tank", Map.of("valdavik:fluid_tank", 1));
        for (String id : MODULES) {
            counts(level, id, Map.of(IRON_PLATE, 2, BASIC_CIRCUIT, 2));
        }
        // count matches on the item only, so the one enchanted-book cell counts whatever
        // enchantment it carries.
        for (String id : BOOKS) {
            counts(level, id, Map.of(IRON_PLATE, 2, ADVANCED_CIRCUIT, 2, "minecraft:enchanted_book", 1));
        }
        counts(level, "electric_conversion_upgrade", Map.of("minecraft:redstone_block", 1));
        counts(level, "shape_card", Map.of(IRON_PLATE, 2, BASIC_CIRCUIT, 1,
                "minecraft:paper", 5, "minecraft:map", 1));
        noCraftedPlates(level);
        machineTags();
        counts(level, "teleporter_pad", Map.of(DIAMOND_PLATE, 4, ADVANCED_CIRCUIT, 1,
                ADVANCED_CORE, 1, "minecraft:ender_pearl", 2, "minecraft:obsidian", 1));
        // The teleporter is checked against the ValdaVik tag constants, not the tag keys built
        // locally in machineTags.
        require(ValdaVik.TELEPORTER_ITEM.get().getDefaultInstance().is(ValdaVik.ADVANCED_MACHINES)
                        && !ValdaVik.TELEPORTER_ITEM.get().getDefaultInstance().is(ValdaVik.BASIC_MACHINES),
                "Teleporter belongs to advanced machine progression");
        System.out.println("PROGRESSION RECIPE CHECK PASSED:34 real resource-loaded recipes, vanilla-only bootstrap, independently checked plate/circuit/core quantities, basic/advanced tags, machine-only plate processing and rejected raw-material crafting shortcuts.");
    }

    /**
     * The class offers only static checks, and the private constructor prevents it from being
     * instantiated.
     */
    private ProgressionRecipeGameChecks() {
    }
}
