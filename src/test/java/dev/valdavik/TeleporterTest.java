/*
 * Tests teleporter pads set up through player actions. The static helpers build each scenario: pad
 * puts stone under the spot, places the pad from three blocks south and charges it from below;
 * next presses menu button 1 and reports whether the channel moved; standOn centres the player on
 * a pad; cost overrides the FE per trip. The tests then tick the server by the configured stand
 * time and check the player's level and position, pad status, stored FE, channel, owner and the
 * arrival latch.
 */
package dev.valdavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Set;

import net.minecraft.world.item.Items;
import net.minecraft.world.InteractionHand;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Teleporter pads placed by a player: pairing by channel, travel for FE, latch, owner rules. */
class TeleporterTest {
    @TempDir static Path dir;
    /**
     * Read once when the class loads; every test times travel in multiples of this value.
     */
    static final int STAND = ModConfig.value("teleporter.standTicks");

    /** Three blocks south of pos, off any pad, within reach. */
    static void near(ServerPlayer player, ServerLevel level, BlockPos pos) {
        player.teleportTo(level, pos.getX() + 0.5, pos.getY(), pos.getZ() + 3.5, Set.of(), 0, 0, true);
    }

    static TeleporterBlockEntity pad(ServerPlayer player, ServerLevel level, BlockPos pos, int fe) {
        near(player, level, pos);
        // Flag 3 is vanilla's update-and-notify-clients value.
        level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), 3);
        StartedGame.place(player, ValdaVik.TELEPORTER_ITEM.get(), pos);
        // An amount of 0 leaves the pad unpowered; the tests that never travel use this.
        StartedGame.energize(level, pos, Direction.DOWN, fe);
        return (TeleporterBlockEntity) level.getBlockEntity(pos);
    }

    /** Opens the pad's menu and presses "next channel"; true when the channel changed. */
    static boolean next(ServerPlayer player, TeleporterBlockEntity pad) {
        near(player, (ServerLevel) pad.getLevel(), pad.getBlockPos());
        StartedGame.use(player, pad.getBlockPos());
        TeleporterMenu menu = (TeleporterMenu) player.containerMenu;
        int before = menu.channel();
        player.handleContainerButtonClick(menu.containerId, 1);
        boolean changed = menu.channel() != before;
        // The menu is closed each time, so the next use opens a fresh one.
        player.closeContainer();
        return changed;
    }

    static void standOn(ServerPlayer player, TeleporterBlockEntity pad) {
        BlockPos pos = pad.getBlockPos();
        // The player is placed half a block above the pad's base; the first test expects the same
        // height at the far pad after arriving.
        player.teleportTo((ServerLevel) pad.getLevel(), pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, Set.of(), 0, 0, true);
        player.setOnGround(true);
    }

    /**
     * Sets the FE taken per trip. For example, a cost of 500 leaves 1200 − 500 = 700 on the
     * departure pad.
     */
    static void cost(int fe) {
        ModConfig.setting("teleporter.energyCost").set(fe);
        ModConfig.setting("teleporter.energyCost").clearCache();
    }

    @Test
    void pairedPadsMoveAStandingPlayerToTheNetherForFe() {
        MinecraftServer server = StartedGame.server(dir);
        ServerLevel overworld = server.overworld(), nether = server.getLevel(Level.NETHER);
        ServerPlayer alice = StartedGame.player(server, overworld, "alice");
        cost(500);
        BlockPos home = new BlockPos(0, 64, 0), away = new BlockPos(10, 70, 10);
        TeleporterBlockEntity from = pad(alice, overworld, home, 1200), to = pad(alice, nether, away, 1200);
        // Each press moves a pad from channel 0 to 1, with the far pad paired first.
        assertTrue(next(alice, to) && next(alice, from) && from.channel() == 1);
        StartedGame.ticks(1);
        assertEquals(TeleporterBlockEntity.READY, from.status());
        assertEquals(TeleporterBlockEntity.READY, to.status());

        standOn(alice, from);
        // After one tick less than the stand time she is still in the overworld; the next tick
        // moves her.
        StartedGame.ticks(STAND - 1);
        assertSame(overworld, alice.level());
        StartedGame.ticks(1);
        assertSame(nether, alice.level());
        assertEquals(away.getX() + 0.5, alice.getX());
        assertEquals(away.getY() + 0.5, alice.getY());
        // Only the departure pad pays; the arrival pad keeps its full 1200.
        assertEquals(700, from.energy.getAmountAsLong());
        assertEquals(1200, to.energy.getAmountAsLong());
        // The arrival pad is powered and paired, yet the latch keeps her from bouncing back.
        StartedGame.ticks(STAND * 4);
        assertSame(nether, alice.level());
    }

    @Test
    void channelsSkipFullOnesAndOnlyTheOwnerConfigures() {
        MinecraftServer server = StartedGame.server(dir);
        ServerLevel level = server.overworld();
        ServerPlayer carol = StartedGame.player(server, level, "carol"), dave = StartedGame.player(server, level, "dave");
        BlockPos a = new BlockPos(100, 64, 0), b = a.east(3), c = a.east(6);
        TeleporterBlockEntity first = pad(carol, level, a, 0), second = pad(carol, level, b, 0), third = pad(carol, level, c, 0);
        assertTrue(next(carol, first) && next(carol, second));
        // Channel 1 holds two pads, so the third skips to channel 2.
        assertTrue(next(carol, third));
        // Channel 1 already holds two pads, so the third press lands on 2.
        assertEquals(2, third.channel());

        // Dave sees the menu but cannot change the channel; his own pad starts on his own channel 1.
        near(dave, level, c);
        StartedGame.use(dave, c);
        TeleporterMenu menu = (TeleporterMenu) dave.containerMenu;
        assertFalse(menu.canConfigure());
        dave.handleContainerButtonClick(menu.containerId, 1);
        // Neither button 1 nor button 2, pressed by someone who is not the owner, changes the
        // channel.
        dave.handleContainerButtonClick(menu.containerId, 2);
        assertEquals(2, third.channel());
        dave.closeContainer();
        TeleporterBlockEntity his = pad(dave, level, c.east(3), 0);
        // His pad reaches channel 1 even though another owner's channel 1 is full, so channels are
        // counted per owner.
        assertTrue(next(dave, his) && his.channel() == 1);
    }

    @Test
    void shortPowerAndObstructedLandingKeepThePlayerAndLatchHoldsUntilSteppingOff() {
        MinecraftServer server = StartedGame.server(dir);
        ServerLevel level = server.overworld();
        ServerPlayer erin = StartedGame.player(server, level, "erin");
        cost(100);
        BlockPos a = new BlockPos(200, 64, 0), b = a.east(8);
        // The departure pad holds 99 FE, one short of the 100 cost; the arrival pad has enough.
        TeleporterBlockEntity from = pad(erin, level, a, 99), to = pad(erin, level, b, 100);
        next(erin, from);
        next(erin, to);
        standOn(erin, from);
        StartedGame.ticks(STAND + 2);
        assertEquals(TeleporterBlockEntity.NO_POWER, from.status());
        assertEquals(a.getX() + 0.5, erin.getX());
        // The failed attempt takes no FE.
        assertEquals(99, from.energy.getAmountAsLong());

        // Powered, but stone above the far pad: no landing, no FE spent.
        from.energy.set(100);
        level.setBlock(b.above(), Blocks.STONE.defaultBlockState(), 3);
        // She steps off for a tick and then stands again, starting a new stand on the now-powered
        // pad.
        near(erin, level, a);
        StartedGame.ticks(1);
        standOn(erin, from);
        StartedGame.ticks(STAND + 2);
        assertEquals(TeleporterBlockEntity.OBSTRUCTED, from.status());
        assertEquals(a.getX() + 0.5, erin.getX());
        assertEquals(100, from.energy.getAmountAsLong());

        level.removeBlock(b.above(), false);
        // Once the stone is gone, waiting one retry interval while still standing is enough to
        // travel, with no new stand.
        StartedGame.ticks(ModConfig.value("teleporter.retryIntervalTicks"));
        assertEquals(b.getX() + 0.5, erin.getX());
        assertTrue(TeleporterTravel.arrivalLocked(erin));
        // Stepping off clears the latch; stepping back on sends her home.
        erin.setPos(b.getX() + 3.5, b.getY(), b.getZ() + 0.5);
        StartedGame.ticks(1);
        assertFalse(TeleporterTravel.arrivalLocked(erin));
        standOn(erin, to);
        // Exactly one stand time on the arrival pad sends her back.
        StartedGame.ticks(STAND);
        assertEquals(a.getX() + 0.5, erin.getX());
    }

    @Test
    void brokenPadCarriesOnlyItsFe() {
        MinecraftServer server = StartedGame.server(dir);
        ServerLevel level = server.overworld();
        ServerPlayer finn = StartedGame.player(server, level, "finn");
        BlockPos pos = new BlockPos(300, 64, 0);
        TeleporterBlockEntity old = pad(finn, level, pos, 4321);
        next(finn, old);
        finn.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
        finn.gameMode.destroyBlock(pos);
        ItemStack drop = level.getAllEntities().stream().filter(e -> e instanceof ItemEntity).map(e -> ((ItemEntity) e).getItem())
            .filter(item -> item.is(ValdaVik.TELEPORTER_ITEM.get())).findFirst().orElseThrow();
        StartedGame.place(finn, drop, pos);
        TeleporterBlockEntity placed = (TeleporterBlockEntity) level.getBlockEntity(pos);
        // The re-placed pad keeps the 4321 FE stored in its item. Its channel is back at 0, its
        // owner is the player who placed it, and it gets a new pad id.
        assertEquals(4321, placed.energy.getAmountAsLong());
        assertEquals(0, placed.channel());
        assertEquals(finn.getUUID(), placed.owner());
        assertNotEquals(old.padId(), placed.padId());
    }
}
