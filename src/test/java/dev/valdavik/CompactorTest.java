/*
 * Checks the compactor's batch rules, both through a full player session and through block
 * entities set up directly. The first test places and opens a compactor on server and client,
 * shift-clicks eight iron ingots in, and ticks through two batches of four. Along the way it
 * checks input, plates, energy and the client's synced menu, then moves the plates into a
 * neighbouring chest. It also carries the remaining FE through a break and re-place. The other two
 * tests build compactors with 5000 FE and check that a short batch or a full output leaves input
 * and energy untouched. They also check that diamonds are pressed while gold is refused.
 */
package dev.valdavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.StandInLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The compactor as a player uses it, and its batch and full-output rules. */
class CompactorTest {
    @TempDir static Path dir;

    /** This class runs as a client, so menus are also built client-side. */
    static Minecraft client() {
        // Reuses a running client when one exists, so the tests share one start in any order.
        return Minecraft.getInstance() != null ? Minecraft.getInstance() : StandInLoader.startClient(dir);
    }

    /**
     * Sets the block directly instead of placing it as a player, puts the input in slot 0, and
     * sets energy to exactly 5000 without any insert.
     */
    static CompactorBlockEntity compactor(ServerLevel level, BlockPos pos, ItemStack input) {
        level.setBlock(pos, ValdaVik.COMPACTOR.get().defaultBlockState(), Block.UPDATE_ALL);
        CompactorBlockEntity compactor = (CompactorBlockEntity) level.getBlockEntity(pos);
        compactor.setItem(0, input);
        compactor.energy.set(5000);
        return compactor;
    }

    @Test
    void placedCompactorPressesIronPlatesInBatchesAndKeepsItsEnergy() {
        // As a client: the menu opened on the server is built client-side from the BlockPos written.
        Minecraft mc = client();
        ServerPlayer player = mc.serverPlayer();
        ServerLevel level = player.level();
        BlockPos pos = new BlockPos(20, 80, 20);
        level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        StartedGame.place(player, ValdaVik.COMPACTOR_ITEM.get(), pos);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        StartedGame.use(player, pos);
        CompactorMenu menu = (CompactorMenu) player.containerMenu;
        CompactorBlockEntity compactor = (CompactorBlockEntity) level.getBlockEntity(pos);
        CompactorMenu client = (CompactorMenu) mc.player.containerMenu;
        assertEquals(5000, StartedGame.energize(level, pos, Direction.UP, 5000));
        player.getInventory().setItem(1, new ItemStack(Items.IRON_INGOT, 8));
        // Quick-moving menu slot 44 moves the eight ingots from inventory slot 1 into compactor
        // slot 0.
        player.handleContainerClick(menu.containerId, 44, 0, ContainerInput.QUICK_MOVE);
        assertEquals(8, compactor.getItem(0).getCount());
        // One tick syncs the slot contents and energy to the client's copy of the menu.
        StartedGame.ticks(1);
        assertTrue(client.getSlot(0).getItem().is(Items.IRON_INGOT) && client.energy() == 5000, "the client menu shows this compactor");

        // Timing and cost are read from the config, so the assertions hold for whatever values are
        // configured.
        int ticks = ModConfig.value("compactor.recipeTicks"), cost = ModConfig.value("compactor.energyCost");
        // Counting the sync tick, this makes one full recipe time: the first batch of four is
        // pressed, leaving 8 − 4 = 4 ingots and one plate.
        StartedGame.ticks(ticks - 1);
        assertEquals(4, compactor.getItem(0).getCount());
        assertTrue(compactor.getItem(1).is(ValdaVik.COMPRESSED_IRON_PLATE.get()));
        // A second full recipe presses the other four: input empty, two plates, and 5000 − 2 ×
        // cost FE left.
        StartedGame.ticks(ticks);
        assertTrue(compactor.getItem(0).isEmpty());
        assertEquals(2, compactor.getItem(1).getCount());
        assertEquals(5000 - 2 * cost, compactor.energy.getAmountAsLong());

        // A storage chest beside it receives the plates.
        level.setBlock(pos.east(), ValdaVik.CHEST.get().defaultBlockState(), Block.UPDATE_ALL);
        // One output interval is enough for both plates to reach the chest's first slot.
        StartedGame.ticks(ModConfig.value("compactor.outputInterval"));
        assertTrue(compactor.getItem(1).isEmpty());
        assertEquals(2, ((StorageBlockEntity) level.getBlockEntity(pos.east())).getItem(0).getCount());

        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
        player.gameMode.destroyBlock(pos);
        ItemStack dropped = level.getAllEntities().stream().filter(e -> e instanceof ItemEntity i && i.getItem().is(ValdaVik.COMPACTOR_ITEM.get()))
            .map(e -> ((ItemEntity) e).getItem()).findFirst().orElseThrow();
        // The same 5000 − 2 × cost is written into the dropped item as stored_fe and comes back
        // when the item is placed three blocks north.
        assertEquals(5000 - 2 * cost, dropped.get(DataComponents.CUSTOM_DATA).copyTag().getIntOr("stored_fe", 0));
        level.setBlock(pos.north(3).below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        StartedGame.place(player, dropped, pos.north(3));
        assertEquals(5000 - 2 * cost, ((CompactorBlockEntity) level.getBlockEntity(pos.north(3))).energy.getAmountAsLong());
    }

    @Test
    void batchesNeedTheirConfiguredCountAndOnlyIronOrDiamond() {
        ServerLevel level = client().serverPlayer().level();
        // Three ingots are one short of the four-ingot batch; four diamonds make exactly one.
        CompactorBlockEntity short3 = compactor(level, new BlockPos(40, 80, 0), new ItemStack(Items.IRON_INGOT, 3));
        CompactorBlockEntity diamonds = compactor(level, new BlockPos(40, 80, 10), new ItemStack(Items.DIAMOND, 4));
        StartedGame.ticks(ModConfig.value("compactor.recipeTicks"));
        assertEquals(CompactorBlockEntity.NEEDS_INPUT, short3.status());
        assertEquals(3, short3.getItem(0).getCount());
        // A short batch spends no energy and keeps all three ingots.
        assertEquals(5000, short3.energy.getAmountAsLong());
        assertTrue(diamonds.getItem(0).isEmpty() && diamonds.getItem(1).is(ValdaVik.COMPRESSED_DIAMOND_PLATE.get()));
        // Gold is refused by slot 0's placement check.
        assertFalse(short3.canPlaceItem(0, new ItemStack(Items.GOLD_INGOT)));
    }

    @Test
    void fullOutputPausesWithoutConsuming() {
        ServerLevel level = client().serverPlayer().level();
        CompactorBlockEntity compactor = compactor(level, new BlockPos(40, 80, 20), new ItemStack(Items.IRON_INGOT, 4));
        // Every output slot from 1 up to OUTPUT_END − 1 holds a full stone stack, so no plate can
        // fit.
        for (int slot = 1; slot < CompactorBlockEntity.OUTPUT_END; slot++) compactor.setItem(slot, new ItemStack(Items.STONE, 64));
        // Five ticks past one recipe time, so the check does not sit on the boundary tick.
        StartedGame.ticks(ModConfig.value("compactor.recipeTicks") + 5);
        assertEquals(CompactorBlockEntity.OUTPUT_FULL, compactor.status());
        assertEquals(4, compactor.getItem(0).getCount());
        // While paused, neither the four ingots nor the energy are consumed.
        assertEquals(5000, compactor.energy.getAmountAsLong());
    }
}
