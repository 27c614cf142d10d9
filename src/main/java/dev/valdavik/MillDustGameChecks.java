/*
 * Runs a server game test of how raw vanilla and mod ores resolve to mill dusts, which dusts are
 * shown in creative versus hidden, and how those dusts smelt and blast. `run` flips two config
 * switches, external dust preference and generic fallback, and clears each setting's cache after
 * every change. Its `finally` block puts back the values it found, even when a check throws. Every
 * failed check throws `AssertionError` through `check`. `cooked` asks the recipe manager for one
 * result, while `cookInFurnace` ticks a real furnace block entity until it produces output.
 * Mod-ore checks run only for raw items registered under the alltheores namespace.
 */
package dev.valdavik;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.stats.ServerRecipeBook;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.crafting.BlastingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;

/** Server game checks for pure-common milling and fallback dust behavior. */
public final class MillDustGameChecks {
    /**
     * Every check in `run` goes through here, so the first false condition aborts the whole test
     * with its reason.
     */
    private static void check(boolean pass, String reason) {
        if (!pass) throw new AssertionError(reason);
    }

    /**
     * Matching ignores count but compares item and full component set. Two generic dusts of the
     * same registry item with different material data therefore count as different stacks.
     */
    private static boolean contains(java.util.List<ItemStack> stacks, ItemStack target) {
        return stacks.stream().anyMatch(stack -> ItemStack.isSameItemSameComponents(stack, target));
    }

    /**
     * Gathers what `MillRecipes` offers to the creative tab through its callback. The visibility
     * argument is ignored, and each offered stack is copied before it is stored.
     */
    private static java.util.List<ItemStack> creativeDusts() {
        ArrayList<ItemStack> out = new ArrayList<>();
        MillRecipes.addCreativeDusts((stack, visibility) -> out.add(stack.copy()));
        return out;
    }

    /**
     * Looks up the first smelting or blasting recipe matching this single-slot input and returns
     * its assembled result. It fails the check when nothing matches. Each call does a fresh lookup
     * and assembly, so calling it twice gives two independent results.
     */
    private static ItemStack cooked(ServerLevel level, ItemStack source, boolean blast) {
        SingleRecipeInput input = new SingleRecipeInput(source);
        if (blast) {
            Optional<RecipeHolder<BlastingRecipe>> recipe = level.getServer().getRecipeManager()
                    .getRecipeFor(RecipeType.BLASTING, input, level);
            check(recipe.isPresent(), "Dust has a valid blasting recipe");
            return recipe.orElseThrow().value().assemble(input);
        }
        Optional<RecipeHolder<SmeltingRecipe>> recipe = level.getServer().getRecipeManager()
                .getRecipeFor(RecipeType.SMELTING, input, level);
        check(recipe.isPresent(), "Dust has a valid smelting recipe");
        return recipe.orElseThrow().value().assemble(input);
    }

    // Furnace slots: 0 input, 1 fuel, 2 result.
    private static void cookInFurnace(ServerLevel level, AbstractFurnaceBlockEntity furnace,
                                      ItemStack input, ItemStack expected, boolean blast) {
        // The result slot must start empty: the tick loop below stops as soon as slot 2 holds
        // anything, so a leftover result would end it at once and fail the comparison.
        furnace.setItem(2, ItemStack.EMPTY);
        // Exactly one item goes in, so a single finished cook must leave slot 0 empty, as the
        // final check requires.
        furnace.setItem(0, input.copyWithCount(1));
        // Fuel left over from an earlier cycle is reused; coal is added only when the fuel slot is
        // empty.
        if (furnace.getItem(1).isEmpty()) {
            furnace.setItem(1, Items.COAL.getDefaultInstance());
        }
        // Cook time is read from the same recipe the furnace will use. If no recipe matches,
        // `orElseThrow` throws `NoSuchElementException` here rather than an `AssertionError`.
        int cookTime = blast
                ? level.getServer().getRecipeManager().getRecipeFor(
                RecipeType.BLASTING, new SingleRecipeInput(input), level).orElseThrow().value().cookingTime()
                : level.getServer().getRecipeManager().getRecipeFor(
                RecipeType.SMELTING, new SingleRecipeInput(input), level).orElseThrow().value().cookingTime();
        // The loop is bounded at cook time plus three spare ticks and ends early once a result
        // appears. For example, a recipe with cookingTime 200 gets at most 203 ticks.
        for (int i = 0; i < cookTime + 3 && furnace.getItem(2).isEmpty(); i++) {
            // Calls the static server tick directly instead of waiting for the level to tick. It
            // passes the block's current state so the furnace sees its real block state.
            AbstractFurnaceBlockEntity.serverTick(level, furnace.getBlockPos(),
                    level.getBlockState(furnace.getBlockPos()), furnace);
        }
        // Passing needs the input consumed, a result with the same item and components as
        // expected, and the exact expected count.
        check(furnace.getItem(0).isEmpty()
                && ItemStack.isSameItemSameComponents(furnace.getItem(2), expected)
                        && furnace.getItem(2).getCount() == expected.getCount(),
                "Actual " + (blast ? "blast furnace" : "furnace")
                        + " consumes one component-distinct dust and produces its own raw material's exact smelt result");
    }

    public static void run(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Both settings are captured before any change so the `finally` block can restore them.
        var preferExternal = ModConfig.booleanSetting("mill.preferExternalDusts");
        var genericFallback = ModConfig.booleanSetting("mill.genericFallback");
        boolean originalPrefer = preferExternal.get();
        boolean originalGeneric = genericFallback.get();
        // These three arrays run in parallel: `materials[i]`, `rawItems[i]` and `outputs[i]`
        // describe the same ore.
        String[] materials = {"iron", "gold", "copper"};
        net.minecraft.world.item.Item[] rawItems = {Items.RAW_IRON, Items.RAW_GOLD, Items.RAW_COPPER};
        net.minecraft.world.item.Item[] outputs = {Items.IRON_INGOT, Items.GOLD_INGOT, Items.COPPER_INGOT};
        // `externalChecked` counts materials that had an external dust in the first loop, and
        // `modFallbackChecked` counts installed mod ores that were tested. Both are enforced only
        // under the system property below and are printed at the end.
        int externalChecked = 0;
        int modFallbackChecked = 0;
        try {
            // Each `set` is followed by `clearCache` so later reads see the new value rather than
            // a cached one.
            preferExternal.set(true);
            preferExternal.clearCache();
            genericFallback.set(true);
            genericFallback.clearCache();
            java.util.List<ItemStack> hidden = MillRecipes.hiddenDusts();
            java.util.List<ItemStack> visible = creativeDusts();
            // The default generic dust instance carries no material data, so it must be in the
            // hidden list and absent from the creative list.
            check(contains(hidden, ValdaVik.MATERIAL_DUST.get().getDefaultInstance())
                            && !contains(visible, ValdaVik.MATERIAL_DUST.get().getDefaultInstance()),
                    "Unconfigured generic dust stays hidden");
            for (int i = 0; i < materials.length; i++) {
                String material = materials[i];
                // `externalDust` may be empty when no external dust is selected for the material;
                // `ownDust` is the named fallback.
                ItemStack external = MillRecipes.externalDust(material);
                ItemStack ownDust = MillRecipes.ownDust(material);
                MillRecipes.MillingResult resolved = MillRecipes.resolve(rawItems[i].getDefaultInstance(), level);
                check(resolved != null && resolved.material().equals(material),
                        "Every vanilla raw ore resolves its own material");
                // The expected dust is the external one whenever it is non-empty, and otherwise
                // the named fallback.
                check(ItemStack.isSameItemSameComponents(resolved.dust(), external.isEmpty() ? ownDust : external),
                        "Tagged external dust is preferred, otherwise named fallback is used");
                // Visibility is exclusive: the named dust is hidden exactly when an external dust
                // exists and shown exactly when none does.
                check(contains(hidden, ownDust) == !external.isEmpty()
                                && contains(visible, ownDust) == external.isEmpty(),
                        "A named fallback is hidden exactly when an external equivalent is selected");
                check(cooked(level, ownDust, false).is(outputs[i]) && cooked(level, ownDust, false).getCount() == 1,
                        "Named fallback smelts to one matching vanilla ingot");
                check(cooked(level, ownDust, true).is(outputs[i]) && cooked(level, ownDust, true).getCount() == 1,
                        "Named fallback blasts to one matching vanilla ingot");
                if (!external.isEmpty()) {
                    externalChecked++;
                    // Any external dust chosen must come from a namespace other than valdavik.
                    check(!net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(external.getItem())
                                    .getNamespace().equals("valdavik"),
                            "External resolver never chooses our own fallback");
                }
            }
            // With preference off, `externalDust` must return empty for all three materials, so
            // every named dust should become visible again.
            preferExternal.set(false);
            preferExternal.clearCache();
            hidden = MillRecipes.hiddenDusts();
            visible = creativeDusts();
            // Exact sizes are required. Hidden must be only the generic base and visible only the
            // three named dusts, so any extra entry in either list fails.
            check(hidden.size() == 1 && visible.size() == 3,
                    "Disabling external preference restores all three named fallback dusts without exposing generic base");
            for (int i = 0; i < materials.length; i++) {
                MillRecipes.MillingResult resolved = MillRecipes.resolve(rawItems[i].getDefaultInstance(), level);
                check(MillRecipes.externalDust(materials[i]).isEmpty()
                                && resolved != null
                                && ItemStack.isSameItemSameComponents(resolved.dust(), MillRecipes.ownDust(materials[i])),
                        "TOML preference selects our fallback and visibility consistently");
            }
            // Both dusts use the one generic registry item. They must differ in components, so
            // they would not merge into one stack.
            ItemStack dustA = MillRecipes.materialDust(Items.RAW_IRON.getDefaultInstance(), "test_iron");
            ItemStack dustB = MillRecipes.materialDust(Items.RAW_GOLD.getDefaultInstance(), "test_gold");
            check(dustA.is(ValdaVik.MATERIAL_DUST.get()) && dustB.is(ValdaVik.MATERIAL_DUST.get())
                            && !ItemStack.isSameItemSameComponents(dustA, dustB),
                    "One generic registry item has distinct stack-safe material variants");
            // The check expects the material id to become the display name, so `test_iron` must
            // give `Test Iron Dust`.
            check(dustA.getHoverName().getString().equals("Test Iron Dust")
                            && dustB.getHoverName().getString().equals("Test Gold Dust"),
                    "Generic dust has a readable material name");
            // The raw iron gets both a custom name and custom data (`ore_grade` 7), so the round
            // trip has to carry more than one component.
            ItemStack rawWithComponents = Items.RAW_IRON.getDefaultInstance();
            rawWithComponents.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME,
                    net.minecraft.network.chat.Component.literal("Component-bearing raw iron"));
            CustomData.update(net.minecraft.core.component.DataComponents.CUSTOM_DATA,
                    rawWithComponents, tag -> tag.putInt("ore_grade", 7));
            // This is the overload that takes the level, the form whose full raw stack is later
            // recovered by `originalRaw`.
            ItemStack preservedVariant = MillRecipes.materialDust(rawWithComponents, "test_iron", level);
            // Registry-aware ops let registry references inside item components encode and decode
            // through NBT.
            RegistryOps<Tag> registryOps =
                    level.registryAccess().createSerializationContext(NbtOps.INSTANCE);
            Tag encoded = ItemStack.CODEC.encodeStart(registryOps, preservedVariant).getOrThrow();
            ItemStack decoded = ItemStack.CODEC.parse(registryOps, encoded).getOrThrow();
            // The decoded dust must give back a raw stack equal to the original, components
            // included. It must also differ from `dustA`, so the raw stack's components become
            // part of the dust's identity.
            check(ItemStack.isSameItemSameComponents(MillRecipes.originalRaw(decoded, level), rawWithComponents)
                            && !ItemStack.isSameItemSameComponents(preservedVariant, dustA),
                    "Generic dust survives item-codec round trip with its original raw stack's complete components");
            // Works on a copy and overwrites only `mill_raw_stack` with an unparseable string;
            // `originalRaw` must then return empty.
            ItemStack malformed = preservedVariant.copy();
            CustomData.update(net.minecraft.core.component.DataComponents.CUSTOM_DATA, malformed,
                    tag -> tag.putString("mill_raw_stack", "invalid json"));
            check(MillRecipes.originalRaw(malformed, level).isEmpty(),
                    "Corrupt encoded raw stack is refused instead of silently losing components");
            // The dust is built from raw gold but its `mill_raw` is rewritten to raw iron. The
            // disagreement must make `originalRaw` return empty.
            ItemStack mismatched = MillRecipes.materialDust(Items.RAW_GOLD.getDefaultInstance(), "test_gold", level);
            CustomData.update(net.minecraft.core.component.DataComponents.CUSTOM_DATA, mismatched,
                    tag -> tag.putString("mill_raw", "minecraft:raw_iron"));
            check(MillRecipes.originalRaw(mismatched, level).isEmpty(),
                    "Encoded raw stack cannot disagree with its declared source item");
            // Both recipe holders are found through iron dust, then reused with gold dust further
            // down.
            SingleRecipeInput inputA = new SingleRecipeInput(dustA);
            SingleRecipeInput inputB = new SingleRecipeInput(dustB);
            RecipeHolder<SmeltingRecipe> smeltHolder = level.getServer().getRecipeManager()
                    .getRecipeFor(RecipeType.SMELTING, inputA, level).orElseThrow();
            RecipeHolder<BlastingRecipe> blastHolder = level.getServer().getRecipeManager()
                    .getRecipeFor(RecipeType.BLASTING, inputA, level).orElseThrow();
            SmeltingRecipe smeltDynamic = smeltHolder.value();
            BlastingRecipe blastDynamic = blastHolder.value();
            check(smeltDynamic instanceof MaterialDustSmelting && blastDynamic instanceof MaterialDustBlasting,
                    "Generic dust uses our validated vanilla-compatible recipe serializers");
            // The callback throws if the recipe book asks for any display for these recipes.
            ServerRecipeBook recipeBook = new ServerRecipeBook((key, output) -> {
                throw new AssertionError("Dynamic material dust must not request a blank or placeholder native recipe-book display: " + key);
            });
            // Adds both recipes for a fake player. Zero new unlocks and absent ids show the book
            // refused both dynamic recipes.
            int newlyUnlocked = recipeBook.addRecipes(List.of(smeltHolder, blastHolder),
                    net.neoforged.neoforge.common.util.FakePlayerFactory.getMinecraft(level));
            check(newlyUnlocked == 0
                            && !recipeBook.contains(smeltHolder.id())
                            && !recipeBook.contains(blastHolder.id()),
                    "Actual native recipe-book award excludes both context-dependent generic dust recipes");
            // The same recipe instance, found through iron, must also accept the gold dust.
            check(smeltDynamic.matches(inputB, level) && blastDynamic.matches(inputB, level),
                    "Generic recipe validates another material using current world recipes");
            // Assembling iron, gold, iron and gold in turn catches a result cached for one
            // material leaking into another.
            check(smeltDynamic.assemble(inputA).is(Items.IRON_INGOT)
                            && smeltDynamic.assemble(inputB).is(Items.GOLD_INGOT)
                            && blastDynamic.assemble(inputA).is(Items.IRON_INGOT)
                            && blastDynamic.assemble(inputB).is(Items.GOLD_INGOT),
                    "Alternating material matches never overwrite another material's cached output");
            // Each bad value stands alone: an unknown id, items that are not raw ore, the generic
            // dust itself, and a string that is not a valid identifier.
            for (String invalidRaw : java.util.List.of(
                    "valdavik:does_not_exist", "minecraft:stone", "minecraft:coal",
                    "valdavik:material_dust", "not a valid identifier")) {
                ItemStack malformedDust = dustA.copy();
                net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
                tag.putString("mill_raw", invalidRaw);
                // Replaces all custom data with a fresh tag holding only `mill_raw`, and passes
                // `originalRaw` the one-argument form.
                malformedDust.set(net.minecraft.core.component.DataComponents.CUSTOM_DATA, CustomData.of(tag));
                SingleRecipeInput malformedInput = new SingleRecipeInput(malformedDust);
                check(MillRecipes.originalRaw(malformedDust).isEmpty()
                                && !smeltDynamic.matches(malformedInput, level)
                                && !blastDynamic.matches(malformedInput, level)
                                && smeltDynamic.assemble(malformedInput).isEmpty()
                                && blastDynamic.assemble(malformedInput).isEmpty(),
                        "Invalid or non-raw generic source cannot create smelting output");
            }
            // A default generic dust has no custom data at all, so neither recipe may accept it.
            ItemStack unconfigured = ValdaVik.MATERIAL_DUST.get().getDefaultInstance();
            check(!smeltDynamic.matches(new SingleRecipeInput(unconfigured), level)
                            && !blastDynamic.matches(new SingleRecipeInput(unconfigured), level),
                    "Unconfigured generic dust has no invented smelting output");
            // Uses a fixed offset from the test origin, 22 blocks below the level's max Y. Flag 3
            // on `setBlock` both updates neighbours and sends the change to clients.
            BlockPos pos = helper.absolutePos(new BlockPos(24584, 0, 24584)).atY(level.getMaxY() - 22);
            level.setBlock(pos, Blocks.FURNACE.defaultBlockState(), 3);
            // The cast relies on `setBlock` having created the furnace block entity.
            AbstractFurnaceBlockEntity furnace =
                    (AbstractFurnaceBlockEntity) level.getBlockEntity(pos);
            BlockPos blastPos = pos.east();
            level.setBlock(blastPos, Blocks.BLAST_FURNACE.defaultBlockState(), 3);
            AbstractFurnaceBlockEntity blastFurnace =
                    (AbstractFurnaceBlockEntity) level.getBlockEntity(blastPos);
            // Alternates iron and gold in the same furnace, then cooks the codec-decoded dust. The
            // blast furnace runs gold before iron, and fuel carries over between cycles.
            cookInFurnace(level, furnace, dustA, Items.IRON_INGOT.getDefaultInstance(), false);
            cookInFurnace(level, furnace, dustB, Items.GOLD_INGOT.getDefaultInstance(), false);
            cookInFurnace(level, furnace, decoded, Items.IRON_INGOT.getDefaultInstance(), false);
            cookInFurnace(level, blastFurnace, dustB, Items.GOLD_INGOT.getDefaultInstance(), true);
            cookInFurnace(level, blastFurnace, dustA, Items.IRON_INGOT.getDefaultInstance(), true);
            // Each material runs only when its raw item is registered; otherwise it is skipped
            // without counting.
            for (String modMaterial : java.util.List.of("tin", "lead", "silver")) {
                var modItem = BuiltInRegistries.ITEM.getOptional(
                        Identifier.fromNamespaceAndPath("alltheores", "raw_" + modMaterial));
                if (modItem.isEmpty()) continue;
                ItemStack fixtureRaw = new ItemStack(modItem.get());
                check(MillRecipes.isRawCandidate(fixtureRaw),
                        "Installed mod raw ore is recognized through common material tags");
                MillRecipes.MillingResult genericResult = MillRecipes.resolve(fixtureRaw, level);
                // The raw ore's own cooking output is the target that the generic dust must
                // reproduce in both the recipe and the real furnace.
                ItemStack oreOutput = MillRecipes.rawCookingOutput(fixtureRaw, level, false);
                check(genericResult != null
                                && genericResult.dust().is(ValdaVik.MATERIAL_DUST.get())
                                && genericResult.material().equals(modMaterial),
                        "A mod material without a selected external dust receives a generic fallback");
                check(ItemStack.isSameItemSameComponents(cooked(level, genericResult.dust(), false), oreOutput),
                        "Mod fallback smelts to its original raw ore's real output");
                cookInFurnace(level, furnace, genericResult.dust(), oreOutput, false);
                // Preference is turned on just for this lookup: a real external dust must exist
                // and must be what `resolve` returns.
                preferExternal.set(true);
                preferExternal.clearCache();
                ItemStack externalDust = MillRecipes.externalDust(modMaterial);
                MillRecipes.MillingResult externalResult = MillRecipes.resolve(fixtureRaw, level);
                check(!externalDust.isEmpty()
                                && externalResult != null
                                && ItemStack.isSameItemSameComponents(externalDust, externalResult.dust()),
                        "Real AllTheOres dust replaces generic fallback when external preference is enabled");
                // With preference off and generic fallback off, nothing remains to resolve, so
                // `resolve` must return null.
                preferExternal.set(false);
                preferExternal.clearCache();
                genericFallback.set(false);
                genericFallback.clearCache();
                check(MillRecipes.resolve(fixtureRaw, level) == null,
                        "Disabling generic fallback leaves unsupported mod ore unconsumed");
                // Generic fallback is turned back on so the next material starts from the same
                // state. Preference stays off, as it was since the switch after the vanilla loop.
                genericFallback.set(true);
                genericFallback.clearCache();
                modFallbackChecked++;
            }
            // `Boolean.getBoolean` is true only when this system property equals "true", ignoring
            // case. Only then are exactly three checks of each kind required.
            if (Boolean.getBoolean("valdavik.expectExternalDust")) {
                check(externalChecked == 3 && modFallbackChecked == 3,
                        "Optional real-mod run must exercise all three common dust replacements and three generic mod fallbacks");
            }
            // Empties both furnaces once all cycles have passed.
            furnace.clearContent();
            blastFurnace.clearContent();
        } finally {
            // Runs whether the checks passed or threw, putting both settings and their caches back
            // to the captured values.
            preferExternal.set(originalPrefer);
            preferExternal.clearCache();
            genericFallback.set(originalGeneric);
            genericFallback.clearCache();
        }
        // Printed only after every check has passed, since any failure throws before reaching this
        // line.
        System.out.println("MILL DUST CHECK PASSED: named raw/dust resolution, exact duplicate visibility, preference TOML restore, smelting/blasting, component-safe generic variants, invalid-source rejection, actual furnace/blast-furnace cycling; "
                + externalChecked + " external named dusts and " + modFallbackChecked + " real mod-material fallbacks checked.");
    }

    /**
     * Private constructor; the class holds only static members.
     */
    private MillDustGameChecks() {}
}
