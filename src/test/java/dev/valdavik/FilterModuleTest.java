/*
 * Exercises the filter module from two sides. A client opens its editor, samples a stack without
 * consuming it and clicks a rule row. Edit payloads sent as the player then add, remove and clear
 * the rules stored on the module item, while malformed or stale edits are ignored. The second test
 * checks FilterRules matching on its own: empty rules, includes with excludes, exclusion-only
 * sets, item and block tags, and data rules that point into a stack's components through escaped
 * keys and list indices.
 */
package dev.valdavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.StandInLoader;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dev.valdavik.FilterRules.Kind;
import dev.valdavik.FilterRules.Rule;

/** The filter module's editor from a client, its edits reaching the server as payloads, and its rules. */
class FilterModuleTest {
    @TempDir static Path dir;

    private static Minecraft client() {
        // Reuses a running client when one exists, so both tests share one start.
        return Minecraft.getInstance() != null ? Minecraft.getInstance() : StandInLoader.startClient(dir);
    }

    @Test
    void editorSamplesWithoutUsingUpAndStoresEditsSentAsPayloads() {
        Minecraft mc = client();
        ServerPlayer player = mc.serverPlayer();
        ItemStack module = new ItemStack(ValdaVik.FILTER.get());
        // The module goes in the selected slot, so using the main hand opens its menu on that
        // slot.
        player.getInventory().setItem(player.getInventory().getSelectedSlot(), module);
        player.getInventory().setItem(9, new ItemStack(Items.STONE, 32));
        player.gameMode.useItem(player, player.level(), module, InteractionHand.MAIN_HAND);
        FilterMenu menu = (FilterMenu) player.containerMenu;
        FilterScreen screen = (FilterScreen) mc.screen;
        assertEquals(menu.moduleSlot, screen.getMenu().moduleSlot, "the client menu reads the slot written");

        // Quick-moving menu slot 1 copies stone into the sample; all 32 remain in inventory slot
        // 9, so sampling uses nothing up.
        player.handleContainerClick(menu.containerId, 1, 0, ContainerInput.QUICK_MOVE);
        assertTrue(menu.sample().is(Items.STONE) && player.getInventory().getItem(9).getCount() == 32);
        // A tick lets the client screen list the sample's rules before the click.
        StandInLoader.tick();
        // The screen now lists the sample's rules; its first row (ITEM minecraft:stone) is clicked.
        screen.mouseClicked(new MouseButtonEvent((screen.width - 380) / 2 + 20, (screen.height - 318) / 2 + 85, 0), false);
        Rule stone = new Rule(Kind.ITEM, "minecraft:stone", "", false);
        assertEquals(List.of(stone), FilterRules.read(module).entries());

        Rule mod = new Rule(Kind.MOD, "minecraft", "", true);
        // Action 0 appends an encoded rule; exclude true makes this an exclusion of the minecraft
        // mod.
        NetworkRegistry.sendToServer(player, new FilterEditPayload(menu.containerId, 0, FilterRules.encode(mod)));
        // A DATA key without the leading slash seen in the valid pointer below is refused.
        NetworkRegistry.sendToServer(player, new FilterEditPayload(menu.containerId, 0, "{\"kind\":\"DATA\",\"key\":\"no-slash\",\"value\":\"1\",\"exclude\":false}"));
        // The container id does not match the open menu, so even the clear action is ignored.
        NetworkRegistry.sendToServer(player, new FilterEditPayload(menu.containerId + 1, 2, ""));
        assertEquals(List.of(stone, mod), FilterRules.read(module).entries(), "malformed or stale edits change nothing");
        // Action 1 with "0" removes the rule at index 0, leaving only the mod rule.
        NetworkRegistry.sendToServer(player, new FilterEditPayload(menu.containerId, 1, "0"));
        assertEquals(List.of(mod), FilterRules.read(module).entries());
        // Action 2 clears every rule.
        NetworkRegistry.sendToServer(player, new FilterEditPayload(menu.containerId, 2, ""));
        assertTrue(FilterRules.read(module).entries().isEmpty());
    }

    @Test
    void includeExcludeTagsAndDataPointers() {
        RegistryAccess access = client().serverPlayer().level().registryAccess();
        ItemStack oak = new ItemStack(Items.OAK_LOG), birch = new ItemStack(Items.BIRCH_LOG), stone = new ItemStack(Items.STONE);
        // An empty list matches nothing, unlike the exclusion-only list below, which matches
        // everything not excluded.
        assertFalse(new FilterRules(List.of()).matches(stone, access), "no rules match nothing");
        FilterRules logsButOak = new FilterRules(List.of(new Rule(Kind.ITEM_TAG, "minecraft:logs", "", false),
            new Rule(Kind.ITEM, "minecraft:oak_log", "", true)));
        // Birch is in the tag and not excluded, oak is in the tag but excluded, and stone is in
        // neither.
        assertTrue(logsButOak.matches(birch, access) && !logsButOak.matches(oak, access) && !logsButOak.matches(stone, access));
        FilterRules notStone = new FilterRules(List.of(new Rule(Kind.ITEM, "minecraft:stone", "", true)));
        assertTrue(notStone.matches(oak, access) && !notStone.matches(stone, access), "only exclusions: the rest matches");
        FilterRules pickaxe = new FilterRules(List.of(new Rule(Kind.BLOCK_TAG, "minecraft:mineable/pickaxe", "", false)));
        // A block tag matches a block item through its block, and the state overload with an empty
        // stack tests the block state itself: the miner is in mineable/pickaxe, dirt is not.
        assertTrue(pickaxe.matches(new ItemStack(ValdaVik.MINER_ITEM.get()), access)
            && pickaxe.matches(ItemStack.EMPTY, ValdaVik.MINER.get().defaultBlockState(), access)
            && !pickaxe.matches(ItemStack.EMPTY, Blocks.DIRT.defaultBlockState(), access));

        ItemStack named = new ItemStack(Items.DIAMOND);
        named.set(DataComponents.CUSTOM_NAME, Component.literal("Example"));
        // Sampling the named diamond yields a DATA rule pointing at its custom name, which matches
        // only a diamond carrying that name.
        Rule nameRule = FilterRules.sample(named, access).stream()
            .filter(r -> r.kind() == Kind.DATA && r.key().contains("minecraft:custom_name")).findFirst().orElseThrow();
        FilterRules byName = new FilterRules(List.of(nameRule));
        assertTrue(byName.matches(named, access) && !byName.matches(new ItemStack(Items.DIAMOND), access));
        // In the pointer "~1" stands for "/", so "a/b" is a single key, and 1 selects the list's
        // second entry; the value is compared as the JSON string "second".
        FilterRules escaped = new FilterRules(List.of(new Rule(Kind.DATA, "/components/minecraft:custom_data/a~1b/1", "\"second\"", false)));
        // The custom data is added after the rule was built; matching reads the stack when it is
        // called.
        CustomData.update(DataComponents.CUSTOM_DATA, named, tag -> {
            ListTag list = new ListTag();
            list.add(StringTag.valueOf("first"));
            list.add(StringTag.valueOf("second"));
            tag.put("a/b", list);
        });
        assertTrue(escaped.matches(named, access), "escaped key and list index");
    }
}
