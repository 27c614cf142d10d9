/*
 * Checks interdimensional chests and tanks, whose contents are keyed by owner and channel. A
 * second block in another dimension sees the first block's contents. Another player's block stays
 * separate. The channel buttons switch contents, and the data survives a server stop and restart
 * in the same folder. It also checks that only the owner can step the channel, held between 1 and
 * ModConfig.maxChannels(). Finally, older saved data keyed "owner:channel", with one snapshot
 * holding both items and fluid, must parse into separate item and fluid channels and be marked
 * dirty.
 */
package dev.valdavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.fml.loading.StandInLoader;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Interdimensional chests and tanks: shared by owner and channel across dimensions and saves. */
class LinkedStorageTest {
    @TempDir static Path dir;

    /**
     * The hand is cleared first, so the use call opens the block's menu instead of using a held
     * item.
     */
    static StorageMenu open(ServerPlayer player, BlockPos pos) {
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        StartedGame.use(player, pos);
        return (StorageMenu) player.containerMenu;
    }

    /**
     * Stone under pos gives the placed block something to stand on.
     */
    static void placeOnGround(ServerPlayer player, ItemStack stack, BlockPos pos) {
        player.level().setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState());
        StartedGame.place(player, stack, pos);
    }

    @Test
    void sameOwnerAndChannelShareAcrossDimensionsAndReload() {
        MinecraftServer server = StartedGame.server(dir);
        ServerLevel overworld = server.overworld(), nether = server.getLevel(Level.NETHER);
        ServerPlayer alice = StartedGame.player(server, overworld, "alice");
        BlockPos pos = new BlockPos(0, 64, 0);
        placeOnGround(alice, new ItemStack(ValdaVik.INTERDIMENSIONAL_CHEST.get()), pos);
        placeOnGround(alice, new ItemStack(ValdaVik.LINKED_TANK_ITEM.get()), pos.east(3));
        // The insert goes through the block's item capability inside a root transaction and only
        // takes effect on commit.
        try (Transaction tx = Transaction.openRoot()) {
            overworld.getCapability(Capabilities.Item.BLOCK, pos, Direction.NORTH).insert(ItemResource.of(Items.DIAMOND.getDefaultInstance()), 7, tx);
            tx.commit();
        }
        // Fills the overworld tank with 5000 from its up side, the amount the nether tank must
        // then show.
        StorageTest.fill(overworld, pos.east(3), Direction.UP, 5000);
        // Alice moves to the nether, so the next two blocks go into that level at the same
        // coordinates.
        alice.teleportTo(nether, 0.5, 64, 3.5, Set.of(), 0, 0, false);
        placeOnGround(alice, new ItemStack(ValdaVik.INTERDIMENSIONAL_CHEST.get()), pos);
        placeOnGround(alice, new ItemStack(ValdaVik.LINKED_TANK_ITEM.get()), pos.east(3));
        StorageMenu menu = open(alice, pos);
        // Both pairs of blocks use alice's default channel 1, so the nether chest shows the 7
        // diamonds and the tank the 5000.
        assertTrue(menu.canConfigure() && menu.getSlot(0).getItem().is(Items.DIAMOND) && menu.getSlot(0).getItem().getCount() == 7);
        assertEquals(5000, open(alice, pos.east(3)).fluidAmount());

        // Another player's chest on the same channel number is separate.
        ServerPlayer bob = StartedGame.player(server, nether, "bob");
        placeOnGround(bob, new ItemStack(ValdaVik.INTERDIMENSIONAL_CHEST.get()), pos.south(5));
        assertTrue(open(bob, pos.south(5)).getSlot(0).getItem().isEmpty());

        // The owner's up button moves the nether chest to channel 2 (empty), down brings it back.
        menu = open(alice, pos);
        // The menu object already open reflects the new channel's contents at once, with no reopen
        // needed.
        alice.handleContainerButtonClick(menu.containerId, 1);
        assertTrue(menu.channel() == 2 && menu.getSlot(0).getItem().isEmpty());
        alice.handleContainerButtonClick(menu.containerId, 0);
        assertTrue(menu.channel() == 1 && menu.getSlot(0).getItem().is(Items.DIAMOND));

        // The shared contents survive a stop and a restart of the server in the same game folder.
        StandInLoader.stop();
        SharedStorage data = SharedStorage.get(StartedGame.server(dir).overworld());
        // The contents are read straight from SharedStorage by kind, owner UUID and channel,
        // without any block.
        assertEquals(7, data.channel(SharedStorage.Kind.ITEMS, alice.getUUID(), 1).items.getItem(0).getCount());
        assertEquals(5000, data.channel(SharedStorage.Kind.FLUIDS, alice.getUUID(), 1).fluids.getAmountAsLong(0));
    }

    @Test
    void onlyTheOwnerStepsTheChannelWithinBounds() {
        MinecraftServer server = StartedGame.server(dir);
        ServerPlayer carol = StartedGame.player(server, server.overworld(), "carol");
        ServerPlayer dave = StartedGame.player(server, server.overworld(), "dave");
        BlockPos pos = new BlockPos(20, 64, 20);
        placeOnGround(carol, new ItemStack(ValdaVik.INTERDIMENSIONAL_TANK.get()), pos);
        StorageBlockEntity tank = (StorageBlockEntity) server.overworld().getBlockEntity(pos);
        // A non-owner can open the menu, but canConfigure() is false and the up button leaves the
        // channel at 1.
        StorageMenu menu = open(dave, pos);
        dave.handleContainerButtonClick(menu.containerId, 1);
        assertFalse(menu.canConfigure());
        assertEquals(1, tank.channel());
        menu = open(carol, pos);
        // Stepping down from channel 1 leaves it at 1, the lowest channel.
        carol.handleContainerButtonClick(menu.containerId, 0);
        assertEquals(1, tank.channel());
        // Pressing up three more times than the limit shows the channel stops at maxChannels().
        for (int i = 0; i < ModConfig.maxChannels() + 3; i++) carol.handleContainerButtonClick(menu.containerId, 1);
        assertEquals(ModConfig.maxChannels(), tank.channel());
        // A direct changeChannel call by the owner with argument 2 also returns false at this
        // point.
        assertFalse(tank.changeChannel(carol, 2));
    }

    @Test
    void legacyOwnerChannelKeysSplitIntoItemAndFluidChannels() {
        UUID owner = UUID.randomUUID();
        // Builds the older form: one snapshot holding both 11 emeralds and 3000 water under the
        // key owner + ":3".
        var legacy = new StorageContents.Snapshot(List.of(new ItemStack(Items.EMERALD, 11)), new FluidStack(Fluids.WATER, 3000));
        // The older data is a plain string-keyed map of snapshots, which SharedStorage.CODEC must
        // still accept.
        JsonElement json = Codec.unboundedMap(Codec.STRING, StorageContents.Snapshot.CODEC)
            .encodeStart(JsonOps.INSTANCE, Map.of(owner + ":3", legacy)).getOrThrow();
        SharedStorage data = SharedStorage.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow();
        // Data converted from the older form is marked dirty, so it is written back in the new
        // form.
        assertTrue(data.isDirty());
        StorageContents items = data.channel(SharedStorage.Kind.ITEMS, owner, 3), fluids = data.channel(SharedStorage.Kind.FLUIDS, owner, 3);
        // Channel 3 of each kind keeps only its own half: items with no fluid, and fluid with no
        // items.
        assertTrue(items.items.getItem(0).is(Items.EMERALD) && items.fluids.getAmountAsLong(0) == 0);
        assertTrue(fluids.items.isEmpty() && fluids.fluids.getAmountAsLong(0) == 3000);
    }
}
