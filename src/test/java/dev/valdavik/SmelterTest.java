/*
 * Drives the electric smelter in two ways: as a player through its menu, and directly through its
 * slots. It then ticks the server and checks cooking, fuel burn, FE use and status codes. All
 * tests share one client-started game reached through client(), so menus opened on the server also
 * exist on the client. The smelter helper places a bare smelter with an input and fuel for the
 * tests that skip the menu. Together the tests cover coal versus FE, the upgrade that switches
 * between them, generic dust, slots opened by size upgrades and pausing on full output.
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

/** The electric smelter as a player uses it, and its fuel/FE, recipe, size and full-output rules. */
class SmelterTest {
    @TempDir static Path dir;

    /** This class runs as a client, so menus are also built client-side. */
    static Minecraft client() {
        // Reuses a running client when there is one, so the game starts only once per JVM,
        // whichever test runs first.
        return Minecraft.getInstance() != null ? Minecraft.getInstance() : StandInLoader.startClient(dir);
    }

    static SmelterBlockEntity smelter(ServerLevel level, BlockPos pos, ItemStack input, ItemStack fuel) {
        // The block is set directly with UPDATE_ALL instead of being placed by a player, so no
        // supporting block is needed below it.
        level.setBlock(pos, ValdaVik.SMELTER.get().defaultBlockState(), Block.UPDATE_ALL);
        SmelterBlockEntity smelter = (SmelterBlockEntity) level.getBlockEntity(pos);
        smelter.setItem(0, input);
        smelter.setItem(SmelterBlockEntity.FUEL_SLOT, fuel);
        return smelter;
    }

    @Test
    void placedSmelterCooksDustOnCoalThenOnFeAndKeepsItsEnergy() {
        // The server's menu is built client-side from the BlockPos written.
        Minecraft mc = client();
        // The server-side player and level are used for all actions, while mc.player is the
        // client-side counterpart.
        ServerPlayer player = mc.serverPlayer();
        ServerLevel level = player.level();
        BlockPos pos = new BlockPos(20, 80, 20);
        level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        StartedGame.place(player, ValdaVik.SMELTER_ITEM.get(), pos);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        StartedGame.use(player, pos);
        SmelterMenu menu = (SmelterMenu) player.containerMenu;
        SmelterBlockEntity smelter = (SmelterBlockEntity) level.getBlockEntity(pos);
        // The client menu is read separately to check that this smelter's data reaches the client.
        SmelterMenu client = (SmelterMenu) mc.player.containerMenu;
        player.getInventory().setItem(1, new ItemStack(Items.COAL));
        player.getInventory().setItem(2, new ItemStack(ValdaVik.IRON_DUST.get(), 2));
        // Quick-moves menu slots 77 and 78; the asserts below expect the coal to reach the fuel
        // slot and the two iron dust the input slot.
        player.handleContainerClick(menu.containerId, 77, 0, ContainerInput.QUICK_MOVE);
        player.handleContainerClick(menu.containerId, 78, 0, ContainerInput.QUICK_MOVE);

        // The recipe time is read from config, so the tick counts follow whatever value is
        // configured.
        int ticks = ModConfig.value("smelter.recipeTicks");
        StartedGame.ticks(ticks - 1);
        assertTrue(client.getSlot(0).getItem().is(ValdaVik.IRON_DUST.get()) && client.fuelBurnRemaining() > 0, "the client menu shows this smelter");
        // At ticks - 1 the coal has left the fuel slot to burn, but no ingot has been produced
        // yet.
        assertTrue(smelter.getItem(1).isEmpty() && smelter.getItem(SmelterBlockEntity.FUEL_SLOT).isEmpty(), "coal burned, no ingot yet");
        StartedGame.ticks(1);
        assertTrue(smelter.getItem(1).is(Items.IRON_INGOT) && smelter.getItem(0).getCount() == 1);
        // Coal burns for 1600 ticks and one recipe has used up ticks of them, so 200-tick recipes
        // would leave 1400.
        assertEquals(1600 - ticks, smelter.fuelBurnRemaining());

        // The electric conversion upgrade (shift-clicked in) lets it take FE and cook on it.
        player.getInventory().setItem(3, new ItemStack(ValdaVik.ELECTRIC_CONVERSION.get()));
        // Quick-moving menu slot 79 is expected to move the conversion upgrade from inventory slot
        // 3 into the smelter.
        player.handleContainerClick(menu.containerId, 79, 0, ContainerInput.QUICK_MOVE);
        assertTrue(smelter.hasElectricUpgrade());
        // With the upgrade in, all 5000 FE offered through the top face must be accepted.
        assertEquals(5000, StartedGame.energize(level, pos, Direction.UP, 5000));
        StartedGame.ticks(ticks);
        assertEquals(2, smelter.getItem(1).getCount());
        // One recipe on FE takes the store from 5000 down to 4000, that is 1000 FE, while the
        // leftover coal burn time stays as it was.
        assertEquals(4000, menu.energy());
        assertEquals(1600 - ticks, smelter.fuelBurnRemaining(), "no fuel burned on FE");

        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
        player.gameMode.destroyBlock(pos);
        ItemStack dropped = level.getAllEntities().stream().filter(e -> e instanceof ItemEntity i && i.getItem().is(ValdaVik.SMELTER_ITEM.get()))
            .map(e -> ((ItemEntity) e).getItem()).findFirst().orElseThrow();
        // The dropped smelter item carries its energy in custom data under stored_fe; the 0 is
        // used only if that key is missing.
        assertEquals(4000, dropped.get(DataComponents.CUSTOM_DATA).copyTag().getIntOr("stored_fe", 0));
        // The new spot 3 blocks north needs stone below it, because place clicks the top of the
        // block under the target.
        level.setBlock(pos.north(3).below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        StartedGame.place(player, dropped, pos.north(3));
        assertEquals(4000, ((SmelterBlockEntity) level.getBlockEntity(pos.north(3))).energy.getAmountAsLong());
    }

    @Test
    void fuelAndFeModesExcludeEachOther() {
        ServerLevel level = client().serverPlayer().level();
        BlockPos pos = new BlockPos(40, 80, 0);
        SmelterBlockEntity smelter = smelter(level, pos, new ItemStack(ValdaVik.IRON_DUST.get()), ItemStack.EMPTY);
        // Without the upgrade the energy capability is still there but accepts nothing.
        assertEquals(0, StartedGame.energize(level, pos, Direction.UP, 1000), "no FE without the upgrade");
        StartedGame.ticks(2);
        // With neither fuel nor FE, the status after two ticks is NO_FUEL.
        assertEquals(SmelterBlockEntity.NO_FUEL, smelter.status());
        smelter.setItem(SmelterBlockEntity.FUEL_SLOT, new ItemStack(Items.COAL));
        // While coal waits in the fuel slot, the first upgrade slot accepts zero conversion
        // upgrades, so the two modes cannot be combined.
        assertEquals(0, smelter.upgradeSlotLimit(SmelterBlockEntity.UPGRADE_START, new ItemStack(ValdaVik.ELECTRIC_CONVERSION.get())), "not while fuel waits");

        smelter.setItem(SmelterBlockEntity.FUEL_SLOT, ItemStack.EMPTY);
        smelter.setItem(SmelterBlockEntity.UPGRADE_START, new ItemStack(ValdaVik.ELECTRIC_CONVERSION.get()));
        // With the upgrade in, coal can no longer go into the fuel slot, and with no FE the status
        // becomes NO_POWER.
        assertFalse(smelter.canPlaceItem(SmelterBlockEntity.FUEL_SLOT, new ItemStack(Items.COAL)));
        StartedGame.ticks(2);
        assertEquals(SmelterBlockEntity.NO_POWER, smelter.status());
        StartedGame.energize(level, pos, Direction.UP, 5000);
        StartedGame.ticks(5);
        // Work done on FE does not finish on fuel once the upgrade is taken out.
        smelter.setItem(SmelterBlockEntity.UPGRADE_START, ItemStack.EMPTY);
        StartedGame.ticks(1);
        assertEquals(SmelterBlockEntity.CONVERSION_REQUIRED, smelter.status());
    }

    @Test
    void genericDustCooksToItsRawItemsOutputUnsupportedWaitsAndSizeOpensPairs() {
        ServerLevel level = client().serverPlayer().level();
        // The mill's generic dust for diamond ore (test tag, smelting fixture) cooks as the ore does.
        ItemStack dust = MillRecipes.resolve(new ItemStack(Items.DIAMOND_ORE), level).dust();
        SmelterBlockEntity smelter = smelter(level, new BlockPos(40, 80, 10), dust, new ItemStack(Items.COAL));
        // Stone in slot 18 has no smelting recipe; the two AREA upgrades in slot 10 open input
        // slots 18 and 19 and output slot 35 only.
        smelter.setItem(18, new ItemStack(Items.STONE));
        smelter.setItem(10, new ItemStack(ValdaVik.AREA.get(), 2));
        assertTrue(smelter.inputSlotEnabled(18) && smelter.inputSlotEnabled(19) && !smelter.inputSlotEnabled(20) && !smelter.inputSlotEnabled(17));
        assertTrue(smelter.outputSlotEnabled(35) && !smelter.outputSlotEnabled(36));
        StartedGame.ticks(ModConfig.value("smelter.recipeTicks") + 5);
        assertTrue(smelter.getItem(1).is(Items.DIAMOND) && smelter.getItem(0).isEmpty());
        // Once the dust is cooked, the stone left in input slot 18 puts the smelter into
        // UNSUPPORTED and stays in its slot.
        assertEquals(SmelterBlockEntity.UNSUPPORTED, smelter.status());
        assertTrue(smelter.getItem(18).is(Items.STONE), "an item with no recipe stays");
    }

    @Test
    void fullOutputPausesWithoutBurningFuel() {
        ServerLevel level = client().serverPlayer().level();
        SmelterBlockEntity smelter = smelter(level, new BlockPos(40, 80, 20), new ItemStack(ValdaVik.IRON_DUST.get()), new ItemStack(Items.COAL));
        // The output slots run from 1 up to OUTPUT_END, and every one is filled with 64 stone.
        for (int slot = 1; slot < SmelterBlockEntity.OUTPUT_END; slot++) smelter.setItem(slot, new ItemStack(Items.STONE, 64));
        StartedGame.ticks(5);
        assertEquals(SmelterBlockEntity.OUTPUT_FULL, smelter.status());
        // While the output is full, the single coal is not taken and no burn time starts.
        assertEquals(1, smelter.getItem(SmelterBlockEntity.FUEL_SLOT).getCount());
        assertEquals(0, smelter.fuelBurnRemaining());
    }
}
