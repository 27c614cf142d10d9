/*
 * Runs an automated in-game check of the mod's JEI integration, enabled by a system property.
 * Static state ties it together: the three package-level setters store the JEI runtime, a refresh
 * callback and the preregistered milling IDs, and the tick listener waits for these plus a loaded
 * player and level. It then runs verify once, which throws at the first failed condition, and
 * steps through four recipe pages with show. Each page gets 40 ticks to settle before the frame
 * listener saves a screenshot. The screenshot callback sets the flag that makes the tick advance,
 * and after the fourth page the client is stopped.
 */
package dev.valdavik;

import com.mojang.serialization.JsonOps;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class MachineJeiChecks {
    private static IJeiRuntime runtime;
    private static Runnable refreshRecipes;
    /**
     * Milling recipe IDs recorded ahead of the runtime; verify requires this set to be non-empty
     * and equal to the IDs the milling lookup returns.
     */
    private static Set<Identifier> preregisteredMilling = Set.of();
    private static boolean registered;
    /**
     * Set once verify has run, so verification and the opening of the first page each happen a
     * single time.
     */
    private static boolean verified;
    /**
     * capture is raised once a page has settled; writing keeps frame from starting a second
     * screenshot of the same page.
     */
    private static boolean capture;
    private static boolean writing;
    /**
     * Client ticks since registration, never reset; past 3000 the run fails with a timeout even if
     * it is still waiting for the runtime.
     */
    private static int ticks;
    /**
     * Page index shared by show and frame to pick the focus and the file name; reaching 4 ends the
     * run.
     */
    private static int stage;
    /**
     * Ticks since the current page was opened; show resets it.
     */
    private static int settled;
    /**
     * Written in the screenshot callback and read by tick; volatile so the tick handler sees that
     * write.
     */
    private static volatile boolean next;

    public static void register() {
        // Runs only with the valdavik.jeiChecks system property set to true. The flag keeps a
        // second call from adding duplicate listeners.
        if (!Boolean.getBoolean("valdavik.jeiChecks") || registered) return;
        registered = true;
        NeoForge.EVENT_BUS.addListener(MachineJeiChecks::tick);
        NeoForge.EVENT_BUS.addListener(MachineJeiChecks::frame);
    }

    /**
     * Stores the runtime and the callback that verify runs to refresh JEI's recipes; tick does
     * nothing while runtime is null.
     */
    static void runtimeAvailable(IJeiRuntime current, Runnable refresh) {
        runtime = current;
        refreshRecipes = refresh;
    }

    static void recipesRegistered(List<Identifier> ids) {
        // Set.copyOf takes an immutable copy, so later changes to the caller's list don't affect
        // the comparison in verify.
        preregisteredMilling = Set.copyOf(ids);
    }

    /**
     * Clears all three values, so tick pauses until a new runtime arrives; verified stays set, so
     * verify is not run again.
     */
    static void runtimeUnavailable() {
        runtime = null;
        refreshRecipes = null;
        preregisteredMilling = Set.of();
    }

    private static void tick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        // The counter advances before the readiness check, so the 3000-tick limit covers the wait
        // for JEI as well as the checks and screenshots.
        if (++ticks > 3000) throw new IllegalStateException("JEI machine check timed out");
        if (runtime == null || mc.player == null || mc.level == null) return;
        if (!verified) {
            verify(runtime);
            verified = true;
            show();
        }
        // next means the current page's screenshot was written; stage then advances, and the run
        // ends after the fourth page (stage 3) or else the next page opens.
        if (next) {
            next = false;
            if (++stage == 4) {
                System.out.println("JEI MACHINE CHECKS PASSED: R/U indexes, both plates, mill, fluids, smelter stations, layouts and native screenshots");
                mc.stop();
                return;
            } else show();
        }
        // Exactly 40 ticks after a page opens, capture lets the next frame take the screenshot;
        // the equality fires once per page because show resets settled.
        if (++settled == 40) capture = true;
    }

    private static void verify(IJeiRuntime current) {
        var manager = current.getRecipeManager();
        var focus = current.getJeiHelpers().getFocusFactory();
        // recipeCounts includes hidden recipes and returns an ordered list, so a change in any of
        // the five counts after the repeated refresh runs fails the check.
        var before = recipeCounts(current);
        for (int i = 0; i < 4; i++) refreshRecipes.run();
        check(before.equals(recipeCounts(current)), "Repeated unchanged refreshes preserve all visible/hidden recipe counts");

        // Two plates, each reached by R with exactly one recipe; U on that recipe's input must
        // lead back to a recipe making the plate, and the yield must equal the configured count.
        var compact = manager.createRecipeLookup(MachineJeiCategory.COMPACTING).get().toList();
        check(compact.size() == 2, "Exactly two compactor recipes");
        for (Item plate : List.of(ValdaVik.COMPRESSED_IRON_PLATE.get(), ValdaVik.COMPRESSED_DIAMOND_PLATE.get())) {
            IFocus<ItemStack> output = focus.createFocus(RecipeIngredientRole.OUTPUT,
                    VanillaTypes.ITEM_STACK, plate.getDefaultInstance());
            var recipes = manager.createRecipeLookup(MachineJeiCategory.COMPACTING).limitFocus(List.of(output)).get().toList();
            check(recipes.size() == 1, "R exposes " + plate);
            var recipe = recipes.getFirst();
            IFocus<ItemStack> input = focus.createFocus(RecipeIngredientRole.INPUT,
                    VanillaTypes.ITEM_STACK, recipe.input());
            check(manager.createRecipeLookup(MachineJeiCategory.COMPACTING).limitFocus(List.of(input)).get()
                    .anyMatch(r -> r.output().is(plate)),
                    "U exposes plate production");
            check(recipe.output().getCount() == ModConfig.value("compactor.plateOutputCount"),
                    "Plate yield uses server configuration");
        }

        var mill = manager.createRecipeLookup(MachineJeiCategory.MILLING).get().toList();
        // The IDs known before JEI loaded must match the live milling recipe IDs exactly, in both
        // directions, so every recipe the history codec may see was registered.
        check(!preregisteredMilling.isEmpty() && preregisteredMilling.equals(mill.stream()
                .map(MachineJeiCategory.Process::id).collect(Collectors.toSet())),
                "Every milling recipe was registered before JEI history loading");
        var millCategory = manager.getRecipeCategory(MachineJeiCategory.MILLING);
        var historyCodec = millCategory.getCodec(current.getJeiHelpers().getCodecHelper(), manager);
        var historyOps = Minecraft.getInstance().level.registryAccess().createSerializationContext(JsonOps.INSTANCE);
        for (var recipe : mill) {
            // Each ID path must be "milling/" plus 64 lowercase hex digits, and encoding then
            // parsing a recipe with the category's codec must return the same ID.
            check(recipe.id().getPath().matches("milling/[0-9a-f]{64}"), "Milling has a stable semantic hash ID");
            var encoded = historyCodec.encodeStart(historyOps, recipe).getOrThrow();
            check(historyCodec.parse(historyOps, encoded).getOrThrow().id().equals(recipe.id()),
                    "Native JEI history codec resolves the registered milling recipe");
        }
        check(mill.stream().anyMatch(r -> r.input().is(Items.RAW_IRON)), "Milling has raw iron");
        // The anyMatch check above gives a readable failure before orElseThrow could throw here.
        var iron = mill.stream().filter(r -> r.input().is(Items.RAW_IRON)).findFirst().orElseThrow();
        // The expected dust is the external dust for iron, or the mod's own dust when externalDust
        // returns an empty stack.
        ItemStack expected = MillRecipes.externalDust("iron");
        if (expected.isEmpty()) expected = MillRecipes.ownDust("iron");
        check(ItemStack.isSameItemSameComponents(iron.output(), expected), "Milling respects installed dust preference");
        var dustFocus = focus.createFocus(RecipeIngredientRole.OUTPUT, VanillaTypes.ITEM_STACK, iron.output());
        check(manager.createRecipeLookup(MachineJeiCategory.MILLING).limitFocus(List.of(dustFocus))
                .get().findAny().isPresent(), "R on dust exposes mill");
        check(iron.minYield() == ModConfig.millMinYield()
                && iron.maxYield() == ModConfig.millMaxYield(),
                "Milling shows configured random yield range");

        var fluid = manager.createRecipeLookup(MachineJeiCategory.FLUID_PROCESSING).get().toList();
        // There must be one fluid recipe, and it must produce obsidian; R on obsidian must return
        // it, and its water and lava amounts must equal the config.
        check(fluid.size() == 1 && fluid.getFirst().output().is(Items.OBSIDIAN), "Fluid Processor recipe");
        var obsidianFocus = focus.createFocus(RecipeIngredientRole.OUTPUT, VanillaTypes.ITEM_STACK, Items.OBSIDIAN.getDefaultInstance());
        check(manager.createRecipeLookup(MachineJeiCategory.FLUID_PROCESSING)
                .limitFocus(List.of(obsidianFocus)).get().count() == 1,
                "R on obsidian exposes fluid processing");
        check(fluid.getFirst().water() == ModConfig.processorWaterCost()
                && fluid.getFirst().lava() == ModConfig.processorLavaCost(),
                "Fluid amounts use server configuration");

        // The smelter's item must be a crafting station for both vanilla smelting and blasting,
        // while the MaterialDust recipes must not appear in the default lookups, which leave out
        // hidden recipes.
        for (var type : List.of(RecipeTypes.SMELTING, RecipeTypes.BLASTING)) {
            check(manager.createCraftingStationLookup(type).getItemStack()
                    .anyMatch(s -> s.is(ValdaVik.SMELTER.get().asItem())),
                    "Smelter linked to " + type.getUid());
        }
        check(manager.createRecipeLookup(RecipeTypes.SMELTING).get()
                .noneMatch(r -> r.value() instanceof MaterialDustSmelting),
                "Dynamic placeholder smelting recipe is hidden");
        check(manager.createRecipeLookup(RecipeTypes.BLASTING).get()
                .noneMatch(r -> r.value() instanceof MaterialDustBlasting),
                "Dynamic placeholder blasting recipe is hidden");
        var empty = focus.getEmptyFocusGroup();
        // Every machine recipe must build a layout with no focus, and each of its information
        // lines must be no wider in pixels than its category.
        for (var type : List.of(MachineJeiCategory.COMPACTING, MachineJeiCategory.MILLING, MachineJeiCategory.FLUID_PROCESSING)) {
            var category = manager.getRecipeCategory(type);
            for (var recipe : manager.createRecipeLookup(type).get().toList()) {
                check(manager.createRecipeLayoutDrawable(category, recipe, empty).isPresent(),
                        "Native recipe layout " + recipe.id());
                for (var line : MachineJeiCategory.information(recipe)) {
                    check(Minecraft.getInstance().font.width(line) <= category.getWidth(),
                            "Recipe text fits its page: " + line.getString());
                }
            }
        }
        var context = SlotDisplayContext.fromLevel(Minecraft.getInstance().level);
        // Only crafting recipes in the valdavik namespace are collected.
        var crafting = manager.createRecipeLookup(RecipeTypes.CRAFTING).get()
                .filter(r -> r.id().identifier().getNamespace().equals("valdavik")).toList();
        // The size check keeps the set and the count in the message in step. containsAll still
        // allows extra valdavik crafting recipes.
        check(CRAFTING_RECIPES.size() == 47 && crafting.stream()
                .map(r -> r.id().identifier().getPath()).collect(Collectors.toSet())
                .containsAll(CRAFTING_RECIPES),
                "All 47 crafting recipes, including the Teleporter Pad, remain indexed");
        for (var recipe : crafting) {
            // Recipes outside the list are skipped; each listed one must resolve an output from
            // its first display against the level, be found again by R on that output, and build a
            // layout.
            if (!CRAFTING_RECIPES.contains(recipe.id().identifier().getPath())) continue;
            ItemStack output = recipe.value().display().getFirst().result().resolveForFirstStack(context);
            check(!output.isEmpty(), "Crafting output resolves: " + recipe.id());
            var outputFocus = focus.createFocus(RecipeIngredientRole.OUTPUT, VanillaTypes.ITEM_STACK, output);
            check(manager.createRecipeLookup(RecipeTypes.CRAFTING).limitFocus(List.of(outputFocus))
                    .get().anyMatch(r -> r.id().equals(recipe.id())),
                    "R discovers crafting recipe " + recipe.id());
            check(manager.createRecipeLayoutDrawable(manager.getRecipeCategory(RecipeTypes.CRAFTING), recipe, empty).isPresent(),
                    "Crafting recipe layout " + recipe.id());
        }

        ClientLevel level = Minecraft.getInstance().level;
        // Builds dusts from raw iron, from raw gold, and from raw iron carrying a grade tag; JEI
        // must treat each pair as different in both the ingredient and the recipe UID contexts.
        ItemStack genericIron = MillRecipes.materialDust(Items.RAW_IRON.getDefaultInstance(), "test_iron", level);
        ItemStack genericGold = MillRecipes.materialDust(Items.RAW_GOLD.getDefaultInstance(), "test_gold", level);
        ItemStack gradedRaw = Items.RAW_IRON.getDefaultInstance();
        CustomData.update(DataComponents.CUSTOM_DATA, gradedRaw,
                tag -> tag.putInt("grade", 2));
        ItemStack gradedDust = MillRecipes.materialDust(gradedRaw, "test_iron", level);
        var stackHelper = current.getJeiHelpers().getStackHelper();
        for (var uidContext : List.of(UidContext.Ingredient, UidContext.Recipe)) {
            check(!stackHelper.isEquivalent(genericIron, genericGold, uidContext),
                    "JEI keeps generic material variants separate");
            check(!stackHelper.isEquivalent(genericIron, gradedDust, uidContext),
                    "JEI keeps original raw component grades separate");
        }

        // Two raw iron stacks with the same tag entries written in opposite order.
        ItemStack orderedRaw = Items.RAW_IRON.getDefaultInstance();
        ItemStack reorderedRaw = Items.RAW_IRON.getDefaultInstance();
        CustomData.update(DataComponents.CUSTOM_DATA, orderedRaw, tag -> {
            tag.putInt("grade", 2);
            tag.putString("source", "test");
        });
        CustomData.update(DataComponents.CUSTOM_DATA, reorderedRaw, tag -> {
            tag.putString("source", "test");
            tag.putInt("grade", 2);
        });
        // stableId must give both stacks the same ID, and also a copy whose max stack size is set
        // explicitly to its default value.
        var canonicalId = MillJeiPlugin.stableId("milling", orderedRaw, genericIron);
        check(canonicalId.equals(MillJeiPlugin.stableId("milling", reorderedRaw, genericIron)),
                "Recipe IDs ignore NBT key insertion order");
        ItemStack explicitDefault = orderedRaw.copy();
        explicitDefault.set(DataComponents.MAX_STACK_SIZE, orderedRaw.getMaxStackSize());
        check(canonicalId.equals(MillJeiPlugin.stableId("milling", explicitDefault, genericIron)),
                "Recipe IDs use complete effective components rather than default-valued patch differences");
        // Storing grade as a long instead of an int must change the ID, as must a different output
        // dust or an input count of 2.
        ItemStack longGrade = orderedRaw.copy();
        CustomData.update(DataComponents.CUSTOM_DATA, longGrade,
                tag -> tag.putLong("grade", 2L));
        check(!canonicalId.equals(MillJeiPlugin.stableId("milling", longGrade, genericIron)),
                "Recipe IDs preserve NBT numeric types");
        check(!canonicalId.equals(MillJeiPlugin.stableId("milling", orderedRaw, genericGold))
                && !canonicalId.equals(MillJeiPlugin.stableId("milling", orderedRaw.copyWithCount(2), genericIron)),
                "Recipe IDs preserve output material and batch counts");
        System.out.println("JEI MILLING HISTORY CHECKS PASSED: " + preregisteredMilling.size()
                + " preregistered stable IDs and native codec round trips");

        System.out.println("JEI MACHINE INDEX CHECKS PASSED: " + compact.size() + " compacting / "
                + mill.size() + " milling / " + fluid.size() + " fluid processing");
    }

    /**
     * Paths under the valdavik namespace. Its size must stay 47 to pass the check in verify.
     */
    private static final Set<String> CRAFTING_RECIPES = Set.of(
            "advanced_control_circuit", "advanced_machine_core", "area_upgrade",
            "basic_control_circuit", "basic_machine_core", "builder_reclaimer",
            "chunk_miner", "compactor", "diamond_area_upgrade",
            "diamond_efficiency_upgrade", "diamond_speed_upgrade",
            "dirt_replacement_upgrade", "electric_conversion_upgrade",
            "electric_smelter", "energy_efficiency", "fertilizer_module",
            "filter_module", "fluid_processor",
            "fluid_processor_from_obsidian_upgrade", "fluid_recovery",
            "fluid_tank", "fortune_1_upgrade", "fortune_2_upgrade",
            "fortune_3_upgrade", "gold_area_upgrade",
            "gold_efficiency_upgrade", "gold_speed_upgrade",
            "gravel_crusher_upgrade", "harvester", "interdimensional_chest",
            "interdimensional_tank", "iron_area_upgrade",
            "iron_efficiency_upgrade", "iron_speed_upgrade",
            "irrigation_module", "netherite_area_upgrade",
            "netherite_efficiency_upgrade", "netherite_speed_upgrade",
            "processing_mill", "sand_crusher_upgrade", "shape_card",
            "silk_touch_upgrade", "speed_upgrade", "storage_chest",
            "tank_expansion", "teleporter_pad", "void_module");

    /**
     * Opens the JEI page for the current stage: stages 0 and 1 show everything JEI lists with a
     * plate as output, and stages 2 and 3 open only the milling or fluid category, filtered to the
     * raw-iron dust or obsidian.
     */
    private static void show() {
        // Resets the page state so frame waits for the new page to settle.
        settled = 0;
        capture = false;
        writing = false;
        ItemStack item = switch (stage) {
            case 0 -> ValdaVik.COMPRESSED_IRON_PLATE.get().getDefaultInstance();
            case 1 -> ValdaVik.COMPRESSED_DIAMOND_PLATE.get().getDefaultInstance();
            case 2 -> runtime.getRecipeManager().createRecipeLookup(MachineJeiCategory.MILLING).get()
                    .filter(r -> r.input().is(Items.RAW_IRON)).findFirst().orElseThrow().output();
            // Stage 3; tick ends the run before show would see stage 4.
            default -> Items.OBSIDIAN.getDefaultInstance();
        };
        IFocus<ItemStack> outputFocus = runtime.getJeiHelpers().getFocusFactory()
                .createFocus(RecipeIngredientRole.OUTPUT, VanillaTypes.ITEM_STACK, item);
        if (stage < 2) {
            runtime.getRecipesGui().show(outputFocus);
        } else {
            var type = stage == 2 ? MachineJeiCategory.MILLING : MachineJeiCategory.FLUID_PROCESSING;
            var manager = runtime.getRecipeManager();
            var category = manager.getRecipeCategory(type);
            var matching = manager.createRecipeLookup(type).limitFocus(List.of(outputFocus)).get().toList();
            runtime.getRecipesGui().showRecipes(category, matching, List.of(outputFocus));
        }
    }

    /**
     * Counts for five recipe types, hidden ones included, in a fixed order so two results can be
     * compared with List.equals.
     */
    private static List<Long> recipeCounts(IJeiRuntime current) {
        var manager = current.getRecipeManager();
        return List.of(
                manager.createRecipeLookup(MachineJeiCategory.COMPACTING).includeHidden().get().count(),
                manager.createRecipeLookup(MachineJeiCategory.MILLING).includeHidden().get().count(),
                manager.createRecipeLookup(MachineJeiCategory.FLUID_PROCESSING).includeHidden().get().count(),
                manager.createRecipeLookup(RecipeTypes.SMELTING).includeHidden().get().count(),
                manager.createRecipeLookup(RecipeTypes.BLASTING).includeHidden().get().count());
    }

    private static void frame(RenderFrameEvent.Post event) {
        // Takes one screenshot per page, because writing stays set until show resets it.
        if (!capture || writing) return;
        writing = true;
        var mc = Minecraft.getInstance();
        String name = switch (stage) {
            case 0 -> "iron-plate";
            case 1 -> "diamond-plate";
            case 2 -> "milling";
            default -> "fluid-processing";
        };
        // For example, stage 2 writes screenshots/jei-milling.png under the game directory.
        Path destination = mc.gameDirectory.toPath().resolve("screenshots/jei-" + name + ".png");
        Screenshot.takeScreenshot(mc.getMainRenderTarget(), image -> {
            // try-with-resources closes the captured image after writing; next is set only when
            // the write succeeded, and any error is rethrown.
            try (image) {
                Files.createDirectories(destination.getParent());
                image.writeToFile(destination);
                System.out.println("JEI RECIPE CAPTURE PASSED: " + destination.toAbsolutePath());
                next = true;
            } catch (Exception exception) {
                throw new IllegalStateException("JEI screenshot failed", exception);
            }
        });
    }

    /**
     * Throws with the message prefixed "JEI check: ", so verify stops at the first false
     * condition.
     */
    private static void check(boolean pass, String message) {
        if (!pass) throw new IllegalStateException("JEI check: " + message);
    }

    /**
     * The class has only static members and is never instantiated.
     */
    private MachineJeiChecks() {}
}
