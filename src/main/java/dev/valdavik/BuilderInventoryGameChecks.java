/*
 * Game tests for how the builder block entity uses adjacent inventories. It places blocks drawn
 * from connected chests by a seeded random choice, recovers when a chosen slot changes during a
 * multi-tick scan, compacts reclaimed blocks into a chest, a base barrel and a linked barrel, and
 * rolls back a loot roll that does not fully fit. run sets the builder config through Config and
 * builds every scene through one shared Fixture, each at its own position further east. Both are
 * closed by try-with-resources: Fixture closes first and restores blocks, then Config restores the
 * settings. Each scenario stops at its first failed expectation with an AssertionError.
 */
package dev.valdavik;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Clearable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class BuilderInventoryGameChecks {
    /**
     * Throws directly rather than using Java's assert, so the check also fires when assertions are
     * disabled on the JVM.
     */
    private static void check(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }

    /**
     * Only the first set of a name records its value (putIfAbsent), so several changes during one
     * run still restore the value from before the run. clearCache makes the next read of the
     * setting see the new value rather than a cached one.
     */
    private static final class Config implements AutoCloseable {
        final java.util.Map<String, Integer> previous = new java.util.LinkedHashMap<>();
        void set(String name, int value) {
            ModConfigSpec.IntValue setting = ModConfig.setting("builder." + name);
            previous.putIfAbsent(name, setting.get());
            setting.set(value);
            setting.clearCache();
        }
        @Override
        public void close() {
            previous.forEach((name, value) -> {
                ModConfigSpec.IntValue setting = ModConfig.setting("builder." + name);
                setting.set(value);
                setting.clearCache();
            });
        }
    }

    /**
     * Records the first state seen at each changed position, plus every builder and container it
     * creates, so close can empty them and put the area back.
     */
    private static final class Fixture implements AutoCloseable {
        final ServerLevel level;
        final java.util.Map<BlockPos, BlockState> previous = new java.util.LinkedHashMap<>();
        final java.util.List<BuilderBlockEntity> builders = new java.util.ArrayList<>();
        final java.util.List<net.minecraft.world.Container> containers = new java.util.ArrayList<>();
        Fixture(ServerLevel level) { this.level = level; }
        void set(BlockPos pos, BlockState state) {
            // The position is stored as an immutable copy because it is used as a map key.
            // putIfAbsent keeps the state from before the fixture first touched that spot.
            previous.putIfAbsent(pos.immutable(), level.getBlockState(pos));
            level.setBlock(pos, state, Block.UPDATE_ALL);
        }
        /**
         * Each builder faces north, gets a shape card in slot 0 and starts with 10,000 energy, the
         * baseline all the FE checks below subtract from.
         */
        BuilderBlockEntity builder(BlockPos pos) {
            set(pos, ValdaVik.BUILDER.get().defaultBlockState().setValue(BuilderBlock.FACING, Direction.NORTH));
            BuilderBlockEntity be = (BuilderBlockEntity) level.getBlockEntity(pos);
            builders.add(be);
            be.setItem(0, ValdaVik.SHAPE_CARD.get().getDefaultInstance());
            be.energy.set(10_000);
            return be;
        }
        net.minecraft.world.Container chest(BlockPos pos) {
            set(pos, Blocks.CHEST.defaultBlockState());
            ChestBlockEntity chest = (ChestBlockEntity) level.getBlockEntity(pos);
            containers.add(chest);
            return chest;
        }
        net.minecraft.world.Container barrel(BlockPos pos, boolean linked) {
            set(pos, (linked ? ValdaVik.INTERDIMENSIONAL_CHEST.get() : ValdaVik.CHEST.get()).defaultBlockState());
            StorageBlockEntity barrel = (StorageBlockEntity) level.getBlockEntity(pos);
            if (linked) barrel.setOwner(UUID.randomUUID());
            containers.add(barrel);
            return barrel;
        }
        void shape(BuilderBlockEntity be, int x, int y, int z) {
            // Sets a box of x by y by z targets, then clears every target to air so leftover
            // blocks cannot count as placed or reclaimed. The same calls record those blocks for
            // restoring.
            be.applySettings(new ShapeCardData(ShapeCardData.Shape.BOX, false, x, y, z, 0, 0, 3));
            for (int i = 0; i < be.settings().volume(); i++) set(be.target(i), Blocks.AIR.defaultBlockState());
        }
        /**
         * The original is stopped so it no longer acts. The replacement is built from the saved
         * tag at the same position and only given a level reference; it is tracked so close
         * empties it too.
         */
        BuilderBlockEntity reload(BuilderBlockEntity source) {
            CompoundTag saved = source.saveWithoutMetadata(level.registryAccess());
            source.setRunning(false);
            BuilderBlockEntity replacement = new BuilderBlockEntity(source.getBlockPos(), source.getBlockState());
            replacement.setLevel(level);
            replacement.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), saved));
            builders.add(replacement);
            return replacement;
        }
        @Override
        public void close() {
            // Builders and containers are emptied before their blocks are replaced, so the
            // rollback has no items left in them.
            builders.forEach(BuilderBlockEntity::clearContent);
            containers.forEach(Clearable::clearContent);
            // Undoes the changes from last to first. Every recorded spot is set to air with client
            // updates only before any original state is restored with full updates.
            var rollback = new java.util.ArrayList<>(previous.entrySet());
            java.util.Collections.reverse(rollback);
            for (var entry : rollback) level.setBlock(entry.getKey(), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            for (var entry : rollback) level.setBlock(entry.getKey(), entry.getValue(), Block.UPDATE_ALL);
        }
    }

    private static int count(net.minecraft.world.Container container, net.minecraft.world.item.Item item) {
        int total = 0;
        // Counts every stack of the item whatever its components, so a named stack is included in
        // the total.
        for (int slot = 0; slot < container.getContainerSize(); slot++) if (container.getItem(slot).is(item)) total += container.getItem(slot).getCount();
        return total;
    }
    private static int occupied(net.minecraft.world.Container container) {
        int total = 0;
        for (int slot = 0; slot < container.getContainerSize(); slot++) if (!container.getItem(slot).isEmpty()) total++;
        return total;
    }

    /**
     * One tick, then a check that the scan never looked at more slots in that tick than the
     * budget.
     */
    private static void tickBounded(BuilderBlockEntity be, int budget) {
        be.tick();
        check(be.lastInventoryInspections() <= budget, "Builder discovery never exceeds its configured per-tick slot budget");
    }

    public static void run(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos origin = helper.absolutePos(new BlockPos(425984, 0, 425984));
        // Works 40 blocks below the world's top so the scenes have room above them.
        BlockPos pos = new BlockPos(origin.getX(), level.getMaxY() - 40, origin.getZ());
        try (Config config = new Config(); Fixture fixture = new Fixture(level)) {
            config.set("maxDimension", 32);
            config.set("maxOffset", 64);
            config.set("operationTicks", 1);
            // An energyCost of 1 with a minimum of 0 makes each block cost exactly 1 FE, which the
            // energy figures below rely on.
            config.set("energyCost", 1);
            config.set("minimumEnergyCost", 0);
            config.set("inventoryScanSlotsPerTick", 128);
            config.set("maximumOperationsPerTick", 16);
            config.set("scanStepsPerTick", 256);
            randomSources(fixture, config, pos);
            staleSelection(fixture, config, pos.east(96));
            // kind 0 uses a vanilla chest, 1 the base barrel and 2 the linked barrel, at 192, 256
            // and 320 blocks east.
            for (int kind = 0; kind < 3; kind++) reclaimStacks(fixture, pos.east(192 + kind * 64), kind);
            reclaimRollback(fixture, pos.east(416));
        }
        System.out.println("BUILDER INVENTORY CHECK PASSED: seeded uniform eligible-slot sampling across connected chests, inaccessible/nonplaceable source rejection, bounded stale-selection recovery,200 reclaimed blocks compacted to64/64/64/8 in chest/base/linked barrels, component-aware merge priority and complete partial-loot rollback/reload.");
    }

    private static void randomSources(Fixture fixture, Config config, BlockPos pos) {
        // One operation per tick means each tick places one block, and reseeding before each tick
        // fixes that block's choice.
        config.set("maximumOperationsPerTick", 1);
        BuilderBlockEntity be = fixture.builder(pos);
        net.minecraft.world.Container west = fixture.chest(pos.west());
        net.minecraft.world.Container east = fixture.chest(pos.east());
        // An 8 by 1 by 8 box gives 64 targets, one per loop pass.
        fixture.shape(be, 8, 1, 8);
        net.minecraft.world.item.Item[] materials = {Items.OAK_PLANKS, Items.STONE, Items.DIRT};
        net.minecraft.world.level.block.Block[] blocks = {Blocks.OAK_PLANKS, Blocks.STONE, Blocks.DIRT};
        west.setItem(0, new ItemStack(materials[0], 64));
        west.setItem(26, new ItemStack(materials[1], 64));
        east.setItem(0, new ItemStack(materials[2], 64));
        // The eligible slots in scan order are west slot 0 (planks), west slot 26 (stone) and east
        // slot 0 (dirt). The diamonds and the cobblestone with an invalid block-state property
        // must never be used.
        east.setItem(26, new ItemStack(Items.DIAMOND, 64)); // Same connected inventory, non-placeable item.
        ItemStack invalidState = Items.COBBLESTONE.getDefaultInstance();
        invalidState.set(DataComponents.BLOCK_STATE, new BlockItemStateProperties(Map.of("invalid", "value")));
        east.setItem(1, invalidState);

        // A Mill below the Builder holds a real resource the Builder must not draw from.
        fixture.set(pos.below(), ValdaVik.MILL.get().defaultBlockState());
        MillBlockEntity inaccessible = (MillBlockEntity) fixture.level.getBlockEntity(pos.below());
        fixture.containers.add(inaccessible);
        inaccessible.setItem(0, new ItemStack(Items.GOLD_BLOCK, 64));
        check(!inaccessible.itemHandler(Direction.UP)
                        .getResource(0).isEmpty(), "The inaccessible-source fixture exposes a real native resource");

        boolean repeated = false;
        int previousSource = -1;
        int[] expectedTotals = new int[3];
        be.setRunning(true);
        for (int placement = 0; placement < 64; placement++) {
            // Predicts the builder's choice with reservoir sampling over the three eligible slots.
            // The first slot is taken, and the k-th one (k = 2, 3) replaces it when nextInt(k)
            // returns 0. For example, nextInt(2) == 0 followed by nextInt(3) != 0 gives source 1,
            // stone. This only holds if the builder draws the same calls from the level random,
            // which is reseeded with the same seed.
            long seed = 1503956267L + placement * 0x9e37_79b9L;
            RandomSource oracle = RandomSource.create(seed);
            int expectedSource = 0;
            for (int occupant = 2; occupant <= 3; occupant++) if (oracle.nextInt(occupant) == 0) expectedSource = occupant - 1;
            fixture.level.getRandom().setSeed(seed);
            tickBounded(be, 128);
            check(be.cursor() == placement + 1 && fixture.level.getBlockState(be.target(placement)).is(blocks[expectedSource]),
                    "Each successful placement uses the seeded uniform reservoir winner across both connected inventories at cursor" + placement);
            expectedTotals[expectedSource]++;
            // Two equal choices in a row show the order is not a fixed rotation through the
            // sources.
            repeated |= expectedSource == previousSource;
            previousSource = expectedSource;
        }
        check(!be.running() && be.status() == BuilderBlockEntity.COMPLETE && repeated && Arrays.stream(expectedTotals).allMatch(count -> count > 0),
                "Random material choices include repeats and every connected source rather than a cyclic stripe pattern");
        for (int source = 0; source < materials.length; source++) check(count(west, materials[source]) + count(east, materials[source]) == 64 - expectedTotals[source],
                "Random placement consumes exactly one item from its chosen external slot");
        // 64 placements at 1 FE each leave 10,000 − 64 = 9,936.
        check(east.getItem(26).getCount() == 64 && ItemStack.isSameItemSameComponents(east.getItem(1), invalidState)
                && inaccessible.getItem(0).getCount() == 64
                && be.energy.getAmountAsLong() == 9_936L,
                "Nonplaceable/component-controlled/inaccessible resources remain untouched and FE charges exactly64 successful placements");
        // Puts the per-tick limit back for the later scenes; Config still restores the original
        // value at the end.
        config.set("maximumOperationsPerTick", 16);
    }

    private static void staleSelection(Fixture fixture, Config config, BlockPos pos) {
        BuilderBlockEntity be = fixture.builder(pos);
        fixture.chest(pos.east());
        net.minecraft.world.Container east = fixture.chest(pos.east(2));
        // Both chests are placed as singles and then rewritten as LEFT and RIGHT halves, so
        // together they form one double chest.
        fixture.set(pos.east(), Blocks.CHEST.defaultBlockState().setValue(ChestBlock.TYPE, net.minecraft.world.level.block.state.properties.ChestType.LEFT));
        fixture.set(pos.east(2), Blocks.CHEST.defaultBlockState().setValue(ChestBlock.TYPE, net.minecraft.world.level.block.state.properties.ChestType.RIGHT));
        var combined = fixture.level.getCapability(Capabilities.Item.BLOCK, pos.east(), Direction.WEST);
        // 54 slots means the capability spans both 27-slot halves.
        check(combined != null && combined.size() == 54,
                "The bounded source fixture uses a real combined double-chest capability");
        fixture.shape(be, 1, 1, 1);
        east.setItem(0, Items.STONE.getDefaultInstance());
        // With one slot per tick, a full pass over the double chest takes many ticks.
        config.set("inventoryScanSlotsPerTick", 1);
        be.setRunning(true);
        tickBounded(be, 1);
        // After a single tick the pass is incomplete, so the stone must not be placed yet,
        // although it is eligible.
        check(fixture.level.getBlockState(be.target(0)).isAir() && be.cursor() == 0
                        && be.energy.getAmountAsLong() == 10_000L,
                "An incomplete reservoir pass cannot place from an early eligible slot");
        // Change the only eligible slot after its reservoir sample. The next
        // bounded scan must reject the stale choice without placing or charging.
        east.setItem(0, Items.DIAMOND.getDefaultInstance());
        for (int i = 0; i < 30; i++) tickBounded(be, 1);
        check(fixture.level.getBlockState(be.target(0)).isAir() && be.cursor() == 0
                        && east.getItem(0).is(Items.DIAMOND) && be.energy.getAmountAsLong() == 10_000L,
                "A material changed during a multi-tick scan is revalidated and discarded without item, world or FE changes");
        // Dirt in the last slot of the east half is now the only eligible item. The loop allows up
        // to 120 one-slot ticks and stops once the builder stops running.
        east.setItem(26, Items.DIRT.getDefaultInstance());
        for (int i = 0; i < 120 && be.running(); i++) tickBounded(be, 1);
        // One placement gives 10,000 − 1 = 9,999 FE.
        check(be.status() == BuilderBlockEntity.COMPLETE
                        && fixture.level.getBlockState(be.target(0)).is(Blocks.DIRT)
                        && east.getItem(26).isEmpty() && east.getItem(0).is(Items.DIAMOND)
                        && be.energy.getAmountAsLong() == 9_999L,
                "A later eligible slot is discovered after stale selection recovery within the same bounded scanner");
        config.set("inventoryScanSlotsPerTick", 128);
    }

    private static void reclaimStacks(Fixture fixture, BlockPos pos, int kind) {
        BuilderBlockEntity be = fixture.builder(pos);
        net.minecraft.world.Container destination = kind == 0 ? fixture.chest(pos.east())
                : fixture.barrel(pos.east(), kind == 2);
        fixture.shape(be, 1, 1, 1);
        be.setMode(BuilderBlockEntity.RECLAIM);
        fixture.set(be.target(0), Blocks.COBBLESTONE.defaultBlockState());

        ItemStack custom = new ItemStack(Items.COBBLESTONE, 63);
        custom.set(DataComponents.CUSTOM_NAME, Component.literal("Keep separate"));
        // Slot 0 holds 63 named cobblestone and the last slot 63 plain cobblestone. The single
        // reclaimed item must fill the last slot to 64 and leave the named stack at 63.
        destination.setItem(0, custom.copy());
        int finalSlot = destination.getContainerSize() - 1;
        destination.setItem(finalSlot, new ItemStack(Items.COBBLESTONE, 63));
        be.setRunning(true);
        tickBounded(be, 128);
        // A component-identical stack in the last slot wins over an earlier
        // empty slot. The named stack is left untouched.
        check(be.status() == BuilderBlockEntity.COMPLETE && destination.getItem(finalSlot).getCount() == 64
                        && destination.getItem(0).getCount() == 63
                        && ItemStack.isSameItemSameComponents(destination.getItem(0), custom)
                        && destination.getItem(1).isEmpty() && occupied(destination) == 2,
                "Reclaim merges into a later component-identical stack before an earlier empty slot, without merging named components, container kind" + kind);
        // Emptied and stopped so the next run starts from an empty container.
        destination.clearContent();
        be.setRunning(false);

        // A 10x4x5 selection contains exactly 200 matching blocks. At the
        // 1 FE-per-block cost this consumes exactly 200 FE when fully reclaimed.
        fixture.shape(be, 10, 4, 5);
        for (int i = 0; i < 200; i++) fixture.set(be.target(i), Blocks.COBBLESTONE.defaultBlockState());
        long energyBefore = be.energy.getAmountAsLong();
        be.setRunning(true);
        // The 240-tick cap is well above the 13 ticks that 200 blocks need at 16 operations per
        // tick.
        for (int i = 0; i < 240 && be.running(); i++) tickBounded(be, 128);
        // 200 = 3 × 64 + 8, so compact merging gives exactly four stacks.
        check(be.status() == BuilderBlockEntity.COMPLETE && be.cursor() == 200
                        && count(destination, Items.COBBLESTONE) == 200
                        && occupied(destination) == 4
                        && be.energy.getAmountAsLong() == energyBefore - 200L,
                "Two hundred reclaimed blocks consume exactly200 FE and occupy only four stacks, container kind" + kind);
        java.util.ArrayList<Integer> counts = new java.util.ArrayList<>();
        for (int i = 0; i < destination.getContainerSize(); i++) if (!destination.getItem(i).isEmpty()) counts.add(destination.getItem(i).getCount());
        // Sorting makes the comparison independent of which slots the stacks ended up in.
        java.util.Collections.sort(counts);
        check(counts.equals(java.util.List.of(8, 64, 64, 64)),
                "Reclaim produces three full stacks and an eight-item remainder, container kind" + kind);
        if (destination instanceof StorageBlockEntity storage && storage.linked()) {
            // Builds a second linked entity from the saved tag. contents() being the same object
            // shows both endpoints share one backing store instead of each holding a copy.
            StorageBlockEntity endpoint = new StorageBlockEntity(pos.east(16), storage.getBlockState());
            endpoint.setLevel(fixture.level);
            CompoundTag endpointTag = storage.saveWithoutMetadata(fixture.level.registryAccess());
            endpoint.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, fixture.level.registryAccess(), endpointTag));
            check(endpoint.contents() == storage.contents()
                            && count(endpoint, Items.COBBLESTONE) == 200
                            && occupied(endpoint) == 4,
                    "Another linked endpoint observes the same compact stacks without local buffer duplication");
        }
    }

    private static void reclaimRollback(Fixture fixture, BlockPos pos) {
        BuilderBlockEntity be = fixture.builder(pos);
        net.minecraft.world.Container destination = fixture.chest(pos.east());
        fixture.shape(be, 1, 1, 1);
        BlockPos target = be.target(0);
        // Breaking glowstone drops a loot roll of 2 to 4 dust.
        fixture.set(target, Blocks.GLOWSTONE.defaultBlockState());
        // Fill the chest so that only one item of the glowstone loot roll fits.
        for (int slot = 0; slot < destination.getContainerSize(); slot++) {
            destination.setItem(slot, new ItemStack(Items.DIRT, 64));
        }
        // With every other slot full of dirt, only one dust fits onto slot 0's 63. Any roll of two
        // or more cannot fit, so the break must be undone and leave a pending roll.
        destination.setItem(0, new ItemStack(Items.GLOWSTONE_DUST, 63));
        be.setMode(BuilderBlockEntity.RECLAIM);
        be.setRunning(true);
        tickBounded(be, 128);
        // The saved pending roll is captured so the check after reload can prove the same roll was
        // kept, not rolled again.
        net.minecraft.nbt.Tag pending = be.saveWithoutMetadata(fixture.level.registryAccess()).get("pending_drops");
        check(be.status() == BuilderBlockEntity.OUTPUT_FULL && fixture.level.getBlockState(target).is(Blocks.GLOWSTONE)
                        && destination.getItem(0).getCount() == 63 && be.energy.getAmountAsLong() == 10_000L,
                "A partially fitting real multi-item loot roll rolls back the compatible-stack insertion, world block and FE together");

        // A blocked receiver retains the existing exact pending roll across a
        // real reload.
        be = fixture.reload(be);
        tickBounded(be, 128);
        check(destination.getItem(0).getCount() == 63
                        && pending.equals(be.saveWithoutMetadata(fixture.level.registryAccess()).get("pending_drops")),
                "Blocked save/reload retains the exact rolled loot and no partial stack insertion");
        // Freeing the last slot lets the roll fit: one dust merges into slot 0 and the remaining 1
        // to 3 go into the freed slot, for 65 to 67 in total.
        destination.setItem(destination.getContainerSize() - 1, ItemStack.EMPTY);
        tickBounded(be, 128);
        int committed = count(destination, Items.GLOWSTONE_DUST);
        check(be.status() == BuilderBlockEntity.COMPLETE && fixture.level.getBlockState(target).isAir()
                        && destination.getItem(0).getCount() == 64 && committed >= 65 && committed <= 67
                        && be.energy.getAmountAsLong() == 9_999L,
                "Opening capacity commits the entire original two-to-four-item loot roll once, merging first and charging one FE");
    }

    private BuilderInventoryGameChecks() {}
}
