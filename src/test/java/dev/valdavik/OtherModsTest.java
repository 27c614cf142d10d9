/*
 * Starts one client with JEI and Modular Routers loaded, and both tests share it. The first test
 * checks through JEI's runtime that the mod's three machine categories list the expected recipes
 * and catalysts, that the generic dust is hidden, and that a changed compactor setting shows up in
 * JEI. The second test opens the filter module's screen, clicks a rule into it and checks the
 * resulting Modular Routers item matcher. The compactor setting changed in the first test is put
 * back to the value asserted at its start, so the shared config is left as it was found.
 */
package dev.valdavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import me.desht.modularrouters.api.MRCapabilities;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.library.JeiStandIn;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.StandInLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** With JEI and Modular Routers present: the JEI plugin's categories, and the filter module as a router item matcher. */
class OtherModsTest {
    @TempDir static Path dir;
    static Minecraft mc;

    @BeforeAll static void start() {
        // The property is set before startClient so that JEI and Modular Routers are loaded
        // together with the mod.
        System.setProperty("standin.extraMods", "jei,modularrouters");
        mc = StandInLoader.startClient(dir);
        mc.tick();
    }

    /** Input -> output of each visible recipe of the category, e.g. "4 iron_ingot -> 1 compressed_iron_plate". */
    static List<String> recipes(mezz.jei.api.recipe.types.IRecipeType<MachineJeiCategory.Process> type) {
        // Looks the category up in JEI's runtime and renders each recipe as input, arrow and
        // output using the stacks' string forms, keeping JEI's order; the compacting assert below
        // depends on that order.
        return JeiStandIn.runtime().createRecipeLookup(type).get().map(p -> p.input() + " -> " + p.output()).toList();
    }

    @Test
    void jeiShowsTheMachinesRecipesWithCatalystsAndHidesTheGenericDust() {
        JeiStandIn jei = JeiStandIn.runtime();
        assertEquals(List.of("4 minecraft:iron_ingot -> 1 valdavik:compressed_iron_plate", "4 minecraft:diamond -> 1 valdavik:compressed_diamond_plate"),
            recipes(MachineJeiCategory.COMPACTING));
        List<String> milling = recipes(MachineJeiCategory.MILLING);
        assertTrue(milling.containsAll(List.of("1 minecraft:raw_iron -> 1 valdavik:iron_dust", "1 minecraft:raw_gold -> 1 valdavik:gold_dust",
            "1 minecraft:raw_copper -> 1 valdavik:copper_dust")), milling.toString());
        MachineJeiCategory.Process obsidian = jei.createRecipeLookup(MachineJeiCategory.FLUID_PROCESSING).get().findFirst().orElseThrow();
        // The fluid category's first recipe must output obsidian, and its water and lava costs
        // must equal the configured ones.
        assertTrue(obsidian.output().is(Items.OBSIDIAN) && obsidian.water() == ModConfig.processorWaterCost() && obsidian.lava() == ModConfig.processorLavaCost());
        // Each category's first catalyst must be that machine's block item, in the order
        // compactor, mill, processor.
        assertEquals(List.of(ValdaVik.COMPACTOR.get().asItem(), ValdaVik.MILL.get().asItem(), ValdaVik.PROCESSOR.get().asItem()),
            List.of(MachineJeiCategory.COMPACTING, MachineJeiCategory.MILLING, MachineJeiCategory.FLUID_PROCESSING).stream()
                .map(t -> jei.catalysts.get(t).getFirst().getItem()).toList());
        // The generic material dust is hidden from JEI, while a specific dust such as iron stays
        // visible.
        assertFalse(jei.isIngredientVisible(VanillaTypes.ITEM_STACK, new ItemStack(ValdaVik.MATERIAL_DUST.get())));
        assertTrue(jei.isIngredientVisible(VanillaTypes.ITEM_STACK, new ItemStack(ValdaVik.IRON_DUST.get())));

        // A changed compactor setting is picked up within 40 client ticks: the old recipe is hidden, the new one shown.
        ModConfig.setting("compactor.ironPlateInputCount").set(6);
        ModConfig.setting("compactor.ironPlateInputCount").clearCache();
        for (int i = 0; i < 40; i++) mc.tick();
        // The two lists are compared as sets because the refreshed lookup need not keep the
        // earlier order.
        assertEquals(Set.of("6 minecraft:iron_ingot -> 1 valdavik:compressed_iron_plate", "4 minecraft:diamond -> 1 valdavik:compressed_diamond_plate"),
            Set.copyOf(recipes(MachineJeiCategory.COMPACTING)));
        // Restores the input count of 4 asserted above, so the client shared with the other test
        // sees the original setting.
        ModConfig.setting("compactor.ironPlateInputCount").set(4);
        ModConfig.setting("compactor.ironPlateInputCount").clearCache();
    }

    @Test
    void filterModuleRulesSetInItsScreenDriveTheRouterItemMatcher() {
        ServerPlayer player = mc.serverPlayer();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ValdaVik.FILTER.get()));
        player.gameMode.useItem(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
        mc.tick();
        // Using the filter in the air opens its screen once the client has ticked, and the row
        // button is found by its exact label.
        Button row = mc.screen.children().stream().filter(w -> w instanceof Button && w.getMessage().getString().equals("+ MOD minecraft"))
            .map(Button.class::cast).findFirst().orElseThrow();
        // Clicks 2 pixels inside the button's top-left corner with mouse button 0, then ticks so
        // the click takes effect; the matcher is read from the held stack only after the menu is
        // closed.
        mc.screen.mouseClicked(new MouseButtonEvent(row.getX() + 2, row.getY() + 2, 0), false);
        mc.tick();
        player.closeContainer();

        ItemStack module = player.getMainHandItem();
        var matcher = module.getCapability(MRCapabilities.ITEM_MATCHER).getMatcher(module);
        var registries = player.level().registryAccess();
        // After that click, stone and oak log, both in the minecraft namespace, match, while the
        // mod's iron dust does not.
        for (Item item : List.of(Items.STONE, Items.OAK_LOG)) assertTrue(matcher.matchItem(new ItemStack(item), null, registries));
        assertFalse(matcher.matchItem(new ItemStack(ValdaVik.IRON_DUST.get()), null, registries));
        // An empty module matches nothing.
        ItemStack blank = new ItemStack(ValdaVik.FILTER.get());
        assertFalse(blank.getCapability(MRCapabilities.ITEM_MATCHER).getMatcher(blank).matchItem(new ItemStack(Items.STONE), null, registries));
    }
}
