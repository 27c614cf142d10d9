// Stand-in for JEI's runtime (the mod that loads JEI plugins), written from the mod's calls.
package mezz.jei.library;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.mojang.serialization.Codec;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotRichTooltipCallback;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.widgets.IPlaceable;
import mezz.jei.api.gui.widgets.IRecipeExtrasBuilder;
import mezz.jei.api.gui.widgets.ITextWidget;
import mezz.jei.api.helpers.ICodecHelper;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.helpers.IStackHelper;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.IRecipeCatalystLookup;
import mezz.jei.api.recipe.IRecipeLookup;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.types.IRecipeType;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.ISubtypeRegistration;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IIngredientVisibility;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.api.runtime.IRecipesGui;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeMap;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;

/**
 * A small JEI: finds the @JeiPlugin classes on the classpath, and when a client joins a world
 * calls their registration methods in JEI's order (subtypes, categories, recipes, catalysts, GUI
 * handlers, then onRuntimeAvailable). Everything registered stays readable through the getters.
 * Call {@link #loadPlugins()} at client start, {@link #start} on joining a world, {@link #stop} on leaving.
 */
public final class JeiStandIn implements IJeiRuntime, IRecipeManager, IJeiHelpers, IGuiHelper, IStackHelper,
        ICodecHelper, IFocusFactory, IIngredientVisibility, IIngredientManager, IRecipesGui,
        ISubtypeRegistration, IRecipeCategoryRegistration, IRecipeRegistration, IRecipeCatalystRegistration,
        IGuiHandlerRegistration {
    public record ClickArea(Class<?> screenClass, int x, int y, int width, int height, List<IRecipeType<?>> types) {}
    public record ItemInfo(ItemStack stack, List<Component> lines) {}
    public record Shown(List<IFocus<?>> focuses, IRecipeCategory<?> category, List<?> recipes) {}
    record Focus<V>(RecipeIngredientRole getRole, IIngredientType<V> getType, V getIngredient) implements IFocus<V> {}
    record Group(List<IFocus<?>> getAllFocuses) implements IFocusGroup {
        @Override public boolean isEmpty() { return getAllFocuses.isEmpty(); }
    }
    record Drawable(int getWidth, int getHeight, Object what) implements IDrawable {}
    record FluidAmount(Fluid fluid, long amount) {}

    private static List<IModPlugin> plugins;
    private static JeiStandIn current;

    public final Map<Item, List<DataComponentType<?>>> subtypes = new LinkedHashMap<>();
    public final Map<IRecipeType<?>, IRecipeCategory<?>> categories = new LinkedHashMap<>();
    public final Map<IRecipeType<?>, List<Object>> recipes = new LinkedHashMap<>();
    public final Map<IRecipeType<?>, Set<Object>> hiddenRecipes = new LinkedHashMap<>();
    public final Map<IRecipeType<?>, List<ItemStack>> catalysts = new LinkedHashMap<>();
    public final List<ClickArea> clickAreas = new ArrayList<>();
    public final List<ItemInfo> itemInfo = new ArrayList<>();
    public final List<ItemStack> addedIngredients = new ArrayList<>();
    public final List<ItemStack> removedIngredients = new ArrayList<>();
    public final List<ItemStack> hiddenIngredients = new ArrayList<>();
    public Shown lastShown;
    private final Level level;
    private final ContextMap context;

    private JeiStandIn(Level level) {
        this.level = level;
        this.context = SlotDisplayContext.fromLevel(level);
    }

    /** Finds and constructs the @JeiPlugin classes once (JEI does this while the game loads). */
    public static synchronized List<IModPlugin> loadPlugins() {
        if (plugins == null) plugins = findPlugins();
        return plugins;
    }

    public static JeiStandIn runtime() { return current; }

    /** A client joined a world: run every plugin's registration and hand out the runtime. */
    public static synchronized JeiStandIn start(Level level, RecipeMap recipeMap) {
        stop();
        JeiStandIn jei = new JeiStandIn(level);
        // Only crafting, smelting and blasting categories are registered here, and none of them
        // gets a crafting station, whereas JEI's own vanilla plugin adds more categories, such as
        // stonecutting, smithing and fuel, and lists the crafting table and furnaces as their
        // stations.
        jei.registerVanilla(recipeMap);
        List<IModPlugin> all = loadPlugins();
        all.forEach(p -> p.registerItemSubtypes(jei));
        all.forEach(p -> p.registerCategories(jei));
        all.forEach(p -> p.registerRecipes(jei));
        all.forEach(p -> p.registerRecipeCatalysts(jei));
        all.forEach(p -> p.registerGuiHandlers(jei));
        current = jei;
        all.forEach(p -> p.onRuntimeAvailable(jei));
        return jei;
    }

    public static synchronized void stop() {
        if (current == null) return;
        current = null;
        loadPlugins().forEach(IModPlugin::onRuntimeUnavailable);
    }

    private static List<IModPlugin> findPlugins() {
        // Plugins are found by searching the raw class bytes for the annotation's descriptor, not
        // through the NeoForge annotation scan data that JEI reads. A class that merely mentions
        // the annotation also matches here, so the reflective check further down keeps only
        // classes that actually carry it and implement IModPlugin.
        byte[] marker = "Lmezz/jei/api/JeiPlugin;".getBytes(StandardCharsets.UTF_8);
        List<String> names = new ArrayList<>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        String metadata = "META-INF/neoforge.mods.toml";
        try {
            // Like JEI, look only in mods: the class path roots (folders or jars) holding mod metadata.
            for (URL url : Collections.list(loader.getResources(metadata))) {
                String spec = url.toString();
                if (spec.startsWith("jar:")) {
                    try (JarFile jar = new JarFile(Path.of(URI.create(spec.substring(4, spec.indexOf("!/")))).toFile())) {
                        for (var e : jar.stream().filter(e -> e.getName().endsWith(".class")).toList()) {
                            try (InputStream in = jar.getInputStream(e)) {
                                if (contains(in.readAllBytes(), marker)) names.add(className(e.getName()));
                            }
                        }
                    }
                } else {
                    Path path = Path.of(URI.create(spec.substring(0, spec.length() - metadata.length())));
                    try (Stream<Path> files = Files.walk(path)) {
                        for (Path f : files.filter(p -> p.toString().endsWith(".class")).toList()) {
                            if (contains(Files.readAllBytes(f), marker))
                                names.add(className(path.relativize(f).toString().replace(java.io.File.separatorChar, '/')));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot scan the mods for JEI plugins", e);
        }
        List<IModPlugin> found = new ArrayList<>();
        for (String name : names) {
            try {
                Class<?> c = Class.forName(name, false, loader);
                if (c.isAnnotationPresent(JeiPlugin.class) && IModPlugin.class.isAssignableFrom(c))
                    found.add((IModPlugin) c.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot construct JEI plugin " + name, e);
            }
        }
        return List.copyOf(found);
    }

    private static String className(String file) { return file.substring(0, file.length() - 6).replace('/', '.'); }

    private static boolean contains(byte[] data, byte[] marker) {
        outer:
        for (int i = 0; i <= data.length - marker.length; i++) {
            for (int j = 0; j < marker.length; j++) if (data[i + j] != marker[j]) continue outer;
            return true;
        }
        return false;
    }

    // JEI's own plugin: the vanilla crafting, smelting and blasting categories and their recipes.
    private void registerVanilla(RecipeMap map) {
        vanilla(RecipeTypes.CRAFTING, "Crafting", map == null ? List.of() : map.byType(RecipeType.CRAFTING));
        vanilla(RecipeTypes.SMELTING, "Smelting", map == null ? List.of() : map.byType(RecipeType.SMELTING));
        vanilla(RecipeTypes.BLASTING, "Blasting", map == null ? List.of() : map.byType(RecipeType.BLASTING));
    }

    private <R extends Recipe<?>> void vanilla(IRecipeType<RecipeHolder<R>> type, String title, Collection<RecipeHolder<R>> found) {
        addRecipeCategories(new VanillaCategory<>(type, Component.literal(title)));
        addRecipes(type, List.copyOf(found));
    }

    private final class VanillaCategory<R extends Recipe<?>> implements IRecipeCategory<RecipeHolder<R>> {
        private final IRecipeType<RecipeHolder<R>> type;
        private final Component title;

        VanillaCategory(IRecipeType<RecipeHolder<R>> type, Component title) {
            this.type = type;
            this.title = title;
        }

        @Override public IRecipeType<RecipeHolder<R>> getRecipeType() { return type; }
        @Override public Component getTitle() { return title; }
        @Override public IDrawable getIcon() { return new Drawable(16, 16, type.getUid()); }
        @Override public int getWidth() { return 116; }
        @Override public int getHeight() { return 54; }
        @Override public Identifier getIdentifier(RecipeHolder<R> recipe) { return recipe.id().identifier(); }

        @Override public void setRecipe(IRecipeLayoutBuilder builder, RecipeHolder<R> recipe, IFocusGroup focuses) {
            // Crafting recipes get no input slots here, only an output slot, while JEI lays their
            // ingredients out in a grid. So an INPUT focus never matches a crafting recipe in this
            // stub.
            if (recipe.value() instanceof AbstractCookingRecipe cooking) {
                IRecipeSlotBuilder in = builder.addInputSlot(1, 1);
                cooking.input().display().resolveForStacks(context).forEach(in::add);
            }
            for (RecipeDisplay display : recipe.value().display()) {
                ItemStack out = display.result().resolveForFirstStack(context);
                if (!out.isEmpty()) builder.addOutputSlot(95, 19).add(out);
            }
        }
    }

    // ---- recording layout ----
    static final class Slot implements IRecipeSlotBuilder, IRecipeSlotView {
        final RecipeIngredientRole role;
        final int x, y;
        final List<Object> ingredients = new ArrayList<>();
        final List<IRecipeSlotRichTooltipCallback> tooltips = new ArrayList<>();
        String background = "";
        long fluidCapacity;

        Slot(RecipeIngredientRole role, int x, int y) {
            this.role = role;
            this.x = x;
            this.y = y;
        }

        @Override public IRecipeSlotBuilder setStandardSlotBackground() { background = "standard"; return this; }
        @Override public IRecipeSlotBuilder setOutputSlotBackground() { background = "output"; return this; }
        @Override public IRecipeSlotBuilder add(ItemStack stack) { ingredients.add(stack); return this; }
        @Override public IRecipeSlotBuilder addFluidStack(Fluid fluid, long amount) { ingredients.add(new FluidAmount(fluid, amount)); return this; }
        /**
         * Only the capacity is kept. showCapacity, width and height are ignored, whereas JEI uses
         * them to size and draw the fluid gauge.
         */
        @Override public IRecipeSlotBuilder setFluidRenderer(long capacity, boolean showCapacity, int width, int height) { fluidCapacity = capacity; return this; }
        @Override public IRecipeSlotBuilder addRichTooltipCallback(IRecipeSlotRichTooltipCallback callback) { tooltips.add(callback); return this; }
        @Override public RecipeIngredientRole getRole() { return role; }
        @Override public List<Object> getAllIngredients() { return ingredients; }

        public List<Component> tooltip() {
            List<Component> lines = new ArrayList<>();
            tooltips.forEach(t -> t.onRichTooltip(this, lines::add));
            return lines;
        }
    }

    static final class Widget implements ITextWidget {
        final List<Component> lines;
        int x, y, color;

        Widget(List<Component> lines) { this.lines = lines; }

        @Override public ITextWidget setPosition(int x, int y) { this.x = x; this.y = y; return this; }
        @Override public ITextWidget setColor(int color) { this.color = color; return this; }
    }

    public record Layout<R>(R getRecipe, List<IRecipeSlotView> getSlotViews, List<Widget> widgets) implements IRecipeLayoutDrawable<R> {}

    private <R> Layout<R> layout(IRecipeCategory<R> category, R recipe, IFocusGroup focuses) {
        List<IRecipeSlotView> slots = new ArrayList<>();
        List<Widget> widgets = new ArrayList<>();
        category.setRecipe(new IRecipeLayoutBuilder() {
            @Override public IRecipeSlotBuilder addInputSlot(int x, int y) { Slot s = new Slot(RecipeIngredientRole.INPUT, x, y); slots.add(s); return s; }
            @Override public IRecipeSlotBuilder addOutputSlot(int x, int y) { Slot s = new Slot(RecipeIngredientRole.OUTPUT, x, y); slots.add(s); return s; }
        }, recipe, focuses);
        category.createRecipeExtras(new IRecipeExtrasBuilder() {
            @Override public IPlaceable<?> addRecipeArrow() { Widget w = new Widget(List.of()); widgets.add(w); return w; }
            @Override public ITextWidget addText(List<Component> lines, int maxWidth, int maxHeight) { Widget w = new Widget(lines); widgets.add(w); return w; }
        }, recipe, focuses);
        return new Layout<>(recipe, slots, widgets);
    }

    private <R> boolean matches(IRecipeType<R> type, R recipe, Collection<? extends IFocus<?>> focuses) {
        if (focuses.isEmpty()) return true;
        @SuppressWarnings("unchecked") IRecipeCategory<R> category = (IRecipeCategory<R>) categories.get(type);
        if (category == null) return false;
        Layout<R> layout = layout(category, recipe, new Group(List.copyOf(focuses)));
        for (IFocus<?> focus : focuses) {
            for (IRecipeSlotView slot : layout.getSlotViews()) {
                // Slots here only ever have the INPUT or OUTPUT role, so a CATALYST focus never
                // matches any recipe. JEI instead answers a catalyst focus through the category's
                // crafting stations.
                if (slot.getRole() != focus.getRole()) continue;
                for (Object held : slot.getAllIngredients()) {
                    if (held instanceof ItemStack a && focus.getIngredient() instanceof ItemStack b
                            ? isEquivalent(a, b, UidContext.Recipe) : Objects.equals(held, focus.getIngredient()))
                        return true;
                }
            }
        }
        return false;
    }

    // ---- IJeiRuntime / IJeiHelpers ----
    @Override public IRecipeManager getRecipeManager() { return this; }
    @Override public IJeiHelpers getJeiHelpers() { return this; }
    @Override public IIngredientManager getIngredientManager() { return this; }
    @Override public IRecipesGui getRecipesGui() { return this; }
    @Override public IGuiHelper getGuiHelper() { return this; }
    @Override public IStackHelper getStackHelper() { return this; }
    @Override public ICodecHelper getCodecHelper() { return this; }
    @Override public IFocusFactory getFocusFactory() { return this; }
    @Override public IIngredientVisibility getIngredientVisibility() { return this; }
    @Override public ContextMap getContextMap() { return context; }
    public Level level() { return level; }

    @Override public IDrawable createDrawableItemLike(ItemLike item) { return new Drawable(16, 16, item.asItem()); }

    @Override public boolean isEquivalent(ItemStack a, ItemStack b, UidContext uidContext) {
        if (a.isEmpty() || b.isEmpty()) return a.isEmpty() && b.isEmpty();
        if (a.getItem() != b.getItem()) return false;
        for (DataComponentType<?> t : subtypes.getOrDefault(a.getItem(), List.of()))
            if (!Objects.equals(a.get(t), b.get(t))) return false;
        return true;
    }

    @Override public <T> Codec<T> getSlowRecipeCategoryCodec(IRecipeCategory<T> category, IRecipeManager manager) {
        return Codec.STRING.xmap(
                id -> manager.createRecipeLookup(category.getRecipeType()).includeHidden().get()
                        .filter(r -> id.equals(String.valueOf(category.getIdentifier(r)))).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("No " + category.getRecipeType().getUid() + " recipe " + id)),
                r -> String.valueOf(Objects.requireNonNull(category.getIdentifier(r), "recipe has no identifier")));
    }

    @Override public <V> IFocus<V> createFocus(RecipeIngredientRole role, IIngredientType<V> type, V ingredient) {
        return new Focus<>(role, type, ingredient);
    }

    @Override public IFocusGroup getEmptyFocusGroup() { return new Group(List.of()); }

    // ---- recipes ----
    @Override public <R> IRecipeLookup<R> createRecipeLookup(IRecipeType<R> type) {
        return new IRecipeLookup<>() {
            private final List<IFocus<?>> focuses = new ArrayList<>();
            private boolean hidden;

            @Override public IRecipeLookup<R> limitFocus(Collection<? extends IFocus<?>> f) { focuses.addAll(f); return this; }
            @Override public IRecipeLookup<R> includeHidden() { hidden = true; return this; }

            @SuppressWarnings("unchecked")
            @Override public Stream<R> get() {
                Set<Object> off = hiddenRecipes.getOrDefault(type, Set.of());
                return recipes.getOrDefault(type, List.of()).stream()
                        .filter(r -> hidden || !off.contains(r)).map(r -> (R) r)
                        .filter(r -> matches(type, r, focuses)).toList().stream();
            }
        };
    }

    @Override public IRecipeCatalystLookup createCraftingStationLookup(IRecipeType<?> type) {
        return () -> catalysts.getOrDefault(type, List.of()).stream().map(ItemStack::copy);
    }

    @SuppressWarnings("unchecked")
    @Override public <T> IRecipeCategory<T> getRecipeCategory(IRecipeType<T> type) {
        IRecipeCategory<T> category = (IRecipeCategory<T>) categories.get(type);
        if (category == null) throw new IllegalArgumentException("No JEI category " + type.getUid());
        return category;
    }

    @Override public <T> void addRecipes(IRecipeType<T> type, List<T> list) {
        if (!categories.containsKey(type)) throw new IllegalArgumentException("No JEI category " + type.getUid());
        recipes.computeIfAbsent(type, k -> new ArrayList<>()).addAll(list);
    }

    @Override public <T> void hideRecipes(IRecipeType<T> type, Collection<T> list) {
        hiddenRecipes.computeIfAbsent(type, k -> new HashSet<>()).addAll(list);
    }

    @Override public <T> void unhideRecipes(IRecipeType<T> type, Collection<T> list) {
        hiddenRecipes.getOrDefault(type, new HashSet<>()).removeAll(list);
    }

    @Override public <T> Optional<IRecipeLayoutDrawable<T>> createRecipeLayoutDrawable(IRecipeCategory<T> category, T recipe, IFocusGroup focusGroup) {
        try {
            return Optional.of(layout(category, recipe, focusGroup));
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }

    /** The laid-out page of a recipe, for tests. */
    public <T> Layout<T> layout(IRecipeType<T> type, T recipe) { return layout(getRecipeCategory(type), recipe, getEmptyFocusGroup()); }

    // ---- ingredients ----
    @Override public Collection<ItemStack> getAllItemStacks() {
        // The list is rebuilt from each registered item's default stack on every call, so other
        // variants appear only through addIngredientsAtRuntime. JEI's list also holds the item
        // variants it gathers from the creative tabs.
        List<ItemStack> all = new ArrayList<>();
        for (Identifier id : BuiltInRegistries.ITEM.keySet()) {
            ItemStack stack = BuiltInRegistries.ITEM.getValue(id).getDefaultInstance();
            if (!stack.isEmpty()) all.add(stack);
        }
        all.addAll(addedIngredients);
        all.removeIf(s -> removedIngredients.stream().anyMatch(r -> ItemStack.isSameItemSameComponents(r, s)));
        return all;
    }

    @Override public <V> void addIngredientsAtRuntime(IIngredientType<V> type, Collection<V> list) {
        // Only ItemStack ingredients are handled, here and in the removing and hiding methods
        // below. Any other ingredient type is passed over without effect, unlike JEI, which
        // accepts every registered ingredient type.
        for (V v : list) if (v instanceof ItemStack s) {
            removedIngredients.removeIf(r -> ItemStack.isSameItemSameComponents(r, s));
            addedIngredients.add(s.copy());
        }
    }

    @Override public <V> void removeIngredientsAtRuntime(IIngredientType<V> type, Collection<V> list) {
        for (V v : list) if (v instanceof ItemStack s) {
            if (!addedIngredients.removeIf(r -> ItemStack.isSameItemSameComponents(r, s))) removedIngredients.add(s.copy());
        }
    }

    @Override public <V> void hideIngredients(IIngredientType<V> type, Collection<V> list, Collection<UidContext> contexts) {
        for (V v : list) if (v instanceof ItemStack s) hiddenIngredients.add(s.copy());
    }

    @Override public <V> void unhideIngredients(IIngredientType<V> type, Collection<V> list, Collection<UidContext> contexts) {
        for (V v : list) if (v instanceof ItemStack s) hiddenIngredients.removeIf(h -> isEquivalent(h, s, UidContext.Ingredient));
    }

    /**
     * Visibility depends only on the stacks hidden through hideIngredients. JEI also hides
     * ingredients listed in its configurable blacklist.
     */
    @Override public <V> boolean isIngredientVisible(IIngredientType<V> type, V ingredient) {
        return !(ingredient instanceof ItemStack s) || hiddenIngredients.stream().noneMatch(h -> isEquivalent(h, s, UidContext.Ingredient));
    }

    // ---- recipes GUI ----
    @Override public <V> void show(IFocus<V> focus) {
        // JEI opens its recipe screen with a tab for every category holding a match. Here only the
        // first category, in registration order, that has a recipe for the focus is recorded. If
        // no category has one, lastShown holds a null category and an empty list.
        for (IRecipeType<?> type : categories.keySet()) {
            List<?> found = createRecipeLookup(type).limitFocus(List.of(focus)).get().toList();
            if (!found.isEmpty()) {
                lastShown = new Shown(List.of(focus), categories.get(type), found);
                return;
            }
        }
        lastShown = new Shown(List.of(focus), null, List.of());
    }

    /**
     * Nothing is displayed. The call is only recorded in lastShown, copying the lists, for tests
     * to read.
     */
    @Override public <T> void showRecipes(IRecipeCategory<T> category, List<T> list, List<IFocus<?>> focuses) {
        lastShown = new Shown(List.copyOf(focuses), category, List.copyOf(list));
    }

    // ---- registration ----
    @Override public void registerFromDataComponentTypes(Item item, DataComponentType<?>... types) {
        subtypes.computeIfAbsent(item, k -> new ArrayList<>()).addAll(Arrays.asList(types));
    }

    @Override public void addRecipeCategories(IRecipeCategory<?>... list) {
        for (IRecipeCategory<?> c : list) {
            if (categories.putIfAbsent(c.getRecipeType(), c) != null)
                throw new IllegalArgumentException("Duplicate JEI category " + c.getRecipeType().getUid());
        }
    }

    @Override public void addItemStackInfo(ItemStack stack, Component... description) {
        itemInfo.add(new ItemInfo(stack.copy(), List.of(description)));
    }

    @Override public void addCraftingStation(IRecipeType<?> type, ItemLike... list) {
        for (ItemLike item : list) catalysts.computeIfAbsent(type, k -> new ArrayList<>()).add(item.asItem().getDefaultInstance());
    }

    @Override public <T extends AbstractContainerScreen<?>> void addRecipeClickArea(Class<? extends T> screenClass, int x, int y,
            int width, int height, IRecipeType<?>... types) {
        // The area is only recorded and clicks on the screen are not handled here, whereas JEI
        // opens the listed recipe types when the area is clicked.
        clickAreas.add(new ClickArea(screenClass, x, y, width, height, List.of(types)));
    }
}
