/*
 * Drives one chunk miner as a player would, through a started client and its server-side player,
 * checking server state and the client's copy of the menu together. The miner is placed and
 * opened, given FE and started. It is then ticked in 60-tick steps while a two-block stone column
 * in its area is mined top down into slot 6. The same menu is then used to push output into a
 * neighbouring storage chest and to resize after an area upgrade is fitted. Finally the block is
 * broken and placed again, and its FE is expected to travel in the dropped item's custom data.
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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The chunk miner as a player uses it: place, open, power, START, mine, output, resize, break and re-place. */
class ChunkMinerTest {
    /**
     * One temporary directory for the class, created by JUnit, under which the started game keeps
     * its files.
     */
    @TempDir static Path dir;

    @Test
    void placedMinerMinesItsChunkTopDownAndKeepsItsEnergy() {
        // A client is attached, so the client-side menu is built from the bytes the block wrote.
        Minecraft client = StandInLoader.startClient(dir);
        ServerPlayer player = client.serverPlayer();
        ServerLevel level = player.level();
        // The miner sits at x 8, z 8; the area it mines is set by its facing, checked next.
        BlockPos pos = new BlockPos(8, 100, 8);
        level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        StartedGame.place(player, ValdaVik.MINER_ITEM.get(), pos);
        // Facing NORTH is what puts the mined area in the chunk at z -16..-1 instead of the
        // miner's own chunk.
        assertEquals(Direction.NORTH, level.getBlockState(pos).getValue(MinerBlock.FACING));
        // Its area is the chunk north of it (x 0..15, z -16..-1): a stone column two high.
        BlockPos top = new BlockPos(0, 101, -16);
        // The column is placed at the area's corner, y 101 and 100, giving two blocks and so two
        // mining steps to count.
        level.setBlock(top, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(top.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);

        // With nothing held, the right-click below acts on the block itself.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        StartedGame.use(player, pos);
        MinerMenu menu = (MinerMenu) player.containerMenu;
        // A separate object on the client side; machinePos matching pos shows the written position
        // was read back correctly.
        MinerMenu clientMenu = (MinerMenu) client.player.containerMenu;
        assertEquals(pos, clientMenu.machinePos());
        // energize returns what was accepted; all 90,000 FE must go in through the top face for
        // the later totals (89,500, then 89,000) to add up.
        assertEquals(90_000, StartedGame.energize(level, pos, Direction.UP, 90_000));
        player.handleContainerButtonClick(menu.containerId, 3);
        assertEquals(1, menu.widthChunks(), "no area upgrade: the area keeps one chunk");
        // Button 0 is START; the running flag is read from the server-side menu.
        player.handleContainerButtonClick(menu.containerId, 0);
        assertTrue(menu.running());

        // The 59 ticks leave the stone untouched, and the 60th performs the first mining step, so
        // the first step lands exactly on tick 60 after START.
        StartedGame.ticks(59);
        assertTrue(level.getBlockState(top).is(Blocks.STONE), "nothing before the 60-tick cadence");
        StartedGame.ticks(1);
        // Fetched after the first step; this same block entity is checked for the rest of the
        // test.
        MinerBlockEntity miner = (MinerBlockEntity) level.getBlockEntity(pos);
        assertTrue(level.getBlockState(top).isAir() && level.getBlockState(top.below()).is(Blocks.STONE), "top layer first");
        assertTrue(miner.getItem(6).is(Items.COBBLESTONE));
        assertEquals(89_500, clientMenu.storedEnergy(), "500 FE, synced to the client's menu");
        StartedGame.ticks(60);
        // Another full 60-tick cycle mines the lower block into the same slot, making two
        // cobblestone.
        assertTrue(level.getBlockState(top.below()).isAir() && miner.getItem(6).getCount() == 2);

        // A storage chest beside it receives the output; an area upgrade lets the buttons resize.
        level.setBlock(pos.east(), ValdaVik.CHEST.get().defaultBlockState(), Block.UPDATE_ALL);
        // Within five ticks slot 6 is emptied into the chest's slot 0.
        StartedGame.ticks(5);
        assertTrue(miner.getItem(6).isEmpty() && ((StorageBlockEntity) level.getBlockEntity(pos.east())).getItem(0).is(Items.COBBLESTONE));
        player.handleContainerButtonClick(menu.containerId, 1);
        player.getInventory().setItem(0, new ItemStack(ValdaVik.AREA.get(), 2));
        // Menu slot 69 picks up the two upgrades placed in inventory slot 0, and the click on menu
        // slot 0 puts them into the miner; button 3 then widens the area to two chunks.
        player.handleContainerClick(menu.containerId, 69, 0, ContainerInput.PICKUP);
        player.handleContainerClick(menu.containerId, 0, 0, ContainerInput.PICKUP);
        player.handleContainerButtonClick(menu.containerId, 3);
        assertEquals(2, miner.widthChunks());

        // Broken, it drops itself carrying its FE; placed again, the FE is back.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
        player.gameMode.destroyBlock(pos);
        ItemStack dropped = level.getAllEntities().stream().filter(e -> e instanceof ItemEntity i && i.getItem().is(ValdaVik.MINER_ITEM.get()))
            .map(e -> ((ItemEntity) e).getItem()).findFirst().orElseThrow();
        // Worked: 90,000 FE given, minus 500 for each of the two blocks mined, leaves 89,000 in
        // the drop's stored_fe.
        assertEquals(89_000, dropped.get(DataComponents.CUSTOM_DATA).copyTag().getIntOr("stored_fe", 0));
        assertFalse(level.getBlockState(pos).is(ValdaVik.MINER.get()));
        player.setItemInHand(InteractionHand.MAIN_HAND, dropped);
        // The item is used on the top face of the block below pos, so the new miner lands at the
        // same position and its energy is read back from the item.
        player.gameMode.useItemOn(player, level, dropped, InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atBottomCenterOf(pos), Direction.UP, pos.below(), false));
        assertEquals(89_000, ((MinerBlockEntity) level.getBlockEntity(pos)).energy.getAmountAsLong());
    }
}
