/*
 * Tests the builder machine in a started game: open sets up a builder with a floor, a stone chest
 * to its east, a card edited through BuilderEditPayload and 20,000 FE. The tests then start it
 * with menu buttons, advance whole operations with StartedGame.ticks, and check placed or broken
 * blocks, chest counts and energy after each step. Button 0 starts a run and button 2 leads to
 * RECLAIM. The reclaim test also breaks the machine and places its dropped item to check
 * stored_fe.
 */
package dev.valdavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The builder from the started mod: the card edited through its payload, BUILD and RECLAIM. */
class BuilderTest {
    /**
     * Both tests pass this directory to StartedGame.server.
     */
    @TempDir static Path dir;

    /**
     * Places a builder at pos (facing north, floor below) with a chest of stone east of it, opens
     * it, moves a shape card into its card slot, edits the card through the payload and gives FE.
     */
    static BuilderMenu open(ServerPlayer player, BlockPos pos, int stone, int width, int height, int length, int offsetY, boolean hollow) {
        ServerLevel level = player.level();
        level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(pos.east(), Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
        // With stone 0 the chest starts without any stone.
        chest(level, pos).setItem(0, new ItemStack(Items.STONE, stone));
        StartedGame.place(player, ValdaVik.BUILDER_ITEM.get(), pos);
        StartedGame.use(player, pos);
        BuilderMenu menu = (BuilderMenu) player.containerMenu;
        // The card must reach the card slot before the payload below, which edits the inserted
        // card.
        player.getInventory().setItem(9, new ItemStack(ValdaVik.SHAPE_CARD.get()));
        player.handleContainerClick(menu.containerId, 7, 0, ContainerInput.QUICK_MOVE);
        // Shape index 0 is BOX, as the first test's card check confirms; offsetY goes in the
        // middle offset position.
        NetworkRegistry.sendToServer(player, new BuilderEditPayload(menu.containerId, 0, hollow, width, height, length, 0, offsetY, 0));
        // The FE is given after placement, from above the machine.
        StartedGame.energize(level, pos, Direction.UP, 20_000);
        return menu;
    }

    static ChestBlockEntity chest(ServerLevel level, BlockPos pos) { return (ChestBlockEntity) level.getBlockEntity(pos.east()); }

    /**
     * Counts how many of the card's target cells, indices 0 to volume - 1, now hold stone.
     */
    private static int stoneCells(BuilderBlockEntity builder) {
        int count = 0;
        for (int i = 0; i < builder.settings().volume(); i++) if (builder.getLevel().getBlockState(builder.target(i)).is(Blocks.STONE)) count++;
        return count;
    }

    @Test
    void buildPlacesStoneFromTheChestIntoTheCardShape() {
        ServerPlayer player = StartedGame.player(StartedGame.server(dir), StartedGame.server(dir).overworld(), "builder");
        BlockPos pos = new BlockPos(0, 64, 0);
        // 10 stone for a solid 2x2x1 wall that needs only 4.
        BuilderMenu menu = open(player, pos, 10, 2, 2, 1, 0, false);
        BuilderBlockEntity builder = (BuilderBlockEntity) player.level().getBlockEntity(pos);
        assertEquals(new ShapeCardData(ShapeCardData.Shape.BOX, false, 2, 2, 1, 0, 0, 0), ShapeCardData.read(builder.card()), "the payload edited the card");
        // Duration and cost of one operation, read once so every later check scales them.
        int ticks = builder.operationTicks(), cost = builder.energyCost();
        player.handleContainerButtonClick(menu.containerId, 0);
        // One operation: one cell built, the chest down from 10 to 9, and one cost spent.
        StartedGame.ticks(ticks);
        assertEquals(1, stoneCells(builder), "one block per operation");
        assertEquals(9, chest(player.level(), pos).countItem(Items.STONE));
        assertEquals(20_000 - cost, builder.energy.getAmountAsLong());
        // Three more operations finish all 4 cells: chest 10 - 4 = 6, energy 20,000 - 4 * cost.
        StartedGame.ticks(3 * ticks);
        assertEquals(4, stoneCells(builder));
        assertEquals(6, chest(player.level(), pos).countItem(Items.STONE));
        assertEquals(20_000 - 4 * cost, builder.energy.getAmountAsLong());
        assertEquals(BuilderBlockEntity.COMPLETE, menu.status());
        // The machine faces north, so the wall lies north of it, extending west and up.
        assertTrue(player.level().getBlockState(pos.north()).is(Blocks.STONE) && player.level().getBlockState(pos.north().west().above()).is(Blocks.STONE),
            "the 2x2 wall stands in front of the machine");
    }

    @Test
    void reclaimBreaksTheShapeIntoTheChestPausesWhenFullAndKeepsFeInItsItem() {
        ServerPlayer player = StartedGame.player(StartedGame.server(dir), StartedGame.server(dir).overworld(), "reclaimer");
        ServerLevel level = player.level();
        BlockPos pos = new BlockPos(32, 64, 0);
        // A 1x2x1 column and no stone in the chest, so the chest has room for the loot.
        BuilderMenu menu = open(player, pos, 0, 1, 2, 1, 0, false);
        BuilderBlockEntity builder = (BuilderBlockEntity) level.getBlockEntity(pos);
        level.setBlock(builder.target(0), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(builder.target(1), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        int ticks = builder.operationTicks(), cost = builder.energyCost();
        // The mode is switched before the start, so the run reclaims instead of building.
        player.handleContainerButtonClick(menu.containerId, 2);
        player.handleContainerButtonClick(menu.containerId, 0);
        assertEquals(BuilderBlockEntity.RECLAIM, menu.mode());
        StartedGame.ticks(2 * ticks);
        assertEquals(0, stoneCells(builder), "the shape is broken");
        // Breaking stone yields cobblestone, one per cell.
        assertEquals(2, chest(level, pos).countItem(Items.COBBLESTONE), "stone's loot went into the chest");
        assertEquals(20_000 - 2 * cost, builder.energy.getAmountAsLong());

        // All 27 slots holding 64 dirt leave no room for the next cell's loot.
        for (int slot = 0; slot < 27; slot++) chest(level, pos).setItem(slot, new ItemStack(Items.DIRT, 64));
        level.setBlock(builder.target(1), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        player.handleContainerButtonClick(menu.containerId, 0);
        StartedGame.ticks(2 * ticks);
        // Paused for a full chest, the machine stays running, keeps the stone and spends no
        // energy: still 20,000 - 2 * cost.
        assertEquals(BuilderBlockEntity.OUTPUT_FULL, menu.status(), "a full chest pauses the machine");
        assertTrue(builder.running() && level.getBlockState(builder.target(1)).is(Blocks.STONE));
        assertEquals(20_000 - 2 * cost, builder.energy.getAmountAsLong());

        // The menu is closed before the block is broken with a pickaxe.
        player.closeContainer();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
        player.gameMode.destroyBlock(pos);
        ItemStack dropped = level.getAllEntities().stream().filter(e -> e instanceof ItemEntity item && item.getItem().is(ValdaVik.BUILDER_ITEM.get()))
            .map(e -> ((ItemEntity) e).getItem()).findFirst().orElseThrow();
        // -1 is the fallback when stored_fe is missing, so a missing tag fails the check instead
        // of matching a default.
        assertEquals(20_000 - 2 * cost, dropped.get(DataComponents.CUSTOM_DATA).copyTag().getIntOr("stored_fe", -1));
        player.setItemInHand(InteractionHand.MAIN_HAND, dropped);
        // Placing on the top face of the block below puts the builder back at pos.
        player.gameMode.useItemOn(player, level, dropped, InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atBottomCenterOf(pos), Direction.UP, pos.below(), false));
        assertEquals(20_000 - 2 * cost, ((BuilderBlockEntity) level.getBlockEntity(pos)).energy.getAmountAsLong(), "placing restores stored_fe");
    }
}
