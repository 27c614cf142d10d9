package dev.valdavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules BUILD and RECLAIM rest on: card clamping, skipped cells, the card locked while running. */
class BuilderRulesTest {
    @TempDir static Path dir;

    private static ServerPlayer player(String name) {
        return StartedGame.player(StartedGame.server(dir), StartedGame.server(dir).overworld(), name);
    }

    @Test
    void cardEditsAreClampedAndBadEditsRejected() {
        ServerPlayer player = player("clamp");
        BlockPos pos = new BlockPos(0, 64, 0);
        // Sizes and offsets beyond the limits (maxDimension 128, maxOffset 512) are clamped.
        BuilderMenu menu = BuilderTest.open(player, pos, 0, 0, 999, 3, -9999, true);
        BuilderBlockEntity builder = (BuilderBlockEntity) player.level().getBlockEntity(pos);
        ShapeCardData clamped = new ShapeCardData(ShapeCardData.Shape.BOX, true, 1, 128, 3, 0, -512, 0);
        assertEquals(clamped, ShapeCardData.read(builder.card()));
        // An unknown shape or another menu's id leaves the card as it was.
        NetworkRegistry.sendToServer(player, new BuilderEditPayload(menu.containerId, 5, false, 2, 2, 2, 0, 0, 0));
        NetworkRegistry.sendToServer(player, new BuilderEditPayload(menu.containerId + 1, 1, false, 2, 2, 2, 0, 0, 0));
        assertEquals(clamped, ShapeCardData.read(builder.card()));
    }

    @Test
    void buildSkipsHollowInsideOwnCellOccupiedCellsAndAboveTheTopButBuildsTheTopLayer() {
        ServerPlayer player = player("skips");
        ServerLevel level = player.level();
        BlockPos pos = new BlockPos(64, level.getMaxY() - 1, 0);
        // A hollow 3x3x3 box centred on the machine: its bottom layer holds the machine and its
        // chest, its middle layer is the top buildable one, its top layer lies above the world.
        BuilderMenu menu = BuilderTest.open(player, pos, 20, 3, 3, 3, 0, true);
        NetworkRegistry.sendToServer(player, new BuilderEditPayload(menu.containerId, 0, true, 3, 3, 3, 0, 0, -2));
        BuilderBlockEntity builder = (BuilderBlockEntity) level.getBlockEntity(pos);
        player.handleContainerButtonClick(menu.containerId, 0);
        StartedGame.ticks(16 * builder.operationTicks());
        assertEquals(BuilderBlockEntity.COMPLETE, builder.status());
        // 9 + 8 cells in range, less the machine's and the chest's: 15 stone placed.
        assertEquals(5, BuilderTest.chest(level, pos).countItem(Items.STONE));
        assertTrue(level.getBlockState(pos.above().north()).is(Blocks.STONE), "the top layer (getMaxY) is built");
        assertTrue(level.getBlockState(pos.above()).isAir(), "the hollow inside stays empty");
        assertTrue(level.getBlockState(pos).is(ValdaVik.BUILDER.get()) && level.getBlockState(pos.east()).is(Blocks.CHEST));
    }

    @Test
    void cardIsLockedWhileRunning() {
        ServerPlayer player = player("locked");
        BlockPos pos = new BlockPos(128, 64, 0);
        BuilderMenu menu = BuilderTest.open(player, pos, 0, 2, 2, 2, 0, false);
        BuilderBlockEntity builder = (BuilderBlockEntity) player.level().getBlockEntity(pos);
        ShapeCardData before = ShapeCardData.read(builder.card());
        player.handleContainerButtonClick(menu.containerId, 0);
        StartedGame.ticks(1);
        assertTrue(builder.running(), "running, waiting for materials");
        NetworkRegistry.sendToServer(player, new BuilderEditPayload(menu.containerId, 1, true, 5, 5, 5, 0, 0, 0));
        player.handleContainerClick(menu.containerId, 0, 0, ContainerInput.QUICK_MOVE);
        player.handleContainerClick(menu.containerId, 0, 0, ContainerInput.PICKUP);
        player.handleContainerButtonClick(menu.containerId, 2);
        assertEquals(before, ShapeCardData.read(builder.card()), "no edit while running");
        assertTrue(builder.card().is(ValdaVik.SHAPE_CARD.get()) && menu.getCarried().isEmpty(), "the card cannot be taken out");
        assertEquals(BuilderBlockEntity.BUILD, builder.mode(), "the mode cannot change");
        // Stopped, the same edit goes through.
        player.handleContainerButtonClick(menu.containerId, 1);
        NetworkRegistry.sendToServer(player, new BuilderEditPayload(menu.containerId, 1, true, 5, 5, 5, 0, 0, 0));
        assertEquals(ShapeCardData.Shape.ELLIPSOID, ShapeCardData.read(builder.card()).shape());
    }
}
