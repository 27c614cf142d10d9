/*
 * Game test that drives the filter and void modules end to end in a live server level. It first
 * checks rule matching on its own (tags, exclusions, component data, escaped JSON pointers,
 * sampling) and an item codec round trip. It then opens a FilterMenu on a fake player to test
 * sampling, module protection and edit checks. Last, it places a miner and ticks it with both
 * modules installed. Later steps reuse the filter stack whose rules earlier steps saved, and any
 * failed check throws AssertionError, which ends the run.
 */
package dev.valdavik;

import java.util.List;

import com.mojang.serialization.DataResult;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

public final class FilterModuleGameChecks {
    /**
     * Throws instead of returning, so the first failed check stops every later step.
     */
    private static void check(boolean ok, String message) {
        if (!ok) throw new AssertionError(message);
    }

    public static void run(GameTestHelper helper) {
        // Runs the compatibility-policy checks first, so a failure there happens before any world
        // state is changed.
        FilterCompatibilityPolicyGameChecks.run();
        ServerLevel level = helper.getLevel();
        RegistryAccess registries = level.registryAccess();

        // Both stacks start with no saved rules.
        ItemStack filter = new ItemStack(ValdaVik.FILTER.get());
        ItemStack voider = new ItemStack(ValdaVik.VOID.get());

        // Void is always explicit: no sample means no erased items.
        check(!FilterRules.read(voider).matches(new ItemStack(Items.STONE), registries),
                "Empty void module cannot erase anything");

        // Tag rules match only the items in that tag.
        FilterRules.Rule logRule = new FilterRules.Rule(
                FilterRules.Kind.ITEM_TAG, "minecraft:logs", "", false);
        new FilterRules(List.of(logRule)).save(filter);
        // Reads the rules back from the saved stack, so the check covers the save and read path as
        // well as the matching.
        check(FilterRules.read(filter).matches(new ItemStack(Items.OAK_LOG), registries)
                && !FilterRules.read(filter).matches(new ItemStack(Items.STONE), registries),
                "Tag selection spans tagged items only");

        FilterRules.Rule exclusion = new FilterRules.Rule(
                FilterRules.Kind.ITEM, "minecraft:oak_log", "", true);
        FilterRules rules = new FilterRules(List.of(logRule, exclusion));
        rules.save(filter);
        // Checks the in-memory rules directly. The save on the line above keeps the same two rules
        // on the filter for the codec round trip further down.
        check(!rules.matches(new ItemStack(Items.OAK_LOG), registries)
                && rules.matches(new ItemStack(Items.BIRCH_LOG), registries),
                "Exclusions override includes");

        ItemStack named = new ItemStack(Items.DIAMOND);
        named.set(DataComponents.CUSTOM_NAME, Component.literal("Example"));
        // Picks the sampled DATA rule whose key names the custom name component; orElseThrow fails
        // the test if sampling produced none.
        FilterRules.Rule dataRule = FilterRules.sample(named, registries).stream()
                .filter(r -> r.kind() == FilterRules.Kind.DATA && r.key().contains("minecraft:custom_name"))
                .findFirst().orElseThrow();
        check(new FilterRules(List.of(dataRule)).matches(named, registries)
                        && !new FilterRules(List.of(dataRule)).matches(
                                new ItemStack(Items.DIAMOND), registries),
                "Selected data/component values distinguish otherwise identical items");

        FilterRules.Rule nbtRule = new FilterRules.Rule(FilterRules.Kind.DATA,
                "/components/minecraft:custom_data/test/nested/1", "true", false);
        // Builds custom data of the form test: {nested: [7, 1b]}, which the sampling check below
        // expects to browse down to index 1.
        CustomData.update(DataComponents.CUSTOM_DATA, named, tag -> {
            ListTag list = new ListTag();
            list.add(IntTag.valueOf(7));
            list.add(ByteTag.ONE);
            CompoundTag sub = new CompoundTag();
            sub.put("nested", list);
            tag.put("test", sub);
        });
        // A real component-path segment can contain slash/identifier-looking characters. These must
        // survive compilation as pointer tokens rather than being mistaken for synthetic nesting.
        CustomData.update(DataComponents.CUSTOM_DATA, named, tag -> {
            ListTag array = new ListTag();
            array.add(StringTag.valueOf("first"));
            array.add(StringTag.valueOf("second"));
            tag.put("a/b~c", array);
        });
        // The pointer follows JSON Pointer escaping: "a/b~c" is written "a~1b~0c", and the
        // trailing /1 picks the list's second element. The expected value is the JSON-quoted
        // string "second".
        FilterRules.Rule escaped = new FilterRules.Rule(FilterRules.Kind.DATA,
                "/components/minecraft:custom_data/a~1b~0c/1", "\"second\"", false);
        check(new FilterRules(List.of(escaped)).matches(named, registries),
                "Compiled JSON pointers preserve escaped keys and list indices");

        List<FilterRules.Rule> samples = FilterRules.sample(named, registries);
        // Sampling must include a key that reaches the byte at index 1 of the nested list.
        check(samples.stream().anyMatch(r -> r.key().endsWith("/test/nested/1")),
                "Nested NBT list paths are browsable");

        // The editor samples a real local item, but the saved entry itself must survive full item
        // persistence and travel as one independently portable rule.
        DataResult<Tag> encoded = ItemStack.CODEC.encodeStart(
                registries.createSerializationContext(NbtOps.INSTANCE), filter);
        // Encodes and decodes through NbtOps with a registry-aware context; getOrThrow fails the
        // test if either direction reports an error.
        ItemStack decoded = ItemStack.CODEC.parse(
                registries.createSerializationContext(NbtOps.INSTANCE), encoded.getOrThrow()).getOrThrow();
        // The filter still holds only logRule and exclusion, saved above, so exactly those two
        // must come back.
        check(FilterRules.read(decoded).entries().equals(rules.entries()),
                "Portable module settings survive a real item codec round trip");

        // Editor menu: samples are non-consuming, sample helpers are inaccessible, and the held module
        // itself is never a moveable/pickable slot. No route may replace the edited item.
        FakePlayer player = FakePlayerFactory.getMinecraft(level);
        Inventory inv = player.getInventory();
        // Copies taken so the fake player's slots can be restored once the menu tests finish.
        ItemStack old0 = inv.getItem(0).copy(), old9 = inv.getItem(9).copy();
        inv.setItem(0, filter);
        inv.setItem(9, new ItemStack(Items.STONE, 32));
        // Module slot 0, which is hotbar slot 0.
        FilterMenu menu = new FilterMenu(101, inv, 0);
        // Menu index 1 maps to inventory slot 9, which holds the 32 stone.
        menu.quickMoveStack(player, 1);
        check(menu.sample().is(Items.STONE) && menu.sample().getCount() == 1
                && inv.getItem(9).getCount() == 32, "Shift-click samples are nonconsuming references");
        // Menu index 28 comes after the sample slot and the 27 main slots, so it maps to inventory
        // slot 0, the module slot, and clicked returns before doing anything.
        menu.clicked(28, 0, ContainerInput.PICKUP, player); // player main inventory slot 0
        check(inv.getItem(0) == filter && menu.getCarried().isEmpty(),
                "The edited module cannot be picked up or replaced");
        // Whatever parseRule does with this text, the stored list must still equal the two saved
        // rules.
        menu.edit(player, 0, "malformed");
        check(FilterRules.read(filter).entries().equals(rules.entries()),
                "Malformed edits cannot alter saved rules");
        // The test relies on encode producing text that parseRule accepts, which brings the list
        // from two rules to three.
        menu.edit(player, 0, FilterRules.encode(new FilterRules.Rule(
                FilterRules.Kind.MOD, "minecraft", "", false)));
        check(FilterRules.read(filter).entries().size() == 3,
                "Server-authorized editor saves to the actual held item");
        // "-1" is out of range, so edit returns before saving and the count stays at 3.
        menu.edit(player, 1, "-1");
        check(FilterRules.read(filter).entries().size() == 3, "Invalid rule index rejected");
        // Putting the old stack back removes the filter instance from slot 0, so the identity
        // check in stillValid must now fail.
        inv.setItem(0, old0);
        inv.setItem(9, old9);
        check(!menu.stillValid(player), "Moving the module invalidates its editor");

        // Server mining and voiding are based on the actual block's drops.
        int y = level.getMaxY() - 8;
        // Offsets the miner 10240 blocks along x and z from the helper origin and places it 8
        // blocks below the level's top.
        BlockPos pos = helper.absolutePos(new BlockPos(10240, 0, 10240)).atY(y);
        // Flag 3 notifies neighbours and clients. Flag 2 on the stone and dirt below only sends to
        // clients.
        level.setBlock(pos, ValdaVik.MINER.get().defaultBlockState().setValue(MinerBlock.FACING, Direction.NORTH), 3);
        MinerBlockEntity miner = (MinerBlockEntity) level.getBlockEntity(pos);
        ChunkArea area = miner.area();
        // Stone sits at the mining area's minimum x/z corner at the miner's height, with dirt one
        // block east.
        BlockPos stone = new BlockPos(area.minX(), y, area.minZ());
        BlockPos dirt = stone.east();
        level.setBlock(stone, Blocks.STONE.defaultBlockState(), 2);
        level.setBlock(dirt, Blocks.DIRT.defaultBlockState(), 2);
        // The filter selects stone for mining; the void module discards cobblestone drops.
        new FilterRules(List.of(new FilterRules.Rule(FilterRules.Kind.ITEM, "minecraft:stone", "", false))).save(filter);
        new FilterRules(List.of(new FilterRules.Rule(FilterRules.Kind.ITEM, "minecraft:cobblestone", "", false))).save(voider);
        miner.setItem(2, filter);
        miner.setItem(5, voider);
        // Energy is set directly and the miner is ticked by hand, with no level ticking involved.
        miner.energy.set(10_000);
        miner.setRunning(true);
        for (int i = 0; i < 61; i++) miner.tick();
        miner.setRunning(false);
        // Stone must be gone and dirt, which no rule selects, must remain.
        check(level.getBlockState(stone).isAir() && level.getBlockState(dirt).is(Blocks.DIRT),
                "Filter mines selected blocks and preserves excluded blocks");
        // Slots 6 to 41 must all stay empty, because every mined drop matched the void module's
        // cobblestone rule.
        for (int i = 6; i < 42; i++) check(miner.getItem(i).isEmpty(),
                "Void discards matching mined drops without requiring output space");

        // A second filter module is refused while one is already installed.
        check(miner.upgradeSlotLimit(0, new ItemStack(ValdaVik.FILTER.get())) == 0,
                "Filter family remains limited to one module across all slots");

        // Optional Modular Routers compatibility checks.
        ModList mods = ModList.get();
        // These checks receive the filter as it now stands, holding the stone rule, along with the
        // earlier log rule.
        if (mods.isLoaded("modularrouters")) RouterFilterCompatGameChecks.run(helper, filter, logRule);

        // Optional AE2 compatibility checks, only for supported AE2 versions.
        String ae2Version = mods.getModContainerById("ae2")
                .map(container -> container.getModInfo().getVersion().toString()).orElse(null);
        // ae2Version is null when no ae2 container is found; the policy method alone decides
        // whether that value or a found version runs the checks.
        if (FilterCompatibilityPolicy.supportsAe2Version(ae2Version)) FilterCompatGameChecks.run(helper, filter, logRule);
        System.out.println("FILTER MODULE CHECK PASSED: tags, include/exclude, components/nested NBT, "
                + "portable save codec, nonconsuming samples, editor validation, filtered mining and voided drops.");
    }
}
