/*
 * Checks, inside a game test, that shared storage keeps item channels and fluid channels as two
 * separate sets of 32 per owner. It first works directly on a `SharedStorage`: lookup identity,
 * keeping the two types apart, a codec round trip and the dirty flag, and splitting a legacy
 * snapshot that held both items and fluid. It then builds two chest and two tank block entities,
 * in the overworld and the nether, owned by a fake player. These confirm cross-dimension sharing
 * within a type, channel changes of each type on its own, cached handlers that follow the current
 * channel, and limits at channels 1 and 32. Any failed condition throws an `AssertionError` with
 * its message.
 */
package dev.valdavik;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

public final class IndependentChannelGameChecks {
    /**
     * Throws an `AssertionError` carrying the message whenever the condition is false.
     */
    private static void check(boolean ok, String message) {
        if (!ok) throw new AssertionError(message);
    }

    public static void run(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerLevel nether = level.getServer().getLevel(Level.NETHER);
        UUID owner = UUID.randomUUID();
        SharedStorage data = new SharedStorage();
        // An identity-based set, so `add` returns false only when the very same contents object
        // appears twice, whatever `equals` says.
        Set<StorageContents> identities = Collections.newSetFromMap(new IdentityHashMap<>());

        // The complete matrix must be constructible without overwriting any
        // type/channel pair or sharing inventories between unrelated pairs.
        for (int channel = 1; channel <= 32; channel++) {
            StorageContents items = data.channel(SharedStorage.Kind.ITEMS, owner, channel);
            StorageContents fluids = data.channel(SharedStorage.Kind.FLUIDS, owner, channel);
            // 32 channels times two kinds gives the 64 distinct objects that this check requires.
            check(identities.add(items) && identities.add(fluids), "All 64 type/channel combinations are independent");
            // Asking again for the same kind, owner and channel must return the very same
            // instance, which is how endpoints of one type share contents.
            check(items == data.channel(SharedStorage.Kind.ITEMS, owner, channel)
                    && fluids == data.channel(SharedStorage.Kind.FLUIDS, owner, channel),
                    "Same-type endpoints share each channel");
        }
        // Both kinds use channel 3, so the check below shows that sharing a number does not share
        // storage.
        StorageContents tank = data.channel(SharedStorage.Kind.FLUIDS, owner, 3);
        StorageContents barrel = data.channel(SharedStorage.Kind.ITEMS, owner, 3);
        barrel.items.setItem(0, new ItemStack(Items.DIAMOND, 7));
        tank.fluids.set(0, FluidResource.of(Fluids.LAVA), 12_000);
        // The items written to the barrel must not show up in the tank's item side, and the lava
        // must not show up in the barrel's fluid side.
        check(tank.items.isEmpty() && barrel.fluids.getAmountAsLong(0) == 0L,
                "Same-number tank and barrel cannot share resources");

        // Registry-aware ops let item and fluid stacks encode to JSON using the level's
        // registries.
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, level.registryAccess());
        SharedStorage restored = SharedStorage.CODEC.parse(ops, SharedStorage.CODEC.encodeStart(ops, data).getOrThrow()).getOrThrow();
        check(restored.channel(SharedStorage.Kind.ITEMS, owner, 3).items.getItem(0).getCount() == 7
                && restored.channel(SharedStorage.Kind.FLUIDS, owner, 3).fluids.getAmountAsLong(0) == 12_000L,
                "Both channel sets persist independently");
        // Data that was already in the current format must not be flagged for saving again after
        // it is loaded.
        check(!restored.isDirty(), "Current format reload stays clean");

        // Encode the legacy format, where one snapshot holds both the items
        // and the fluid of an owner and channel number.
        StorageContents.Snapshot legacySnapshot = new StorageContents.Snapshot(List.of(new ItemStack(Items.EMERALD, 11)), new FluidStack(Fluids.WATER, 31_000));
        // Builds the legacy shape: a map keyed by owner plus ":3", whose value is one snapshot
        // with 11 emeralds and 31000 water.
        JsonElement legacy = Codec.unboundedMap(Codec.STRING, StorageContents.Snapshot.CODEC)
                .encodeStart(ops, Map.of(owner + ":3", legacySnapshot)).getOrThrow();
        // The current codec must accept this legacy map and mark the result dirty so that it is
        // written back in the new format.
        SharedStorage migrated = SharedStorage.CODEC.parse(ops, legacy).getOrThrow();
        check(migrated.isDirty(), "Legacy split is marked for saving");
        StorageContents oldItems = migrated.channel(SharedStorage.Kind.ITEMS, owner, 3);
        StorageContents oldFluids = migrated.channel(SharedStorage.Kind.FLUIDS, owner, 3);
        check(oldItems.items.getItem(0).is(Items.EMERALD) && oldItems.items.getItem(0).getCount() == 11
                && oldItems.fluids.getAmountAsLong(0) == 0L, "Legacy items move only to item channels");
        check(oldFluids.fluids.getAmountAsLong(0) == 31_000L && oldFluids.items.isEmpty()
                , "Legacy fluid moves only to fluid channels");
        // Encoding the migrated data and parsing it again must return the same 11 emeralds and
        // 31000 water in separate channels, with the result no longer dirty.
        SharedStorage again = SharedStorage.CODEC.parse(ops, SharedStorage.CODEC.encodeStart(ops, migrated).getOrThrow()).getOrThrow();
        check(again.channel(SharedStorage.Kind.ITEMS, owner, 3).items.getItem(0).getCount() == 11
                && again.channel(SharedStorage.Kind.FLUIDS, owner, 3).fluids.getAmountAsLong(0) == 31_000L
                && !again.isDirty(), "Migration round trip preserves resources without duplication");

        // Four block entities share one fake-player owner and one position, two in each dimension.
        // The block state decides whether each one is a chest or a tank.
        FakePlayer player = FakePlayerFactory.getMinecraft(level);
        StorageBlockEntity firstBarrel = new StorageBlockEntity(BlockPos.ZERO, ValdaVik.INTERDIMENSIONAL_CHEST.get().defaultBlockState());
        firstBarrel.setLevel(level);
        firstBarrel.setOwner(player.getUUID());
        StorageBlockEntity secondBarrel = new StorageBlockEntity(BlockPos.ZERO, firstBarrel.getBlockState());
        secondBarrel.setLevel(nether);
        secondBarrel.setOwner(player.getUUID());
        StorageBlockEntity firstTank = new StorageBlockEntity(BlockPos.ZERO, ValdaVik.INTERDIMENSIONAL_TANK.get().defaultBlockState());
        firstTank.setLevel(level);
        firstTank.setOwner(player.getUUID());
        StorageBlockEntity secondTank = new StorageBlockEntity(BlockPos.ZERO, firstTank.getBlockState());
        secondTank.setLevel(nether);
        secondTank.setOwner(player.getUUID());
        // Two steps of +1 bring each endpoint to channel 3, the channel that the next check and
        // the channel check after the first barrel change expect.
        for (StorageBlockEntity endpoint : List.of(firstBarrel, secondBarrel, firstTank, secondTank)) {
            endpoint.changeChannel(player, 1);
            endpoint.changeChannel(player, 1);
        }
        // Endpoints of the same type share one contents object across dimensions, while the chest
        // and the tank on channel 3 do not.
        check(firstBarrel.contents() == secondBarrel.contents()
                && firstTank.contents() == secondTank.contents()
                && firstBarrel.contents() != firstTank.contents(),
                "Real channel 3 endpoints share across dimensions only within their type");

        // The handlers are captured once and reused after the channel changes below, to show that
        // they follow the entity's current channel.
        ResourceHandler<ItemResource> cachedItems = firstBarrel.itemHandler;
        ResourceHandler<FluidResource> cachedFluids = firstTank.fluidHandler;
        // Both inserts must be accepted in full and committed before the transaction closes, so
        // that the other dimension can see them.
        try (Transaction tx = Transaction.openRoot()) {
            check(cachedItems.insert(ItemResource.of(Items.IRON_INGOT.getDefaultInstance()), 4, tx) == 4, "Barrel automation input");
            check(cachedFluids.insert(FluidResource.of(Fluids.WATER), 1000, tx) == 1000, "Tank automation input");
            tx.commit();
        }
        check(secondBarrel.getItem(0).is(Items.IRON_INGOT)
                && secondTank.contents().fluids.getAmountAsLong(0) == 1000L,
                "Cross-dimension automation reaches both separate channel sets");

        // Changing the barrel's channel must leave the tank's channel alone.
        firstBarrel.changeChannel(player, 1);
        // Moving the first barrel to channel 4 must leave both tanks and the second barrel on
        // channel 3.
        check(firstTank.channel() == 3 && secondBarrel.channel() == 3
                && firstBarrel.channel() == 4, "Barrel channel change leaves tank channel unchanged");
        firstTank.changeChannel(player, 1);
        check(firstBarrel.contents() != firstTank.contents(), "Same-number new channels remain independent");
        // Channel 4 of both kinds starts empty, so gold landing in slot 0 and lava appearing in
        // the tank prove that the cached handlers follow the channel each entity now uses.
        try (Transaction tx = Transaction.openRoot()) {
            cachedItems.insert(ItemResource.of(Items.GOLD_INGOT.getDefaultInstance()), 2, tx);
            cachedFluids.insert(FluidResource.of(Fluids.LAVA), 2000, tx);
            tx.commit();
        }
        check(firstBarrel.getItem(0).is(Items.GOLD_INGOT)
                && firstTank.contents().fluids.getResource(0).equals(FluidResource.of(Fluids.LAVA)),
                "Cached handlers follow separate channel changes");

        // Forty steps up from channel 4 would pass 44, so reaching exactly 32 shows that each type
        // stops at its top channel.
        for (int i = 0; i < 40; i++) {
            firstBarrel.changeChannel(player, 1);
            firstTank.changeChannel(player, 1);
        }
        check(firstBarrel.channel() == 32 && firstTank.channel() == 32
                && firstBarrel.contents() != firstTank.contents(), "Each type independently reaches channel 32");
        // Forty steps down from 32 would pass zero, so ending at channel 1 shows the lower limit.
        for (int i = 0; i < 40; i++) {
            firstBarrel.changeChannel(player, -1);
            firstTank.changeChannel(player, -1);
        }
        check(firstBarrel.channel() == 1 && firstTank.channel() == 1, "Each type independently reaches channel 1");
        System.out.println("INDEPENDENT CHANNEL CHECK PASSED: 32 item plus 32 fluid channels, same-type sharing, cross-dimension automation, cached handlers, persistence and lossless legacy migration.");
    }
}
