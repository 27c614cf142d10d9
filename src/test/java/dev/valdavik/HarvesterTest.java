/*
 * Drives the harvester block entity on a started server. The first test uses it as a player would:
 * it places the machine, loads seeds and a hoe by shift-click, powers it and starts it. It then
 * checks harvest, replanting, tilling, hoe wear, energy cost, output pushed to a chest, and FE
 * carried through a break and re-place. The other tests build a machine directly with machine(),
 * which lays farmland and charges 100,000 FE. They check the hoe rule, the seed reserve, and how
 * the fertilizer and irrigation modules charge FE and hold farmland water tickets. All tests share
 * one temporary game folder through the static dir field.
 */
package dev.valdavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.FarmlandWaterManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The harvester from the started mod: harvest, replant, till, output, hoe, growth modules. */
class HarvesterTest {
    /**
     * The field is static, so JUnit gives every test in the class the same folder.
     */
    @TempDir static Path dir;

    /**
     * Age 7 is wheat's fully grown age, so a cell set to this state is ready to harvest.
     */
    private static final BlockState MATURE = ((CropBlock) Blocks.WHEAT).getStateForAge(7);

    /** A harvester at pos (its plot is the 2x2 at the chunk's centre) with farmland under the plot. */
    private static HarvesterBlockEntity machine(ServerLevel level, BlockPos pos) {
        level.setBlock(pos, ValdaVik.HARVESTER.get().defaultBlockState(), Block.UPDATE_ALL);
        HarvesterBlockEntity machine = (HarvesterBlockEntity) level.getBlockEntity(pos);
        // Farmland under all four plot cells, indexed 0 to 3 by cell(i), lets planting go ahead
        // without tilling first.
        for (int i = 0; i < 4; i++) level.setBlock(machine.cell(i).below(), Blocks.FARMLAND.defaultBlockState(), Block.UPDATE_ALL);
        // Each test reads its exact energy drains as differences from this 100,000 FE starting
        // figure.
        machine.energy.set(100_000);
        return machine;
    }

    @Test
    void placedHarvesterHarvestsReplantsTillsAndPushesOutput() {
        ServerLevel level = StartedGame.server(dir).overworld();
        ServerPlayer player = StartedGame.player(level.getServer(), level, "farmer");
        // The crop cell sits on farmland with mature wheat and the dirt cell on plain dirt, so the
        // machine must till it. Both lie in the 2x2 plot at chunk 0's centre.
        BlockPos pos = new BlockPos(3, 64, 3), crop = new BlockPos(7, 64, 7), dirt = new BlockPos(8, 64, 7);
        level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(crop.below(), Blocks.FARMLAND.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(crop, MATURE, Block.UPDATE_ALL);
        level.setBlock(dirt.below(), Blocks.DIRT.defaultBlockState(), Block.UPDATE_ALL);
        // Stone fills the plot's other two cells, so exactly two operations happen. That is why
        // the checks below expect hoe damage 2 and a cost of 2 * energyCost().
        level.setBlock(crop.south(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(dirt.south(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        // This chest, east of the machine, is where the produce is expected to be pushed.
        level.setBlock(pos.east(), ValdaVik.CHEST.get().defaultBlockState(), Block.UPDATE_ALL);
        StartedGame.place(player, ValdaVik.HARVESTER_ITEM.get(), pos);
        // The empty hand makes the use call open the machine's menu rather than use a held item.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        StartedGame.use(player, pos);
        HarvesterMenu menu = (HarvesterMenu) player.containerMenu;
        // Shift-clicks from the hotbar (menu slots 61, 62) move seeds to the seed slots, the hoe to slot 33.
        player.getInventory().setItem(0, new ItemStack(Items.WHEAT_SEEDS, 8));
        player.getInventory().setItem(1, new ItemStack(Items.IRON_HOE));
        player.handleContainerClick(menu.containerId, 61, 0, ContainerInput.QUICK_MOVE);
        player.handleContainerClick(menu.containerId, 62, 0, ContainerInput.QUICK_MOVE);
        // The final energy checks count down from these 10,000 FE supplied from above.
        StartedGame.energize(level, pos, Direction.UP, 10_000);
        // Button 0 sets the machine running. The 200 ticks below rely on it.
        player.handleContainerButtonClick(menu.containerId, 0);
        StartedGame.ticks(200);

        HarvesterBlockEntity machine = (HarvesterBlockEntity) level.getBlockEntity(pos);
        assertEquals(Blocks.WHEAT.defaultBlockState(), level.getBlockState(crop), "harvested and replanted");
        assertTrue(level.getBlockState(dirt.below()).is(Blocks.FARMLAND) && level.getBlockState(dirt).is(Blocks.WHEAT), "tilled and planted");
        assertEquals(7, machine.getItem(HarvesterBlockEntity.SEED_START).getCount(), "the harvest's seed replanted, one supply seed planted");
        assertEquals(2, machine.getItem(HarvesterBlockEntity.HOE_SLOT).getDamageValue(), "the hoe wears once per operation");
        assertEquals(10_000 - 2 * machine.energyCost(), machine.energy.getAmountAsLong());
        assertTrue(((StorageBlockEntity) level.getBlockEntity(pos.east())).getItem(0).is(Items.WHEAT), "produce pushed to the chest");

        // Broken, it drops an item carrying its FE; placed again, the machine has it back.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
        player.gameMode.destroyBlock(pos);
        // Picks the harvester item out of all item entities. orElseThrow fails the test if
        // breaking dropped none.
        ItemStack dropped = level.getAllEntities().stream().filter(e -> e instanceof ItemEntity).map(e -> ((ItemEntity) e).getItem())
            .filter(s -> s.is(ValdaVik.HARVESTER_ITEM.get())).findFirst().orElseThrow();
        player.setItemInHand(InteractionHand.MAIN_HAND, dropped);
        // Using the dropped item on the block under pos places it back at pos. The expected FE is
        // the same figure as before the break, so the new block entity must have read the FE from
        // the item.
        StartedGame.use(player, pos.below());
        assertEquals(10_000 - 2 * machine.energyCost(), ((HarvesterBlockEntity) level.getBlockEntity(pos)).energy.getAmountAsLong());
    }

    @Test
    void harvestReservesItsOwnSeedAndNoHoeStopsWork() {
        ServerLevel level = StartedGame.server(dir).overworld();
        // This machine is placed away from the other tests' machines, so their plots and blocks
        // stay apart.
        HarvesterBlockEntity machine = machine(level, new BlockPos(40, 64, 40));
        BlockPos crop = machine.cell(0);
        level.setBlock(crop, MATURE, Block.UPDATE_ALL);
        machine.setRunning(true);
        StartedGame.ticks(5);
        // With no hoe the machine reports NEEDS_HOE and does nothing. The next line checks that
        // the crop is untouched and not one FE is spent.
        assertEquals(HarvesterBlockEntity.NEEDS_HOE, machine.status());
        assertTrue(level.getBlockState(crop) == MATURE && machine.energy.getAmountAsLong() == 100_000);
        assertFalse(machine.canPlaceItem(HarvesterBlockEntity.HOE_SLOT, new ItemStack(Items.STONE)));
        ItemStack worn = new ItemStack(Items.IRON_HOE);
        // Damage equal to the maximum is a used-up hoe, which isHoe rejects.
        worn.setDamageValue(worn.getMaxDamage());
        assertFalse(HarvesterBlockEntity.isHoe(worn), "a worn-out hoe does not count");

        // With no seeds supplied, the harvest's own seed is kept back and replants the cell.
        machine.setItem(HarvesterBlockEntity.HOE_SLOT, new ItemStack(Items.IRON_HOE));
        // One full operation, with two ticks of margin.
        StartedGame.ticks(machine.operationTicks() + 2);
        assertEquals(Blocks.WHEAT.defaultBlockState(), level.getBlockState(crop));
        // The seed slots run from SEED_START up to HOE_SLOT, excluded. None may hold wheat seeds,
        // because the harvest's seed was planted.
        for (int i = HarvesterBlockEntity.SEED_START; i < HarvesterBlockEntity.HOE_SLOT; i++)
            assertFalse(machine.getItem(i).is(Items.WHEAT_SEEDS), "the seed went back into the ground");
        // With no chest placed in this test, the wheat stays in the first output slot.
        assertTrue(machine.getItem(HarvesterBlockEntity.OUTPUT_START).is(Items.WHEAT));
    }

    @Test
    void growthModulesChargeFeAndHoldWaterOnlyWhileRunningAndPaid() {
        ServerLevel level = StartedGame.server(dir).overworld();
        HarvesterBlockEntity machine = machine(level, new BlockPos(72, 64, 72));
        machine.setItem(HarvesterBlockEntity.HOE_SLOT, new ItemStack(Items.IRON_HOE));
        BlockPos crop = machine.cell(0), soil = crop.below();
        level.setBlock(crop, Blocks.WHEAT.defaultBlockState(), Block.UPDATE_ALL);
        // Slots 0 and 1 hold the two growth modules.
        machine.setItem(0, ValdaVik.FERTILIZER.get().getDefaultInstance());
        machine.setItem(1, ValdaVik.IRRIGATION.get().getDefaultInstance());
        // 25 ticks while stopped is longer than the 21-tick waits used below to see a renewal, yet
        // not one FE is charged.
        StartedGame.ticks(25);
        assertEquals(100_000, machine.energy.getAmountAsLong(), "a stopped machine's modules do nothing");

        machine.setRunning(true);
        StartedGame.ticks(1);
        // One fertilizer attempt (250 FE) on the one immature crop, one 256-block irrigation unit (10 FE).
        assertTrue(((CropBlock) Blocks.WHEAT).getAge(level.getBlockState(crop)) > 0);
        assertEquals(100_000 - 250 - 10, machine.energy.getAmountAsLong());
        // The water ticket is held on the farmland under the crop, not on the crop block itself.
        assertTrue(FarmlandWaterManager.hasBlockWaterTicket(level, soil) && !FarmlandWaterManager.hasBlockWaterTicket(level, crop));

        // At zero FE, waiting 21 ticks reaches a renewal the machine cannot pay for.
        machine.energy.set(0);
        StartedGame.ticks(21);
        assertFalse(FarmlandWaterManager.hasBlockWaterTicket(level, soil), "an unpaid renewal lets the water go");
        // With 1,000 FE back, the next renewal takes the ticket again, so losing it unpaid is not
        // permanent.
        machine.energy.set(1_000);
        StartedGame.ticks(21);
        assertTrue(FarmlandWaterManager.hasBlockWaterTicket(level, soil));
        // Stopping drops the ticket at once, with no tick in between.
        machine.setRunning(false);
        assertFalse(FarmlandWaterManager.hasBlockWaterTicket(level, soil), "stopping lets the water go");
    }
}
