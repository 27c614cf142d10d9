/*
 * Places fluid processors as a player and feeds them water through a pipe face and by bucket, lava
 * by bucket and FE through a side. It then ticks the server and checks progress, resource use,
 * output and the drop left when the block is broken. Both tests share one server through
 * StartedGame.server and use the processor helper for setup, so each machine sits at its own
 * position. The second test covers the stalled states and how speed and efficiency upgrades
 * rescale a recipe that is already partly done.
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

/** The fluid processor placed by a player: buckets, pipes and FE in, obsidian out. */
class ProcessorTest {
    @TempDir static Path dir;
    /**
     * FE given to each powered processor; the energy checks later subtract recipe costs from it.
     */
    static final int FE = 10_000;

    /** Places a processor on stone and fills it with water (pipe on top and bucket), lava (bucket) and FE. */
    static ProcessorBlockEntity processor(ServerPlayer player, BlockPos pos, int fe) {
        ServerLevel level = player.level();
        // The stone under pos gives the placement a top face to click on.
        level.setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState());
        StartedGame.place(player, ValdaVik.PROCESSOR_ITEM.get(), pos);
        try (Transaction tx = Transaction.openRoot()) {
            // Both insertions share one root transaction that is committed, so 1000 mB of water
            // through the top face and the FE through the west face are kept; the amounts these
            // calls return are not checked.
            level.getCapability(Capabilities.Fluid.BLOCK, pos, Direction.UP).insert(FluidResource.of(Fluids.WATER), 1000, tx);
            level.getCapability(Capabilities.Energy.BLOCK, pos, Direction.WEST).insert(fe, tx);
            tx.commit();
        }
        for (ItemStack bucket : new ItemStack[]{new ItemStack(Items.WATER_BUCKET), new ItemStack(Items.LAVA_BUCKET)}) {
            player.setItemInHand(InteractionHand.MAIN_HAND, bucket);
            StartedGame.use(player, pos);
            // Each filled bucket is right-clicked into the machine and must come back empty,
            // leaving 2000 mB of water and 1000 mB of lava in total.
            assertTrue(player.getMainHandItem().is(Items.BUCKET));
        }
        // Emptying the hand means a later StartedGame.use right-clicks with nothing held.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        return (ProcessorBlockEntity) level.getBlockEntity(pos);
    }

    @Test
    void waterLavaAndPowerBecomeObsidianThatLeavesThroughItsSides() {
        ServerLevel level = StartedGame.server(dir).overworld();
        ServerPlayer alice = StartedGame.player(level.getServer(), level, "alice");
        BlockPos pos = new BlockPos(0, 64, 0);
        ProcessorBlockEntity processor = processor(alice, pos, FE);
        // Both values are read before any upgrade is added, and the recipe time must equal the
        // configured one.
        int ticks = processor.recipeTicks(), cost = processor.energyCost();
        assertEquals(ModConfig.processorRecipeTicks(), ticks);
        StartedGame.use(alice, pos);
        ProcessorMenu menu = (ProcessorMenu) alice.containerMenu;
        // One tick short of the recipe, progress is at ticks - 1 while water, lava and FE are
        // still untouched, so resources are taken only when the recipe completes.
        StartedGame.ticks(ticks - 1);
        assertTrue(processor.getItem(0).isEmpty() && menu.progress() == ticks - 1);
        assertTrue(menu.water() == 2000 && menu.lava() == 1000 && menu.energy() == FE);
        StartedGame.ticks(1);
        assertTrue(processor.getItem(0).is(Items.OBSIDIAN) && processor.getItem(0).getCount() == ModConfig.value("processor.obsidianPerRecipe"));
        assertEquals(2000 - ModConfig.processorWaterCost(), processor.water());
        assertEquals(1000 - ModConfig.processorLavaCost(), processor.lava());
        assertEquals(FE - cost, menu.energy());

        // Out through a horizontal face, not a vertical one.
        assertNull(level.getCapability(Capabilities.Item.BLOCK, pos, Direction.UP));
        // The transaction is never committed, so taking 1 obsidian out through the north face is
        // rolled back and the item is still there for the chest check below.
        try (Transaction tx = Transaction.openRoot()) {
            assertEquals(1, level.getCapability(Capabilities.Item.BLOCK, pos, Direction.NORTH).extract(ItemResource.of(Items.OBSIDIAN.getDefaultInstance()), 64, tx));
        }
        // Auto-output pushes into an adjacent chest.
        BlockPos chest = pos.east();
        level.setBlockAndUpdate(chest, ValdaVik.CHEST.get().defaultBlockState());
        // One output interval is enough for the processor to push its obsidian into the mod's
        // chest on its east side.
        StartedGame.ticks(ModConfig.processorOutputInterval());
        assertTrue(processor.getItem(0).isEmpty() && ((StorageBlockEntity) level.getBlockEntity(chest)).getItem(0).is(Items.OBSIDIAN));

        // Broken, it drops its item carrying its fluids and FE; placed again, they are back.
        alice.closeContainer();
        alice.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
        // Broken with an iron pickaxe so the block drops as an item, which is then found among the
        // level's entities.
        alice.gameMode.destroyBlock(pos);
        ItemStack drop = level.getAllEntities().stream().filter(e -> e instanceof ItemEntity item && item.getItem().is(ValdaVik.PROCESSOR_ITEM.get()))
            .map(e -> ((ItemEntity) e).getItem()).findFirst().orElseThrow();
        StartedGame.place(alice, drop, pos);
        ProcessorBlockEntity placed = (ProcessorBlockEntity) level.getBlockEntity(pos);
        // The fixed 1000 and 0 agree with the amounts left after one recipe only while water and
        // lava cost 1000 mB each, as the earlier asserts compute them.
        assertTrue(placed.water() == 1000 && placed.lava() == 0 && placed.energy.getAmountAsLong() == FE - cost);
    }

    @Test
    void fullOutputPausesMissingPowerWaitsAndUpgradesRescale() {
        ServerLevel level = StartedGame.server(dir).overworld();
        ServerPlayer bob = StartedGame.player(level.getServer(), level, "bob");
        ProcessorBlockEntity unpowered = processor(bob, new BlockPos(10, 64, 10), 0);
        ProcessorBlockEntity full = processor(bob, new BlockPos(20, 64, 10), FE);
        // Every output slot from 0 up to OUTPUT_END gets a full stack of stone, leaving no room
        // for obsidian.
        for (int i = 0; i < ProcessorBlockEntity.OUTPUT_END; i++) full.setItem(i, new ItemStack(Items.STONE, 64));
        StartedGame.ticks(5);
        assertTrue(unpowered.status() == ProcessorBlockEntity.NO_POWER && unpowered.progress() == 0);
        // A full output stops the recipe before it starts, so progress stays 0 and none of the
        // 2000 mB of water is used.
        assertTrue(full.status() == ProcessorBlockEntity.OUTPUT_FULL && full.progress() == 0 && full.water() == 2000);

        BlockPos pos = new BlockPos(30, 64, 10);
        ProcessorBlockEntity processor = processor(bob, pos, FE);
        int ticks = processor.recipeTicks(), cost = processor.energyCost();
        // Half the recipe runs before the upgrades go in, for example 50 of 100 ticks.
        StartedGame.ticks(ticks / 2);
        assertEquals(ticks / 2, processor.progress());
        StartedGame.use(bob, pos);
        ProcessorMenu menu = (ProcessorMenu) bob.containerMenu;
        bob.getInventory().setItem(9, new ItemStack(ValdaVik.SPEED.get()));
        bob.getInventory().setItem(10, new ItemStack(ValdaVik.EFFICIENCY.get()));
        // Quick-moves menu slots 15 and 16; the assert below expects this to put one speed and one
        // efficiency upgrade into the processor, counted at upgrade indices 4 and 5.
        bob.handleContainerClick(menu.containerId, 15, 0, ContainerInput.QUICK_MOVE);
        bob.handleContainerClick(menu.containerId, 16, 0, ContainerInput.QUICK_MOVE);
        // One base speed upgrade halves the time and keeps the fraction done; one efficiency upgrade lowers the cost.
        assertTrue(menu.recipeTicks() == (ticks + 1) / 2 && menu.upgradeCount(4) == 1 && menu.upgradeCount(5) == 1);
        // Progress keeps the same fraction, with integer division evaluated left to right: at 100
        // ticks with 50 done, the new 50-tick recipe stands at 50 * 50 / 100 = 25.
        assertEquals(ticks / 2 * menu.recipeTicks() / ticks, processor.progress());
        assertEquals(cost - ModConfig.value("processor.efficiencyReduction"), menu.energyCost());
        StartedGame.ticks(menu.recipeTicks() - processor.progress());
        // After the remaining ticks the obsidian is out, and the FE spent is the reduced cost the
        // menu reports.
        assertTrue(processor.getItem(0).is(Items.OBSIDIAN) && processor.energy.getAmountAsLong() == FE - menu.energyCost());
    }
}
