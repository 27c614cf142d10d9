/*
 * Tests that drive a storage chest and a fluid tank through the same paths a player and pipes use.
 * Items go in by a menu quick-move and through the block's item capability, and water goes in
 * through the fluid capability inside committed transactions. After one server tick the tank's
 * FILL block-state gauge is read, and the tank is broken and re-placed to check that its item
 * keeps the fluid. Each test starts a server in the class's shared temporary directory and puts
 * stone under every block before placing it.
 */
package dev.valdavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The storage chest and fluid tank placed by a player: menu, pipes, gauge, portable fluid. */
class StorageTest {
    /**
     * JUnit fills this static field once per class, so both tests start their servers in the same
     * directory.
     */
    @TempDir static Path dir;
    static final FluidResource WATER = FluidResource.of(Fluids.WATER);

    /**
     * Inserts water on the given face inside a root transaction and commits before returning the
     * accepted amount, because a transaction closed without commit rolls back. The capability is
     * used without a null check, so callers pass only faces that should take fluid.
     */
    static int fill(ServerLevel level, BlockPos pos, Direction side, int amount) {
        try (Transaction tx = Transaction.openRoot()) {
            int in = level.getCapability(Capabilities.Fluid.BLOCK, pos, side).insert(WATER, amount, tx);
            tx.commit();
            return in;
        }
    }

    /**
     * Gives each position a solid stone block directly beneath it before anything is placed there.
     */
    static void ground(ServerLevel level, BlockPos... positions) {
        for (BlockPos pos : positions) level.setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState());
    }

    @Test
    void chestAndTankStoreWhatPlayersAndPipesPutIn() {
        ServerLevel level = StartedGame.server(dir).overworld();
        ServerPlayer alice = StartedGame.player(level.getServer(), level, "alice");
        BlockPos chest = new BlockPos(0, 64, 0), tank = new BlockPos(4, 64, 0);

        ground(level, chest, tank);
        StartedGame.place(alice, ValdaVik.CHEST_ITEM.get(), chest);
        // Empties the hand left over from placing, so the following use acts on the chest with
        // nothing held.
        alice.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Vanilla slot 9 is the first main-inventory slot above the nine hotbar slots.
        alice.getInventory().setItem(9, new ItemStack(Items.DIAMOND, 5));
        StartedGame.use(alice, chest);
        StorageMenu menu = (StorageMenu) alice.containerMenu;
        // Shift-clicks menu slot 54, which the assertions below expect to be the player's
        // inventory slot 9. This means the storage takes menu slots 0–53.
        alice.handleContainerClick(menu.containerId, 54, 0, ContainerInput.QUICK_MOVE);
        try (Transaction tx = Transaction.openRoot()) {
            // Puts three iron ingots in through the west face, as a pipe would; with the diamonds
            // already in slot 0, they are expected in slot 1.
            level.getCapability(Capabilities.Item.BLOCK, chest, Direction.WEST).insert(ItemResource.of(Items.IRON_INGOT.getDefaultInstance()), 3, tx);
            tx.commit();
        }
        StorageBlockEntity box = (StorageBlockEntity) level.getBlockEntity(chest);
        assertTrue(box.getItem(0).is(Items.DIAMOND) && box.getItem(0).getCount() == 5 && alice.getInventory().getItem(9).isEmpty());
        assertTrue(box.getItem(1).is(Items.IRON_INGOT) && box.getItem(1).getCount() == 3);

        // The tank takes water on its vertical faces only; its gauge follows; its item keeps the fluid.
        StartedGame.place(alice, ValdaVik.FLUID_TANK_ITEM.get(), tank);
        // A horizontal face gives no fluid capability at all, not one that refuses.
        assertNull(level.getCapability(Capabilities.Fluid.BLOCK, tank, Direction.NORTH));
        assertEquals(8000, fill(level, tank, Direction.UP, 8000));
        // One tick passes before the gauge is read; 8000 mB is expected to read level 8.
        StartedGame.ticks(1);
        assertEquals(8, level.getBlockState(tank).getValue(TankBlock.FILL));
        // Mines with a pickaxe so the tank drops as an item entity, which is then searched for
        // among all entities.
        alice.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
        alice.gameMode.destroyBlock(tank);
        ItemStack drop = level.getAllEntities().stream().filter(e -> e instanceof ItemEntity item && item.getItem().is(ValdaVik.FLUID_TANK_ITEM.get()))
            .map(e -> ((ItemEntity) e).getItem()).findFirst().orElseThrow();
        // Places the dropped stack itself, not a fresh item, so the fluid must come from that
        // stack.
        StartedGame.place(alice, drop, tank);
        StorageBlockEntity placed = (StorageBlockEntity) level.getBlockEntity(tank);
        assertEquals(8000, placed.contents().fluids.getAmountAsLong(0));
        assertEquals(WATER, placed.contents().fluids.getResource(0));
    }

    @Test
    void tankCapacityBoundsTheFillAndTheGauge() {
        ServerLevel level = StartedGame.server(dir).overworld();
        ServerPlayer bob = StartedGame.player(level.getServer(), level, "bob");
        BlockPos tank = new BlockPos(8, 64, 8);
        ground(level, tank);
        StartedGame.place(bob, ValdaVik.FLUID_TANK_ITEM.get(), tank);
        int capacity = ModConfig.storageTankCapacity();
        // Offers 5000 mB more than the configured capacity through the bottom face. Only the
        // capacity is accepted, and a further single mB through the top is refused.
        assertEquals(capacity, fill(level, tank, Direction.DOWN, capacity + 5000));
        assertEquals(0, fill(level, tank, Direction.UP, 1));
        StartedGame.ticks(1);
        // A tank filled to capacity reads 32, the gauge's top value here.
        assertEquals(32, level.getBlockState(tank).getValue(TankBlock.FILL));
    }
}
