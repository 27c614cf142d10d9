/*
 * Shows this mod's compactor, fluid processor and mill recipes in JEI, plus smelting and blasting
 * entries for the material dusts the mill produces. The registration callbacks build the first
 * recipe lists. Once the runtime exists, refreshRecipes rebuilds every list from config values and
 * the loaded cooking recipes, and install diffs each list into JEI by hiding, adding or unhiding
 * entries. Content-keyed caches return the same recipe objects on every rebuild, so those diffs
 * can compare by equality. Rebuilds run when the runtime appears, when client tags update, and
 * when the 40-tick config poll sees a change.
 */
package dev.valdavik;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.types.IRecipeType;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.ISubtypeRegistration;
import mezz.jei.api.runtime.IIngredientVisibility;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.BlastingRecipe;
import net.minecraft.world.item.crafting.CookingBookCategory;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeMap;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.item.crafting.display.FurnaceRecipeDisplay;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RecipesReceivedEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.transfer.item.ItemResource;

@JeiPlugin
public final class MillJeiPlugin implements IModPlugin {
    /**
     * Hiding and unhiding dusts uses both contexts, so a hidden dust is gone from the ingredient
     * list and from recipe slots alike.
     */
    private static final List<UidContext> CONTEXTS = List.of(UidContext.Ingredient, UidContext.Recipe);
    /**
     * Null whenever JEI has no runtime; refreshRecipes and refreshVisibility return early in that
     * case.
     */
    private IJeiRuntime runtime;
    /**
     * The dust stacks hidden by the last refreshVisibility call, kept so the next call can unhide
     * exactly these before hiding the new set.
     */
    private List<ItemStack> hidden = List.of();
    /**
     * The lists currently in JEI for each category; each rebuild passes them to install as the
     * previous state before replacing them.
     */
    private List<MachineJeiCategory.Process> compacting = List.of();
    private List<MachineJeiCategory.Process> processing = List.of();
    private List<MachineJeiCategory.Process> milling = List.of();
    private List<RecipeHolder<SmeltingRecipe>> genericSmelting = List.of();
    private List<RecipeHolder<BlastingRecipe>> genericBlasting = List.of();
    /**
     * Dust stacks added to JEI's ingredient list at runtime, keyed by item resource;
     * refreshRecipes compares only the key sets to decide whether to swap them.
     */
    private Map<ItemResource, ItemStack> extraDusts = Map.of();
    /**
     * Content key for a Process: input is null for an empty input stack, so two calls with the
     * same items, counts and settings map to one cached Process.
     */
    private record ProcessKey(String type, ItemResource input, int inputCount, ItemResource output, int outputCount,
            int water, int lava, int ticks, int energy, int minYield, int maxYield) {}

    private record CookingKey(ItemResource input, ItemResource output, int outputCount) {}

    /**
     * These caches are cleared only in onRuntimeUnavailable, so while a runtime lasts a given
     * content always maps to the same object and equality diffs in install hold.
     */
    private final Map<ProcessKey, MachineJeiCategory.Process> processCache = new HashMap<>();
    private final Map<CookingKey, RecipeHolder<SmeltingRecipe>> smeltingCache = new HashMap<>();
    private final Map<CookingKey, RecipeHolder<BlastingRecipe>> blastingCache = new HashMap<>();
    /**
     * Every recipe ever given to JEI per type during this runtime; removed recipes are only
     * hidden, so install uses this set to choose between adding and unhiding.
     */
    private final Map<IRecipeType<?>, Set<Object>> installed = new HashMap<>();
    private int configWatchTicks;
    /**
     * The settings() values as of the last full refresh; while empty it never equals the current
     * settings, so the poll keeps retrying a refresh that returned early.
     */
    private List<Integer> configSnapshot = List.of();
    /**
     * Starts as an empty map and is reset to one on logout, so registerRecipes never finds stale
     * recipes from an earlier server.
     */
    private RecipeMap receivedRecipes = RecipeMap.create(List.of());

    private record MillingSnapshot(List<MachineJeiCategory.Process> milling,
            List<RecipeHolder<SmeltingRecipe>> smelting, List<RecipeHolder<BlastingRecipe>> blasting,
            Map<ItemResource, ItemStack> extraDusts) {}

    /**
     * The recipe map listener runs at high priority, ahead of normal-priority listeners for the
     * same event.
     */
    public MillJeiPlugin() {
        NeoForge.EVENT_BUS.addListener(this::tagsUpdated);
        NeoForge.EVENT_BUS.addListener(this::clientTick);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, this::recipesReceived);
        NeoForge.EVENT_BUS.addListener(this::loggedOut);
    }

    @Override
    public Identifier getPluginUid() {
        return id("processing_mill");
    }

    @Override
    public void registerItemSubtypes(ISubtypeRegistration registration) {
        // Material dust entries are told apart by their CUSTOM_DATA component, so each material's
        // dust is its own JEI entry rather than one shared item.
        registration.registerFromDataComponentTypes(ValdaVik.MATERIAL_DUST.get(), DataComponents.CUSTOM_DATA);
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        IGuiHelper gui = registration.getJeiHelpers().getGuiHelper();
        registration.addRecipeCategories(
                new MachineJeiCategory(gui, MachineJeiCategory.COMPACTING, ValdaVik.COMPACTOR.get()),
                new MachineJeiCategory(gui, MachineJeiCategory.MILLING, ValdaVik.MILL.get()),
                new MachineJeiCategory(gui, MachineJeiCategory.FLUID_PROCESSING, ValdaVik.PROCESSOR.get()));
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        compacting = compactingRecipes();
        processing = processingRecipes();
        registration.addRecipes(MachineJeiCategory.COMPACTING, compacting);
        registration.addRecipes(MachineJeiCategory.FLUID_PROCESSING, processing);
        // Recording these as installed means a later install call unhides them when they return
        // instead of adding them a second time.
        installed.computeIfAbsent(MachineJeiCategory.COMPACTING, ignored -> new HashSet<>()).addAll(compacting);
        installed.computeIfAbsent(MachineJeiCategory.FLUID_PROCESSING, ignored -> new HashSet<>()).addAll(processing);
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            // At this point there is no JEI runtime to query, so the cooking recipes come from the
            // map stored by recipesReceived; milling is built only when a level exists because
            // recipe matching needs one.
            MillingSnapshot snapshot = millingSnapshot(
                    receivedRecipes.byType(RecipeType.SMELTING).stream().toList(),
                    receivedRecipes.byType(RecipeType.BLASTING).stream().toList(), registration.getIngredientManager().getAllItemStacks(),
                    registration.getContextMap(), level);
            milling = snapshot.milling();
            genericSmelting = snapshot.smelting();
            genericBlasting = snapshot.blasting();
            registration.addRecipes(MachineJeiCategory.MILLING, milling);
            registration.addRecipes(RecipeTypes.SMELTING, genericSmelting);
            registration.addRecipes(RecipeTypes.BLASTING, genericBlasting);
            installed.computeIfAbsent(MachineJeiCategory.MILLING, ignored -> new HashSet<>()).addAll(milling);
            installed.computeIfAbsent(RecipeTypes.SMELTING, ignored -> new HashSet<>()).addAll(genericSmelting);
            installed.computeIfAbsent(RecipeTypes.BLASTING, ignored -> new HashSet<>()).addAll(genericBlasting);
            MachineJeiChecks.recipesRegistered(milling.stream().map(MachineJeiCategory.Process::id).toList());
        }

        // Info page attached to the smelter's default stack, shown when the item is looked up in
        // JEI.
        registration.addItemStackInfo(ValdaVik.SMELTER.get().asItem().getDefaultInstance(), Component.literal(
                "Uses native blasting and smelting recipes. Fuel by default; Electric Conversion enables FE. "
                        + "Speed and Efficiency change the machine's time and cost, not its output."));
    }

    /**
     * Builds one compacting entry each for iron ingots and diamonds; CompactorRecipes supplies the
     * input count and output, config supplies ticks and energy, and fluids and yields stay zero.
     */
    private List<MachineJeiCategory.Process> compactingRecipes() {
        ArrayList<MachineJeiCategory.Process> result = new ArrayList<>();
        for (Item input : List.of(Items.IRON_INGOT, Items.DIAMOND)) {
            var description = CompactorRecipes.resolve(input.getDefaultInstance());
            result.add(process("compacting", new ItemStack(input, description.inputCount()),
                    description.output().copy(), 0, 0, ModConfig.value("compactor.recipeTicks"),
                    ModConfig.value("compactor.energyCost"), 0, 0));
        }
        return List.copyOf(result);
    }

    private List<MachineJeiCategory.Process> processingRecipes() {
        // The single fluid processing entry has no item input: water and lava go in and obsidian
        // comes out, its count read from config; the empty input gives a null resource in the
        // cache key.
        return List.of(process("fluid_processing", ItemStack.EMPTY,
                new ItemStack(
                        Items.OBSIDIAN, ModConfig.value("processor.obsidianPerRecipe")),
                ModConfig.processorWaterCost(), ModConfig.processorLavaCost(), ModConfig.processorRecipeTicks(),
                ModConfig.processorEnergyCost(), 0, 0));
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        registration.addCraftingStation(MachineJeiCategory.COMPACTING, ValdaVik.COMPACTOR.get());
        registration.addCraftingStation(MachineJeiCategory.MILLING, ValdaVik.MILL.get());
        registration.addCraftingStation(MachineJeiCategory.FLUID_PROCESSING, ValdaVik.PROCESSOR.get());
        registration.addCraftingStation(RecipeTypes.SMELTING, ValdaVik.SMELTER.get());
        registration.addCraftingStation(RecipeTypes.BLASTING, ValdaVik.SMELTER.get());
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        // Each area is given as x, y, width and height within the screen; clicking it opens the
        // named categories, and the smelter's area opens both smelting and blasting.
        registration.addRecipeClickArea(CompactorScreen.class, 70, 35, 52, 60, MachineJeiCategory.COMPACTING);
        registration.addRecipeClickArea(MillScreen.class, 94, 35, 36, 95, MachineJeiCategory.MILLING);
        registration.addRecipeClickArea(ProcessorScreen.class, 90, 35, 32, 60, MachineJeiCategory.FLUID_PROCESSING);
        registration.addRecipeClickArea(SmelterScreen.class, 94, 35, 36, 95, RecipeTypes.SMELTING, RecipeTypes.BLASTING);
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime runtime) {
        // The field must be set before refreshing, because both refresh methods read it and return
        // early while it is null.
        this.runtime = runtime;
        refreshRecipes();
        refreshVisibility();
    }

    @Override
    public void onRuntimeUnavailable() {
        // Drops all state, caches and the installed sets, so a later runtime starts from empty
        // lists and re-adds every recipe.
        this.runtime = null;
        hidden = List.of();
        compacting = List.of();
        processing = List.of();
        milling = List.of();
        genericSmelting = List.of();
        genericBlasting = List.of();
        extraDusts = Map.of();
        processCache.clear();
        smeltingCache.clear();
        blastingCache.clear();
        installed.clear();
        configSnapshot = List.of();
        configWatchTicks = 0;
        MachineJeiChecks.runtimeUnavailable();
    }

    private void tagsUpdated(TagsUpdatedEvent.ClientPacketReceived event) {
        // Runs both refreshes on the client thread through Minecraft.execute; the tag change can
        // alter which items count as raw materials.
        Minecraft.getInstance().execute(() -> {
            refreshRecipes();
            refreshVisibility();
        });
    }

    private void recipesReceived(RecipesReceivedEvent event) {
        receivedRecipes = event.getRecipeMap();
    }

    private void loggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        receivedRecipes = RecipeMap.create(List.of());
    }

    // Every 40 ticks, compare the config values against the last snapshot and rebuild the recipes on change.
    private void clientTick(ClientTickEvent.Post event) {
        // Counts every client tick and does the comparison only once the count reaches 40, then
        // starts again from zero.
        if (++configWatchTicks < 40) {
            return;
        }
        configWatchTicks = 0;
        // List equality compares the values in order, so a change to any single setting triggers a
        // full refresh.
        if (runtime != null && !configSnapshot.equals(settings())) {
            refreshRecipes();
            refreshVisibility();
        }
    }

    /**
     * The order of values is fixed, so equal lists mean equal settings; boolean flags become 1 or
     * 0 so they fit the integer list.
     */
    private static List<Integer> settings() {
        return List.of(ModConfig.value("compactor.recipeTicks"), ModConfig.value("compactor.energyCost"),
                ModConfig.value("compactor.ironPlateInputCount"), ModConfig.value("compactor.diamondPlateInputCount"),
                ModConfig.value("compactor.plateOutputCount"), ModConfig.processorRecipeTicks(),
                ModConfig.processorEnergyCost(), ModConfig.processorWaterCost(), ModConfig.processorLavaCost(),
                ModConfig.value("processor.obsidianPerRecipe"), ModConfig.millRecipeTicks(),
                ModConfig.millEnergyCost(), ModConfig.millMinYield(), ModConfig.millMaxYield(),
                ModConfig.flag("mill.preferExternalDusts") ? 1 : 0,
                ModConfig.flag("mill.genericFallback") ? 1 : 0);
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("valdavik", path);
    }

    private void refreshRecipes() {
        // Also requires a level, because recipe ids are built with stableId, which encodes stacks
        // through the connected level's registries.
        IJeiRuntime current = runtime;
        ClientLevel level = Minecraft.getInstance().level;
        if (current == null || level == null) {
            return;
        }
        IRecipeManager recipes = current.getRecipeManager();
        List<MachineJeiCategory.Process> nextCompacting = compactingRecipes();
        List<MachineJeiCategory.Process> nextProcessing = processingRecipes();
        // install must run before the field is reassigned, since it diffs the old list against the
        // new one.
        install(MachineJeiCategory.COMPACTING, compacting, nextCompacting);
        compacting = nextCompacting;
        install(MachineJeiCategory.FLUID_PROCESSING, processing, nextProcessing);
        processing = nextProcessing;
        // Takes JEI's smelting recipes, hidden ones included, minus the DisplayedSmelting entries
        // this plugin made, so generated recipes never feed back into the candidate scan.
        List<RecipeHolder<SmeltingRecipe>> nativeSmelting = recipes.createRecipeLookup(RecipeTypes.SMELTING)
                .includeHidden()
                .get()
                .filter(recipe -> !(recipe.value() instanceof DisplayedSmelting))
                .toList();
        List<RecipeHolder<BlastingRecipe>> nativeBlasting = recipes.createRecipeLookup(RecipeTypes.BLASTING)
                .includeHidden()
                .get()
                .filter(recipe -> !(recipe.value() instanceof DisplayedBlasting))
                .toList();
        // Native MaterialDustSmelting recipes are hidden; their place is taken by the
        // DisplayedSmelting entries built below, which show the exact dust stack.
        recipes.hideRecipes(
                RecipeTypes.SMELTING,
                nativeSmelting.stream().filter(recipe -> recipe.value() instanceof MaterialDustSmelting).toList());
        recipes.hideRecipes(
                RecipeTypes.BLASTING,
                nativeBlasting.stream().filter(recipe -> recipe.value() instanceof MaterialDustBlasting).toList());
        // Takes the slot display context from the live level, whereas registerRecipes takes it
        // from the registration.
        MillingSnapshot snapshot = millingSnapshot(nativeSmelting, nativeBlasting,
                current.getIngredientManager().getAllItemStacks(), SlotDisplayContext.fromLevel(level), level);

        Map<ItemResource, ItemStack> extras = snapshot.extraDusts();
        // Old extras are removed before the new ones are added; when both key sets match, the
        // ingredient list is left untouched.
        if (!extraDusts.keySet().equals(extras.keySet())) {
            if (!extraDusts.isEmpty()) {
                current.getIngredientManager().removeIngredientsAtRuntime(
                        VanillaTypes.ITEM_STACK, extraDusts.values());
            }
            if (!extras.isEmpty()) {
                current.getIngredientManager().addIngredientsAtRuntime(
                        VanillaTypes.ITEM_STACK, extras.values());
            }
            extraDusts = Map.copyOf(extras);
        }
        // Each install call gets the old field value as previous, so the fields are reassigned
        // only after all three calls.
        install(MachineJeiCategory.MILLING, milling, snapshot.milling());
        install(RecipeTypes.SMELTING, genericSmelting, snapshot.smelting());
        install(RecipeTypes.BLASTING, genericBlasting, snapshot.blasting());
        milling = snapshot.milling();
        genericSmelting = snapshot.smelting();
        genericBlasting = snapshot.blasting();
        // Storing the settings only after a full rebuild makes the tick poll fire again only on a
        // later config change.
        configSnapshot = settings();
        // Hands the runtime and refreshRecipes as a callback to MachineJeiChecks.
        MachineJeiChecks.runtimeAvailable(current, this::refreshRecipes);
    }

    /**
     * Gathers raw candidates from all registered items, JEI's ingredients and the inputs of native
     * smelting recipes; the LinkedHashMap keeps discovery order and the first stack found per item
     * resource. For each candidate it tries its materials in alphabetical order: external dust,
     * then own dust, then a generated dust when the fallback flag is on and the raw item smelts.
     * The first non-empty dust wins, and candidates without one are skipped.
     */
    private MillingSnapshot millingSnapshot(List<RecipeHolder<SmeltingRecipe>> nativeSmelting,
            List<RecipeHolder<BlastingRecipe>> nativeBlasting, Collection<ItemStack> ingredients,
            ContextMap context, Level level) {
        LinkedHashMap<ItemResource, ItemStack> candidates = new LinkedHashMap<>();
        for (Item item : BuiltInRegistries.ITEM) {
            candidate(candidates, item.getDefaultInstance());
        }
        for (ItemStack stack : ingredients) {
            candidate(candidates, stack);
        }
        for (RecipeHolder<SmeltingRecipe> recipe : nativeSmelting) {
            if (!(recipe.value() instanceof MaterialDustSmelting)) {
                // Material dust smelting inputs are skipped here so the dusts themselves do not
                // become milling candidates.
                for (ItemStack stack : recipe.value().input().display().resolveForStacks(context)) {
                    candidate(candidates, stack);
                }
            }
        }
        ArrayList<MachineJeiCategory.Process> next = new ArrayList<>();
        ArrayList<RecipeHolder<SmeltingRecipe>> smelting = new ArrayList<>();
        ArrayList<RecipeHolder<BlastingRecipe>> blasting = new ArrayList<>();
        LinkedHashMap<ItemResource, ItemStack> extras = new LinkedHashMap<>();
        for (ItemStack raw : candidates.values()) {
            ItemStack smelt = findOutput(nativeSmelting, raw, level);
            ItemStack dust = ItemStack.EMPTY;
            for (String material : materials(raw)) {
                dust = MillRecipes.externalDust(material);
                if (dust.isEmpty()) {
                    dust = MillRecipes.ownDust(material);
                }
                // Example: raw iron gives material "iron"; with no external or own iron dust, the
                // fallback on, and raw iron smelting to something, materialDust builds a dust for
                // it.
                if (dust.isEmpty() && ModConfig.flag("mill.genericFallback") && !smelt.isEmpty()) {
                    dust = MillRecipes.materialDust(raw, material, level);
                }
                if (!dust.isEmpty()) {
                    break;
                }
            }
            if (dust.isEmpty()) {
                continue;
            }
            // The shown output count is the minimum yield, while both the minimum and maximum
            // yields are passed on to the Process.
            next.add(process("milling", raw.copyWithCount(1), dust.copyWithCount(ModConfig.millMinYield()), 0, 0,
                    ModConfig.millRecipeTicks(), ModConfig.millEnergyCost(), ModConfig.millMinYield(),
                    ModConfig.millMaxYield()));
            // Only MATERIAL_DUST results get an extra ingredient entry and cooking entries; these
            // cook into whatever the raw item itself smelts or blasts into, and other dust items
            // get only the milling entry.
            if (dust.is(ValdaVik.MATERIAL_DUST.get())) {
                extras.put(ItemResource.of(dust), dust.copyWithCount(1));
                if (!smelt.isEmpty()) {
                    smelting.add(displayedSmelting(dust, smelt));
                }
                ItemStack blast = findOutput(nativeBlasting, raw, level);
                if (!blast.isEmpty()) {
                    blasting.add(displayedBlasting(dust, blast));
                }
            }
        }
        // Immutable copies, so lists handed to install and the extras key set cannot change
        // afterwards.
        return new MillingSnapshot(List.copyOf(next), List.copyOf(smelting), List.copyOf(blasting), Map.copyOf(extras));
    }

    /**
     * Returns the cached Process for identical content, so a rebuild yields the same object and
     * install sees it as unchanged; the stored stacks are copies, so the caller's stacks cannot
     * alter them.
     */
    private MachineJeiCategory.Process process(String type, ItemStack input, ItemStack output, int water, int lava,
            int ticks, int energy, int minYield, int maxYield) {
        ProcessKey key = new ProcessKey(type, input.isEmpty() ? null : ItemResource.of(input), input.getCount(),
                ItemResource.of(output), output.getCount(), water, lava, ticks, energy, minYield, maxYield);
        return processCache.computeIfAbsent(key, ignored -> new MachineJeiCategory.Process(
                stableId(type, input, output, water, lava, ticks, energy, minYield, maxYield),
                input.copy(), output.copy(), water, lava, ticks, energy, minYield, maxYield));
    }

    /**
     * The cache key holds the dust's resource and the output's resource and count, so a repeated
     * pair reuses one holder, whose id is stableId with no settings.
     */
    private RecipeHolder<SmeltingRecipe> displayedSmelting(ItemStack dust, ItemStack output) {
        CookingKey key = new CookingKey(ItemResource.of(dust), ItemResource.of(output), output.getCount());
        return smeltingCache.computeIfAbsent(key, ignored -> new RecipeHolder<>(ResourceKey.create(Registries.RECIPE,
                stableId("viewer/material_smelting", dust, output)), new DisplayedSmelting(dust, output)));
    }

    private RecipeHolder<BlastingRecipe> displayedBlasting(ItemStack dust, ItemStack output) {
        CookingKey key = new CookingKey(ItemResource.of(dust), ItemResource.of(output), output.getCount());
        return blastingCache.computeIfAbsent(key, ignored -> new RecipeHolder<>(ResourceKey.create(Registries.RECIPE,
                stableId("viewer/material_blasting", dust, output)), new DisplayedBlasting(dust, output)));
    }

    /**
     * Builds an id that depends only on content: SHA-256 over canonical JSON of the process name,
     * both stacks with their components, and the settings in order. The result looks like
     * valdavik:milling/ followed by 64 hex digits. Equal stacks and settings always give the
     * same id.
     */
    static Identifier stableId(String type, ItemStack input, ItemStack output, int... settings) {
        JsonObject data = new JsonObject();
        data.addProperty("process", type);
        data.add("input", persistentStack(input));
        data.add("output", persistentStack(output));
        JsonArray values = new JsonArray();
        // Cooking ids pass no settings, which leaves this an empty array in the hashed JSON.
        for (int value : settings) {
            values.add(value);
        }
        data.add("settings", values);
        try {
            // canonical sorts object keys before serializing, so the order in which properties
            // were added cannot change the hash.
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(canonical(data).toString().getBytes(StandardCharsets.UTF_8));
            return id(type + "/" + HexFormat.of().formatHex(hash));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("Java requires SHA-256", impossible);
        }
    }

    /**
     * An empty stack becomes JSON null; otherwise the components are encoded to NBT with the
     * level's registry-aware ops and then canonicalized. Without a connected level this throws
     * with the given message.
     */
    private static JsonElement persistentStack(ItemStack stack) {
        if (stack.isEmpty()) {
            return JsonNull.INSTANCE;
        }
        ClientLevel level = Objects.requireNonNull(Minecraft.getInstance().level,
                "Machine recipe IDs require the connected registry context");
        RegistryOps<Tag> ops = level.registryAccess().createSerializationContext(NbtOps.INSTANCE);
        JsonObject data = new JsonObject();
        data.addProperty("id", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        data.addProperty("count", stack.getCount());
        data.add("components", canonicalTag(DataComponentMap.CODEC.encodeStart(ops, stack.getComponents())
                .getOrThrow()));
        return data;
    }

    /**
     * Each tag becomes an object with its numeric type id and its value, so tags of different
     * types with the same text stay distinct. Compound keys are sorted and list order is kept;
     * other tags use their string form.
     */
    private static JsonElement canonicalTag(Tag tag) {
        JsonObject result = new JsonObject();
        result.addProperty("type", tag.getId());
        if (tag instanceof CompoundTag compound) {
            JsonObject entries = new JsonObject();
            for (String key : new TreeSet<>(compound.keySet())) {
                entries.add(key, canonicalTag(compound.get(key)));
            }
            result.add("value", entries);
        } else if (tag instanceof ListTag list) {
            JsonArray entries = new JsonArray();
            for (Tag entry : list) {
                entries.add(canonicalTag(entry));
            }
            result.add("value", entries);
        } else {
            result.addProperty("value", tag.toString());
        }
        return result;
    }

    /**
     * Rebuilds objects with keys in sorted order at every depth, keeps array order, and returns
     * primitives and null as they are.
     */
    private static JsonElement canonical(JsonElement value) {
        if (value.isJsonObject()) {
            JsonObject result = new JsonObject();
            JsonObject object = value.getAsJsonObject();
            for (String key : new TreeSet<>(object.keySet())) {
                result.add(key, canonical(object.get(key)));
            }
            return result;
        }
        if (value.isJsonArray()) {
            JsonArray result = new JsonArray();
            for (JsonElement entry : value.getAsJsonArray()) {
                result.add(canonical(entry));
            }
            return result;
        }
        return value;
    }

    /**
     * Worked example: previous [A,B], next [B,C], known {A,B}: A is hidden and C is added. If next
     * later returns to [A,B], C is hidden, nothing is added, and A, already known, is unhidden.
     * Callers must have a non-null runtime.
     */
    private <T> void install(IRecipeType<T> type, List<T> previous, List<T> next) {
        if (previous.equals(next)) {
            return;
        }
        IRecipeManager recipes = runtime.getRecipeManager();
        Set<Object> known = installed.computeIfAbsent(type, ignored -> new HashSet<>());
        HashSet<T> nextSet = new HashSet<>(next);
        HashSet<T> oldSet = new HashSet<>(previous);
        List<T> hide = previous.stream().filter(recipe -> !nextSet.contains(recipe)).toList();
        if (!hide.isEmpty()) {
            recipes.hideRecipes(type, hide);
        }
        // Only recipes never given to JEI in this runtime are added; this keeps JEI from getting
        // duplicate copies of one recipe.
        List<T> add = next.stream().filter(recipe -> !known.contains(recipe)).toList();
        if (!add.isEmpty()) {
            recipes.addRecipes(type, add);
            known.addAll(add);
        }
        // Recipes that were known, hidden earlier and are back in the list get unhidden rather
        // than added again.
        List<T> restore = next.stream().filter(recipe -> !oldSet.contains(recipe) && !add.contains(recipe)).toList();
        if (!restore.isEmpty()) {
            recipes.unhideRecipes(type, restore);
        }
    }
    /**
     * Keeps only stacks MillRecipes accepts as raw, and only the first one per item resource,
     * reduced to a count of one.
     */
    private static void candidate(Map<ItemResource, ItemStack> candidates, ItemStack stack) {
        if (MillRecipes.isRawCandidate(stack)) {
            candidates.putIfAbsent(ItemResource.of(stack), stack.copyWithCount(1));
        }
    }

    /**
     * Material names come from c:raw_materials/<name> tags, so c:raw_materials/tin gives "tin";
     * the TreeSet sorts and de-duplicates them, and raw iron, gold and copper are added directly.
     */
    private static List<String> materials(ItemStack raw) {
        TreeSet<String> result = new TreeSet<>();
        raw.typeHolder().tags()
                .map(TagKey::location)
                .filter(tag -> tag.getNamespace().equals("c") && tag.getPath().startsWith("raw_materials/"))
                .forEach(tag -> result.add(tag.getPath().substring("raw_materials/".length())));
        if (raw.is(Items.RAW_IRON)) {
            result.add("iron");
        }
        if (raw.is(Items.RAW_GOLD)) {
            result.add("gold");
        }
        if (raw.is(Items.RAW_COPPER)) {
            result.add("copper");
        }
        // A bare c:raw_materials/ tag would yield an empty name, which is dropped here.
        result.remove("");
        return List.copyOf(result);
    }

    /**
     * Matches a single-item input against the recipes in list order and returns a copy of the
     * first match's result, or EMPTY when none match; material dust recipes are skipped so a
     * dust's own output is never used.
     */
    private static ItemStack findOutput(List<? extends RecipeHolder<? extends AbstractCookingRecipe>> recipes,
                                        ItemStack raw, Level level) {
        SingleRecipeInput input = new SingleRecipeInput(raw.copyWithCount(1));
        for (RecipeHolder<? extends AbstractCookingRecipe> holder : recipes) {
            var recipe = holder.value();
            if (!(recipe instanceof MaterialDustSmelting)
                    && !(recipe instanceof MaterialDustBlasting)
                    && recipe.matches(input, level)) {
                return recipe.assemble(input).copy();
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * A display-only smelting recipe from a dust to a smelt output. Its ingredient matches by item
     * alone, so display() is overridden to show the exact dust stack with its components; cooking
     * time is 200 and experience is zero.
     */
    private static final class DisplayedSmelting extends SmeltingRecipe {
        private final ItemStack dust;

        DisplayedSmelting(ItemStack input, ItemStack output) {
            super(
                    new Recipe.CommonInfo(false),
                    new AbstractCookingRecipe.CookingBookInfo(CookingBookCategory.MISC, ""),
                    Ingredient.of(input.getItem()),
                    ItemStackTemplate.fromNonEmptyStack(output),
                    0.0F,
                    200);
            // A one-item copy, so the displayed input shows no count and does not follow changes
            // to the caller's stack.
            this.dust = input.copyWithCount(1);
        }

        @Override
        public List<RecipeDisplay> display() {
            return exactDisplay(super.display(), dust);
        }
    }

    /**
     * The blasting version of DisplayedSmelting, with a cooking time of 100.
     */
    private static final class DisplayedBlasting extends BlastingRecipe {
        private final ItemStack dust;

        DisplayedBlasting(ItemStack input, ItemStack output) {
            super(
                    new Recipe.CommonInfo(false),
                    new AbstractCookingRecipe.CookingBookInfo(CookingBookCategory.MISC, ""),
                    Ingredient.of(input.getItem()),
                    ItemStackTemplate.fromNonEmptyStack(output),
                    0.0F,
                    100);
            this.dust = input.copyWithCount(1);
        }

        @Override
        public List<RecipeDisplay> display() {
            return exactDisplay(super.display(), dust);
        }
    }

    /**
     * Keeps fuel, result, station, duration and experience from the first display, which it
     * expects to be a furnace display, and swaps only the input slot for the exact dust stack.
     */
    private static List<RecipeDisplay> exactDisplay(List<RecipeDisplay> originals, ItemStack dust) {
        var original = (FurnaceRecipeDisplay) originals.getFirst();
        return List.of(new FurnaceRecipeDisplay(
                new SlotDisplay.ItemStackSlotDisplay(ItemStackTemplate.fromNonEmptyStack(dust)),
                original.fuel(), original.result(), original.craftingStation(), original.duration(),
                original.experience()));
    }

    /**
     * First unhides the stacks hidden last time, then hides the current MillRecipes.hiddenDusts
     * copies, so dusts no longer in that set become visible again.
     */
    private void refreshVisibility() {
        IJeiRuntime current = runtime;
        if (current == null) {
            return;
        }
        IIngredientVisibility visibility = current.getJeiHelpers().getIngredientVisibility();
        if (!hidden.isEmpty()) {
            visibility.unhideIngredients(VanillaTypes.ITEM_STACK, hidden, CONTEXTS);
        }
        hidden = MillRecipes.hiddenDusts().stream().map(ItemStack::copy).toList();
        if (!hidden.isEmpty()) {
            visibility.hideIngredients(VanillaTypes.ITEM_STACK, hidden, CONTEXTS);
        }
    }

}
