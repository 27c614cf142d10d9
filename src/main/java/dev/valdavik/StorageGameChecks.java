/*
 * Runs the game-test suite for shared storage, miners and tanks, and first dispatches to many
 * other check classes. A system property can switch it to configuration smoke checks alone. The
 * inline checks build a SharedStorage, confirm channel sharing and separation by owner and channel
 * number, and round-trip it through its codec, tracking dirty flags. They then exercise real block
 * entities across dimensions, channel switching, miner upgrade caps, area persistence and cursor
 * arithmetic, face-restricted capabilities, and tank drops, gauges and capacity. Any failed check
 * throws an AssertionError that aborts the rest of the run.
 */
package dev.valdavik;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.TagValueInput;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

public final class StorageGameChecks {
    /**
     * Throws instead of using Java assert so checks still run when assertions are disabled.
     */
    private static void check(boolean condition, String message) { if (!condition) throw new AssertionError(message); }

    public static void run(GameTestHelper helper) {
        // With the configSmoke property set, only the configuration smoke checks run and every
        // later check is skipped.
        if (Boolean.getBoolean("valdavik.configSmoke")) {
            ConfigurationSmokeChecks.run(helper);
            return;
        }
        RecipeGameChecks.run(helper.getLevel());
        CreativeCatalogGameChecks.run();
        PlacementSurveyGameChecks.run(helper);
        TeleporterGameChecks.run(helper);
        TeleporterMenuGameChecks.run(helper);
        TeleporterArrivalGameChecks.run(helper);
        StorageSafetyGameChecks.run(helper);
        MinerProtectionGameChecks.run(helper);
        // Random owner IDs keep alice and bob distinct and avoid collisions with any existing
        // data.
        UUID alice = UUID.randomUUID();
        UUID bob = UUID.randomUUID();
        SharedStorage data = new SharedStorage();
        // Asking twice with the same kind, owner and channel must return the same object, which is
        // what makes endpoints share contents.
        StorageContents channel = data.channel(SharedStorage.Kind.ITEMS, alice, 3);
        check(channel == data.channel(SharedStorage.Kind.ITEMS, alice, 3), "Three endpoints share one channel inventory");
        check(channel != data.channel(SharedStorage.Kind.ITEMS, alice, 4), "Different channels separate inventory");
        check(channel != data.channel(SharedStorage.Kind.ITEMS, bob, 3), "Different owners separate inventory");
        // Channel 0 resolves to the same contents as channel 1, so low values are clamped.
        check(data.channel(SharedStorage.Kind.ITEMS, alice, 0) == data.channel(SharedStorage.Kind.ITEMS, alice, 1), "Lower channel bound");
        // Channel 33 stays separate from 32: the storage does not clamp high IDs even though the
        // UI stops at 32.
        check(data.channel(SharedStorage.Kind.ITEMS, alice, 33) != data.channel(SharedStorage.Kind.ITEMS, alice, 32), "Existing high channel IDs remain distinct; selection limits never merge inventories");
        channel.items.setItem(0, new ItemStack(Items.STONE, 42));

        // The fluid channel is fetched under the FLUIDS kind, so it is separate from the item
        // channel with the same owner and number.
        StorageContents fluidChannel = data.channel(SharedStorage.Kind.FLUIDS, alice, 3);
        try (Transaction tx = Transaction.openRoot()) {
            check(fluidChannel.fluids.insert(FluidResource.of(Fluids.WATER), 30_000, tx) == 30_000, "Tank receives thirty buckets");
            tx.commit();
        }
        check(data.channel(SharedStorage.Kind.FLUIDS, alice, 3).fluids.getAmountAsLong(0) == 30_000, "Shared fluid inventory");
        // This transaction is never committed, so closing it rolls back; it only probes that lava
        // is refused while water fills the tank.
        try (Transaction tx = Transaction.openRoot()) {
            check(fluidChannel.fluids.insert(FluidResource.of(Fluids.LAVA), 1_000, tx) == 0, "Different fluid rejected by occupied tank");
        }

        // Registry-aware ops are needed because item and fluid stacks encode registry references.
        RegistryOps<JsonElement> ops = RegistryOps.create(
                JsonOps.INSTANCE,
                RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY));
        // Encoding then parsing produces a new SharedStorage, so the following checks read
        // restored data, not the original objects.
        JsonElement encoded = SharedStorage.CODEC.encodeStart(ops, data).getOrThrow();
        SharedStorage restored = SharedStorage.CODEC.parse(ops, encoded).getOrThrow();
        StorageContents saved = restored.channel(SharedStorage.Kind.ITEMS, alice, 3);
        check(saved.items.getItem(0).is(Items.STONE) && saved.items.getItem(0).getCount() == 42, "Chest codec round trip");
        StorageContents savedFluid = restored.channel(SharedStorage.Kind.FLUIDS, alice, 3);
        check(savedFluid.fluids.getResource(0).equals(FluidResource.of(Fluids.WATER))
                && savedFluid.fluids.getAmountAsLong(0) == 30_000, "Fluid codec round trip");
        check(saved == restored.channel(SharedStorage.Kind.ITEMS, alice, 3), "Restored channels remain shared");
        // Clearing the flag first means only the following write can make isDirty true, proving
        // the container's setChanged hook reaches the storage.
        restored.setDirty(false);
        saved.items.setItem(1, new ItemStack(Items.DIRT, 1));
        check(restored.isDirty(), "Item writes persist");
        restored.setDirty(false);
        // The extract commits, so the tank's change callback must fire and mark the storage dirty.
        try (Transaction tx = Transaction.openRoot()) {
            savedFluid.fluids.extract(0, FluidResource.of(Fluids.WATER), 1_000, tx);
            tx.commit();
        }
        check(restored.isDirty(), "Fluid transactions persist");

        ServerLevel level = helper.getLevel();
        ServerLevel nether = level.getServer().getLevel(Level.NETHER);
        check(nether != null, "Other dimension exists");
        BlockState state = ValdaVik.INTERDIMENSIONAL_TANK.get().defaultBlockState();
        // Two block entities at the same position but in the overworld and the nether, with the
        // same owner, must resolve to one contents object.
        StorageBlockEntity first = new StorageBlockEntity(new BlockPos(0, 0, 0), state);
        first.setLevel(level);
        first.setOwner(alice);
        StorageBlockEntity second = new StorageBlockEntity(new BlockPos(0, 0, 0), state);
        second.setLevel(nether);
        second.setOwner(alice);
        check(first.contents() == second.contents(), "Real cross-dimension endpoints share inventory");
        // The handler reference is kept so later checks can show it follows the entity's current
        // channel rather than staying bound to the original one.
        ResourceHandler<FluidResource> cached = first.fluidHandler;
        try (Transaction tx = Transaction.openRoot()) {
            cached.insert(FluidResource.of(Fluids.LAVA), 1_000, tx);
            tx.commit();
        }
        check(second.fluidHandler.getAmountAsLong(0) == 1_000, "Cross-dimension automation transfer");

        FakePlayer player = FakePlayerFactory.getMinecraft(level);
        // The fake player is not the owner (alice), so the channel change is refused.
        check(!first.changeChannel(player, 1), "Other player cannot change owner channel");
        first.setOwner(player.getUUID());
        second.setOwner(player.getUUID());
        check(first.changeChannel(player, 1), "Owner changes channel");
        // After the step, first is on channel 2 while second stays on 1, so the default channel is
        // 1 and the two no longer share contents.
        check(first.channel() == 2 && second.channel() == 1 && first.contents() != second.contents(), "Channel switch isolates endpoint");
        try (Transaction tx = Transaction.openRoot()) {
            // Inserting through the handler captured before the switch must land in channel 2,
            // leaving channel 1 empty.
            cached.insert(FluidResource.of(Fluids.WATER), 2_000, tx);
            tx.commit();
        }
        check(first.contents().fluids.getAmountAsLong(0) == 2_000 && second.contents().fluids.getAmountAsLong(0) == 0,
                "Cached pipe handler follows channel change");
        // Forty steps each way overshoot the 1..32 range, so the final channels show clamping at
        // both ends.
        for (int i = 0; i < 40; i++) first.changeChannel(player, 1);
        check(first.channel() == 32, "UI upper bound");
        for (int i = 0; i < 40; i++) first.changeChannel(player, -1);
        check(first.channel() == 1, "UI lower bound");

        // The miner is created without a level, so these checks only exercise slot limits and area
        // validation.
        MinerBlockEntity miner = new MinerBlockEntity(new BlockPos(0, 0, 0), ValdaVik.MINER.get().defaultBlockState());
        miner.setItem(0, ValdaVik.RECOVERY.get().getDefaultInstance());
        // A stack of 64 tank expansions is cut to 2, and the unlocked count is 3, that is one base
        // tank plus two.
        miner.setItem(1, new ItemStack(ValdaVik.TANK.get(), 64));
        check(miner.getItem(1).getCount() == 2 && miner.unlockedTanks() == 3,
                "Two stacked expansions unlock three tanks");
        // The second tank slot stays empty because the two expansions already placed reach the
        // shared cap.
        miner.setItem(2, new ItemStack(ValdaVik.TANK.get(), 64));
        check(miner.getItem(2).isEmpty(), "Tank cap applies across both slots");
        miner.setItem(3, new ItemStack(ValdaVik.AREA.get(), 64));
        // Area upgrades are limited to 8 per slot, and 8 plain upgrades allow at most 8 by 8
        // chunks.
        check(miner.getItem(3).getCount() == 8 && miner.configureArea(8, 8),
                "Eight stacked area upgrades unlock 8x8");
        check(!miner.configureArea(9, 8), "Server rejects oversize area");
        // Dropping to 3 upgrades shrinks a configured 8 by 8 area to 3 by 3 instead of keeping an
        // area the upgrades no longer allow.
        miner.setItem(3, new ItemStack(ValdaVik.AREA.get(), 3));
        check(miner.widthChunks() == 3 && miner.depthChunks() == 3, "Removing area upgrades clamps footprint");
        miner.setItem(3, new ItemStack(ValdaVik.AREA_IRON.get(), 64));
        check(miner.getItem(3).getCount() == 8 && miner.configureArea(16, 16), "Iron area tier unlocks 16x16");
        check(!miner.configureArea(17, 16), "Iron tier server limit");
        miner.setItem(3, new ItemStack(ValdaVik.AREA_GOLD.get(), 64));
        check(miner.getItem(3).getCount() == 8 && miner.configureArea(32, 32), "Gold area tier unlocks 32x32");
        check(!miner.configureArea(33, 32), "Gold tier server limit");
        // For the 32 by 32 chunk area, one layer is 512 × 512 = 262,144 blocks; heights -64 to 319
        // give 384 layers, so 262,144 × 384 = 100,663,296.
        check(MiningCursor.layerSize(miner.area()) == 262_144
                && MiningCursor.total(miner.area(), -64, 319) == 100_663_296,
                "Large-area cursor arithmetic stays exact");
        // The miner needs a level before saving so the reloaded copy can be compared through the
        // same registry access.
        miner.setLevel(level);
        CompoundTag areaSave = miner.saveWithoutMetadata(level.registryAccess());
        MinerBlockEntity areaReload = new MinerBlockEntity(miner.getBlockPos(), miner.getBlockState());
        areaReload.setLevel(level);
        areaReload.loadWithComponents(TagValueInput.create(
                ProblemReporter.DISCARDING, level.registryAccess(), areaSave));
        // The menu built on the reloaded entity must report the same width, proving the value
        // reaches the client-facing menu.
        check(areaReload.widthChunks() == 32 && areaReload.depthChunks() == 32
                        && new MinerMenu(0, player.getInventory(), areaReload).widthChunks() == 32,
                "Large area persists and synchronizes through menu");
        miner.setItem(3, new ItemStack(ValdaVik.AREA_DIAMOND.get(), 64));
        check(miner.getItem(3).getCount() == 8 && miner.configureArea(64, 64),
                "Diamond area tier unlocks 64x64");
        miner.setItem(3, new ItemStack(ValdaVik.AREA_NETHERITE.get(), 64));
        check(miner.getItem(3).getCount() == 8 && miner.configureArea(128, 128),
                "Netherite area tier unlocks 128x128");
        // With 128 chunks, each side is 2,048 blocks, so a layer is 4,194,304 and 384 layers total
        // 1,610,612,736, which stays below the signed int maximum of 2,147,483,647.
        check(!miner.configureArea(129, 128)
                        && MiningCursor.total(miner.area(), -64, 319) == 1_610_612_736,
                "Netherite cursor fits signed integer and rejects oversized bounds");
        // The same reload target is reused, so loading must overwrite the earlier 32 by 32 size
        // with 128.
        CompoundTag netheriteSave = miner.saveWithoutMetadata(level.registryAccess());
        areaReload.loadWithComponents(TagValueInput.create(
                ProblemReporter.DISCARDING, level.registryAccess(), netheriteSave));
        check(areaReload.widthChunks() == 128 && areaReload.depthChunks() == 128
                        && new MinerMenu(0, player.getInventory(), areaReload).widthChunks() == 128,
                "Netherite area persists and synchronizes");
        // Going back to 8 plain upgrades clamps the 128 by 128 area down to 8 by 8.
        miner.setItem(3, new ItemStack(ValdaVik.AREA.get(), 8));
        check(miner.widthChunks() == 8 && miner.depthChunks() == 8,
                "Downgrading area tier clamps footprint");

        BlockPos basePos = helper.absolutePos(new BlockPos(0, 0, 0));
        // Each rotation is placed as a real block so capabilities come from the live world lookup.
        for (Direction facing : new Direction[]{Direction.NORTH, Direction.EAST,
                Direction.SOUTH, Direction.WEST}) {
            level.setBlock(basePos, ValdaVik.MINER.get().defaultBlockState()
                    .setValue(MinerBlock.FACING, facing), Block.UPDATE_ALL);
            MinerBlockEntity machine = (MinerBlockEntity) level.getBlockEntity(basePos);
            for (Direction side : Direction.values()) {
                // Every side except the front face must expose item, fluid and energy capabilities
                // and 36 hopper slots; the front exposes none.
                boolean allowed = side != facing;
                check((level.getCapability(Capabilities.Item.BLOCK, basePos, side) != null) == allowed,
                        "Item face restriction");
                check((level.getCapability(Capabilities.Fluid.BLOCK, basePos, side) != null) == allowed,
                        "Fluid face restriction");
                check((level.getCapability(Capabilities.Energy.BLOCK, basePos, side) != null) == allowed,
                        "FE face restriction");
                check((machine.getSlotsForFace(side).length == 36) == allowed,
                        "Hopper face restriction");
                // Slot 6 rejects a pushed item from every side, front or not.
                check(!machine.canPlaceItemThroughFace(6,
                        new ItemStack(Items.STONE), side), "Incoming items rejected");
            }
        }
        for (TankBlock block : new TankBlock[]{ValdaVik.FLUID_TANK.get(),
                ValdaVik.INTERDIMENSIONAL_TANK.get()}) {
            level.setBlock(basePos, block.defaultBlockState(), Block.UPDATE_ALL);
            for (Direction side : Direction.values()) {
                ResourceHandler<FluidResource> handler = level.getCapability(
                        Capabilities.Fluid.BLOCK, basePos, side);
                boolean vertical = side == Direction.UP || side == Direction.DOWN;
                check((handler != null) == vertical, "Tank exposes fluid only on top/bottom");
                if (vertical) {
                    // Each vertical face inserts and then removes 1,000, leaving the tank empty so
                    // the next face starts from the same state.
                    try (Transaction tx = Transaction.openRoot()) {
                        check(handler.insert(FluidResource.of(Fluids.WATER), 1_000, tx) == 1_000,
                                "Both vertical faces accept fluid");
                        tx.commit();
                    }
                    try (Transaction tx = Transaction.openRoot()) {
                        check(handler.extract(FluidResource.of(Fluids.WATER), 1_000, tx) == 1_000,
                                "Both vertical faces extract fluid");
                        tx.commit();
                    }
                }
            }
            // A null side returns no handler, so only explicit top or bottom lookups reach the
            // tank.
            check(level.getCapability(Capabilities.Fluid.BLOCK, basePos, null) == null,
                    "Unspecified tank face is not an automation port");
        }
        BlockState baseState = ValdaVik.FLUID_TANK.get().defaultBlockState();
        level.setBlock(basePos, baseState, Block.UPDATE_ALL);
        StorageBlockEntity base = (StorageBlockEntity) level.getBlockEntity(basePos);
        // Stores 13 buckets before breaking so the drop has something to carry.
        base.contents().fluids.set(0, FluidResource.of(Fluids.WATER), 13_000);
        List<ItemStack> drops = Block.getDrops(baseState, level, basePos, base);
        check(drops.size() == 1 && drops.getFirst().get(DataComponents.CUSTOM_DATA) != null,
                "Base tank drop preserves fluid data");
        BlockPos placedPos = basePos.offset(1, 0, 0);
        level.setBlock(placedPos, baseState, Block.UPDATE_ALL);
        // Placing with the dropped item must move the fluid data into the new block entity.
        ValdaVik.FLUID_TANK.get().setPlacedBy(level, placedPos, baseState, player, drops.getFirst());
        check(((StorageBlockEntity) level.getBlockEntity(placedPos))
                .contents().fluids.getAmountAsLong(0) == 13_000, "Base tank replacement restores fluid");
        StorageBlockEntity placed = (StorageBlockEntity) level.getBlockEntity(placedPos);
        placed.tickGauge();
        // 13,000 millibuckets give a fill level of 13 after the gauge tick.
        check(level.getBlockState(placedPos).getValue(TankBlock.FILL) == 13,
                "World gauge reflects stored buckets");
        try (Transaction tx = Transaction.openRoot()) {
            // Of the 64,000 offered, only 32,000 - 13,000 = 19,000 fit.
            check(placed.fluidHandler.insert(FluidResource.of(Fluids.WATER), 64_000, tx) == 19_000,
                    "Tank stops at exactly 32 buckets");
            tx.commit();
        }
        // No tickGauge call precedes this check, so the block state is expected to update from the
        // insert itself.
        check(level.getBlockState(placedPos).getValue(TankBlock.FILL) == 32, "Full world gauge");
        try (Transaction tx = Transaction.openRoot()) {
            placed.fluidHandler.extract(FluidResource.of(Fluids.WATER), 32_000, tx);
            tx.commit();
        }
        check(level.getBlockState(placedPos).getValue(TankBlock.FILL) == 0, "Empty world gauge");
        // Every amount from 0 to 32,000 must map by integer division, for example 999 to 0 and
        // 1,000 to 1.
        for (int amount = 0; amount <= StorageContents.CAPACITY; amount++) {
            check(TankBlock.gauge(amount) == amount / 1000, "Every gauge increment");
        }
        StorageContents legacy = new StorageContents(() -> {});
        // Restoring 90,000 goes beyond the tank capacity, yet set keeps the full amount instead of
        // trimming it.
        legacy.restore(new StorageContents.Snapshot(
                List.of(), new FluidStack(Fluids.WATER, 90_000)));
        check(legacy.fluids.getAmountAsLong(0) == 90_000, "Existing larger tank contents retained");
        // The uncommitted insert must accept nothing because the tank already holds more than its
        // capacity.
        try (Transaction tx = Transaction.openRoot()) {
            check(legacy.fluids.insert(FluidResource.of(Fluids.WATER), 1_000, tx) == 0,
                    "Legacy overflow cannot receive more fluid");
        }
        FluidMiningGameChecks.run(helper);
        UtilityUpgradeGameChecks.run(helper);
        GenericUpgradeGameChecks.run(helper);
        IndependentChannelGameChecks.run(helper);
        StorageMemoryGameChecks.run(helper);
        ProcessingUpgradeGameChecks.run(helper);
        BlockHarvestGameChecks.run(helper);
        AirSkipGameChecks.run(helper);
        FluidSeekGameChecks.run(helper);
        FilterModuleGameChecks.run(helper);
        ScanPerformanceChecks.run(helper);
        ProcessorGameChecks.run(helper);
        MillGameChecks.run(helper);
        MillDustGameChecks.run(helper);
        HarvesterGameChecks.run(helper);
        HarvesterInventoryGameChecks.run(helper);
        HarvesterConfigurationGameChecks.run(helper);
        ShapeGeometryGameChecks.run(helper);
        VoxelPreviewGameChecks.run(helper);
        BuilderGameChecks.run(helper);
        BuilderInventoryGameChecks.run(helper);
        BuilderMenuGameChecks.run(helper);
        BuilderPlacementGameChecks.run(helper);
        CompactorGameChecks.run(helper);
        SmelterGameChecks.run(helper);
        ProcessingStorageGameChecks.run(helper);
        HarvesterModuleGameChecks.run(helper);
        ConfigurationGameChecks.run(helper);
        SurveyMarkerGameChecks.run();
        // The speed benchmark runs only when its system property is set.
        if (Boolean.getBoolean("valdavik.speedBenchmark")) {
            SpeedPerformanceChecks.run(helper);
        }
        // Success is passed as a callback, so this suite relies on the live-tick checks to report
        // it.
        HarvesterLiveTickGameChecks.run(helper, helper::succeed);
        System.out.println("Passed: shared item/fluid channels, owner separation, 1..32 bounds, tank incompatibility, persistence round trip and dirty tracking.");
    }
}
