/*
 * Tests the processing mill. In the first test a player places, fills and powers the mill. It then
 * checks recipe timing, a dust yield within the config's bounds, the FE cost, the push to a
 * storage chest, and FE kept on the dropped item. The other tests build a mill directly with
 * mill(), which sets its input and 5,000 FE. They check how MillRecipes picks a dust for a raw
 * item, that unsupported input waits without being charged, and the size, speed and efficiency
 * upgrade rules. The last one shows that full output pauses work without using input or FE.
 */
package dev.valdavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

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

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The processing mill as a player uses it, and the dust, upgrade and full-output rules it rests on. */
class MillTest {
    @TempDir static Path dir;

    /**
     * Every mill built this way starts at 5,000 FE, so tests can compare against that figure.
     */
    static MillBlockEntity mill(ServerLevel level, BlockPos pos, ItemStack input) {
        level.setBlock(pos, ValdaVik.MILL.get().defaultBlockState(), Block.UPDATE_ALL);
        MillBlockEntity mill = (MillBlockEntity) level.getBlockEntity(pos);
        mill.setItem(0, input);
        mill.energy.set(5000);
        return mill;
    }

    static int dust(MillBlockEntity mill) {
        int count = 0;
        // Sums iron dust over every slot from 1 up to SLOTS, so dust counts wherever it landed.
        for (int slot = 1; slot < MillBlockEntity.SLOTS; slot++) if (mill.getItem(slot).is(ValdaVik.IRON_DUST.get())) count += mill.getItem(slot).getCount();
        return count;
    }

    @Test
    void placedMillGrindsRawIronForFeAndKeepsItsEnergy() {
        ServerLevel level = StartedGame.server(dir).overworld();
        ServerPlayer player = StartedGame.player(level.getServer(), level, "miller");
        BlockPos pos = new BlockPos(20, 80, 20);
        level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        StartedGame.place(player, ValdaVik.MILL_ITEM.get(), pos);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        StartedGame.use(player, pos);
        MillMenu menu = (MillMenu) player.containerMenu;
        player.getInventory().setItem(1, new ItemStack(Items.RAW_IRON, 2));
        // In this menu, slot 74 is player inventory slot 1, and shift-click sends the raw iron to
        // input slot 0.
        player.handleContainerClick(menu.containerId, 74, 0, ContainerInput.QUICK_MOVE);
        MillBlockEntity mill = (MillBlockEntity) level.getBlockEntity(pos);
        assertEquals(2, mill.getItem(0).getCount(), "shift-click puts raw iron in the input");
        // The returned 5000 shows the whole offer was taken in.
        assertEquals(5000, StartedGame.energize(level, pos, Direction.UP, 5000));

        int ticks = ModConfig.millRecipeTicks(), cost = ModConfig.millEnergyCost();
        // One tick short of the recipe time, the input is untouched and the status is RUNNING. The
        // next tick finishes one craft and takes one raw iron.
        StartedGame.ticks(ticks - 1);
        assertEquals(2, mill.getItem(0).getCount(), "nothing before the recipe time");
        assertEquals(MillBlockEntity.RUNNING, menu.status());
        StartedGame.ticks(1);
        assertEquals(1, mill.getItem(0).getCount());
        int yield = dust(mill);
        assertTrue(yield >= ModConfig.millMinYield() && yield <= ModConfig.millMaxYield(), "dust " + yield);
        assertEquals(5000 - cost, mill.energy.getAmountAsLong());

        // A storage chest beside it (a horizontal output side) receives the dust.
        level.setBlock(pos.east(), ValdaVik.CHEST.get().defaultBlockState(), Block.UPDATE_ALL);
        // One output interval is enough for all of the dust to leave for the chest beside it.
        StartedGame.ticks(ModConfig.millOutputInterval());
        assertEquals(0, dust(mill));
        assertEquals(yield, ((StorageBlockEntity) level.getBlockEntity(pos.east())).getItem(0).getCount());

        // Broken, it drops itself carrying its FE; placed again, the FE is back.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
        player.gameMode.destroyBlock(pos);
        ItemStack dropped = level.getAllEntities().stream().filter(e -> e instanceof ItemEntity i && i.getItem().is(ValdaVik.MILL_ITEM.get()))
            .map(e -> ((ItemEntity) e).getItem()).findFirst().orElseThrow();
        // The FE rides in the item's custom data under stored_fe. getIntOr gives 0 if that key is
        // missing, which would fail this check.
        assertEquals(5000 - cost, dropped.get(DataComponents.CUSTOM_DATA).copyTag().getIntOr("stored_fe", 0));
        // The mill is placed again on fresh stone three blocks north, so the new block entity must
        // read the FE back from the item.
        level.setBlock(pos.north(3).below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        StartedGame.place(player, dropped, pos.north(3));
        assertEquals(5000 - cost, ((MillBlockEntity) level.getBlockEntity(pos.north(3))).energy.getAmountAsLong());
    }

    @Test
    void dustResolvesOwnDustThenGenericAndStoneWaitsUnsupported() {
        ServerLevel level = StartedGame.server(dir).overworld();
        // Raw gold and raw copper each map to their own dust.
        assertTrue(MillRecipes.resolve(new ItemStack(Items.RAW_GOLD), level).dust().is(ValdaVik.GOLD_DUST.get()));
        assertTrue(MillRecipes.resolve(new ItemStack(Items.RAW_COPPER), level).dust().is(ValdaVik.COPPER_DUST.get()));
        // Diamond ore is a raw material by the test's c:raw_materials/diamond tag, smelts by its
        // fixture recipe, and has no dust of its own: it gets the generic dust carrying it.
        ItemStack generic = MillRecipes.resolve(new ItemStack(Items.DIAMOND_ORE), level).dust();
        assertTrue(generic.is(ValdaVik.MATERIAL_DUST.get()));
        // originalRaw reads back the raw item carried inside the generic dust.
        assertTrue(MillRecipes.originalRaw(generic, level).is(Items.DIAMOND_ORE));
        // Stone has no recipe, so resolve returns null.
        assertNull(MillRecipes.resolve(new ItemStack(Items.STONE), level));

        // Fed stone, the mill reports UNSUPPORTED, keeps the input and spends no FE, even after a
        // full recipe time.
        MillBlockEntity stone = mill(level, new BlockPos(40, 80, 0), new ItemStack(Items.STONE));
        StartedGame.ticks(ModConfig.millRecipeTicks() + 5);
        assertEquals(MillBlockEntity.UNSUPPORTED, stone.status());
        assertTrue(stone.getItem(0).is(Items.STONE));
        assertEquals(5000, stone.energy.getAmountAsLong());
    }

    @Test
    void sizeUpgradesOpenSlotsWithinLimitsAndSpeedEfficiencyChangeTimeAndCost() {
        ServerLevel level = StartedGame.server(dir).overworld();
        MillBlockEntity mill = mill(level, new BlockPos(40, 80, 10), ItemStack.EMPTY);
        // Two area upgrades in slot 10 give two extra slot pairs. The next checks show input slots
        // then reach 17 and output slots 32.
        mill.setItem(10, new ItemStack(ValdaVik.AREA.get(), 2));
        assertEquals(2, mill.extraSlots());
        assertTrue(mill.inputSlotEnabled(17) && !mill.inputSlotEnabled(18) && mill.outputSlotEnabled(32) && !mill.outputSlotEnabled(33));
        // With 2 already in slot 10, slot 11 may take 8 - 2 = 6 more of the same tier.
        assertEquals(6, mill.upgradeSlotLimit(11, new ItemStack(ValdaVik.AREA.get())), "8 in all");
        assertEquals(0, mill.upgradeSlotLimit(11, new ItemStack(ValdaVik.AREA_IRON.get())), "one tier at a time");
        mill.setItem(10, new ItemStack(ValdaVik.AREA_NETHERITE.get(), 2));
        assertEquals(15, mill.extraSlots(), "capped at fifteen pairs");

        mill.setItem(11, new ItemStack(ValdaVik.SPEED.get()));
        mill.setItem(12, new ItemStack(ValdaVik.EFFICIENCY.get()));
        // One speed upgrade halves recipeTicks(), and one efficiency upgrade takes 50 FE off each
        // craft.
        assertEquals(ModConfig.millRecipeTicks() / 2, mill.recipeTicks());
        assertEquals(ModConfig.millEnergyCost() - 50, mill.energyCost());
    }

    @Test
    void fullOutputPausesWithoutConsumingAndResumesWhenEmptied() {
        ServerLevel level = StartedGame.server(dir).overworld();
        MillBlockEntity mill = mill(level, new BlockPos(40, 80, 20), new ItemStack(Items.RAW_IRON));
        // Full stone stacks in every slot from 1 up to OUTPUT_END leave no room for dust.
        for (int slot = 1; slot < MillBlockEntity.OUTPUT_END; slot++) mill.setItem(slot, new ItemStack(Items.STONE, 64));
        StartedGame.ticks(ModConfig.millRecipeTicks() + 5);
        // The mill reports OUTPUT_FULL with the raw iron still there and all 5000 FE unspent. It
        // checks for room before it consumes anything.
        assertEquals(MillBlockEntity.OUTPUT_FULL, mill.status());
        assertEquals(1, mill.getItem(0).getCount());
        assertEquals(5000, mill.energy.getAmountAsLong());
        // Emptying slot 9 alone gives enough room for the mill to resume.
        mill.setItem(9, ItemStack.EMPTY);
        StartedGame.ticks(ModConfig.millRecipeTicks());
        assertTrue(mill.getItem(0).isEmpty() && dust(mill) > 0);
    }
}
