/*
 * Starts one client for the whole class and checks its screens, overlays and particles against the
 * server-side player. The helpers place each machine 40 blocks east of the last, fill it with FE
 * through the first side that accepts energy, and open it. They also detect text drawn in the
 * mod's pixel font by matching filled rectangles in the last frame, and click screen widgets by
 * type and label. The static fields hold the client, its player and the running x offset, so every
 * test shares one world and each placement gets a fresh spot whatever the test order.
 */
package dev.valdavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.GuiGraphicsExtractor.Fill;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLoader;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client from its start: machine screens and their buttons, area previews, teleporter icon and particles. */
class ClientScreensTest {
    @TempDir static Path dir;
    static Minecraft mc;
    static ServerPlayer player;
    /**
     * Only ever grows by 40, so machines from different tests never share a position or a chunk.
     */
    static int nextX;

    @BeforeAll static void start() {
        mc = StandInLoader.startClient(dir);
        // A few client ticks run before the player is read and any test starts.
        ticks(3);
        player = mc.serverPlayer();
    }

    /**
     * Advances the client n ticks; each helper that changes state ends with at least one so the
     * next frame and screen reflect it.
     */
    static void ticks(int n) { for (int i = 0; i < n; i++) mc.tick(); }

    /** Places the machine on stone (each one 40 blocks east of the last), gives it FE on any side that takes it, right-clicks it. */
    static BlockPos open(ItemLike item, int fe) {
        ServerLevel level = player.level();
        BlockPos pos = new BlockPos(nextX += 40, 64, 0);
        // Flag 3 is Block.UPDATE_ALL, as used in the other tests.
        level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), 3);
        StartedGame.place(player, item, pos);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // FE goes in once at most: the first side with an energy capability takes it and the loop
        // breaks. With fe 0 every side is skipped and nothing is inserted. Only the commit keeps
        // the insert; a root transaction closed without it is discarded.
        for (Direction side : Direction.values()) {
            var energy = level.getCapability(Capabilities.Energy.BLOCK, pos, side);
            if (energy == null || fe == 0) continue;
            try (Transaction tx = Transaction.openRoot()) { energy.insert(fe, tx); tx.commit(); }
            break;
        }
        StartedGame.use(player, pos);
        // One tick lets the screen open on the client before callers inspect mc.screen.
        ticks(1);
        return pos;
    }

    /** True when the last frame holds the text drawn in the mod's pixel font, anywhere on screen. */
    static boolean shows(String text) {
        // The text is drawn once at the origin into an empty probe to get its pattern of filled
        // rectangles; colour is never compared, only coordinates.
        GuiGraphicsExtractor probe = new GuiGraphicsExtractor(0, 0);
        PixelFont.draw(probe, 0, 0, text, 0);
        List<Fill> want = probe.ops(Fill.class);
        Set<List<Integer>> have = mc.lastGui().ops(Fill.class).stream().map(f -> List.of(f.x0(), f.y0(), f.x1(), f.y1())).collect(Collectors.toSet());
        Fill first = want.getFirst();
        // Each fill of the last frame is tried as the place of the probe's first fill, and a match
        // needs every probe fill, shifted by the same offset, to be present. Example: probe first
        // fill at 0,0 and a frame fill at 120,40 means every wanted fill is looked for 120 right
        // and 40 down.
        return have.stream().anyMatch(h -> want.stream().allMatch(w -> have.contains(List.of(
            w.x0() + h.get(0) - first.x0(), w.y0() + h.get(1) - first.y0(), w.x1() + h.get(0) - first.x0(), w.y1() + h.get(1) - first.y0()))));
    }

    static void click(Class<?> type, String label) {
        // Takes the first child of the given type whose message equals label, where null accepts
        // any, and throws if none exists. The click lands 2 px inside its top-left corner with
        // button 0, followed by one tick.
        AbstractWidget w = mc.screen.children().stream().filter(c -> type.isInstance(c) && (label == null || c.getMessage().getString().equals(label))).findFirst().orElseThrow();
        mc.screen.mouseClicked(new MouseButtonEvent(w.getX() + 2, w.getY() + 2, 0), false);
        ticks(1);
    }

    @Test
    void eachMenuOpensItsScreenWhichDrawsStateAndStartsTheMiner() {
        // Each machine given 4321 FE shows it; the fuel-fired smelter, the free-travel pad and the chest show their state.
        Object[][] machines = {{ValdaVik.PROCESSOR_ITEM, ProcessorScreen.class, "4321"}, {ValdaVik.MILL_ITEM, MillScreen.class, "4321"},
            {ValdaVik.HARVESTER_ITEM, HarvesterScreen.class, "4321"}, {ValdaVik.BUILDER_ITEM, BuilderScreen.class, "4321"},
            {ValdaVik.SMELTER_ITEM, SmelterScreen.class, "WAITING FOR INPUT"}, {ValdaVik.COMPACTOR_ITEM, CompactorScreen.class, "4321"},
            {ValdaVik.TELEPORTER_ITEM, TeleporterScreen.class, "UNLINKED"}, {ValdaVik.CHEST_ITEM, StorageScreen.class, "LOCAL ITEM STORAGE"}};
        // Each entry holds a supplier of the item, the expected screen class and the text that
        // must appear. Closing between machines leaves no menu open for the next one.
        for (Object[] m : machines) {
            open(((Supplier<ItemLike>) m[0]).get(), 4321);
            assertInstanceOf((Class<?>) m[1], mc.screen);
            assertTrue(shows((String) m[2]), m[1] + " shows " + m[2]);
            player.closeContainer();
        }
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ValdaVik.FILTER.get()));
        // The filter module opens its screen when used from the hand, not by placing a block.
        player.gameMode.useItem(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
        ticks(1);
        assertInstanceOf(FilterScreen.class, mc.screen);
        assertTrue(mc.lastGui().texts().contains("Filter Module - 0/64 rules"));
        // A resize runs init again: the polarity button keeps showing the chosen Exclude.
        click(Button.class, "Include");
        // Calling init directly with the current size acts as the resize the existing comment
        // describes.
        mc.screen.init(mc.screen.width, mc.screen.height);
        assertTrue(mc.screen.children().stream().anyMatch(w -> w.getMessage().getString().equals("Exclude")));
        player.closeContainer();

        // The miner's START button reaches the server-side menu: the machine runs, the screen follows.
        BlockPos pos = open(ValdaVik.MINER_ITEM.get(), 50_000);
        assertInstanceOf(MinerScreen.class, mc.screen);
        // The capacity is formatted through CompactAmount, so the expected text follows whatever
        // miner capacity is configured.
        assertTrue(shows("STOPPED") && shows("50000 / " + CompactAmount.of(ModConfig.minerEnergyCapacity()) + " FE"));
        MinerBlockEntity miner = (MinerBlockEntity) player.level().getBlockEntity(pos);
        // A stone block at the area's minimum corner gives the miner something to mine once
        // started.
        player.level().setBlock(new BlockPos(miner.area().minX(), 64, miner.area().minZ()), Blocks.STONE.defaultBlockState(), 3);
        click(PixelButton.class, "START");
        // Two more ticks after the click's own tick, before both the server flag and the redrawn
        // screen are checked.
        ticks(2);
        assertTrue(miner.running() && shows("RUNNING") && !shows("STOPPED"));
        // START is still listed while running, but inactive.
        assertFalse(mc.screen.children().stream().filter(w -> w.getMessage().getString().equals("START")).findFirst().orElseThrow().active);
        player.closeContainer();
    }

    @Test
    void areaPreviewToggleQueuesBeamsThatTheOverlayDraws() {
        open(ValdaVik.MINER_ITEM.get(), 0);
        // The list is read once and checked after each toggle without being fetched again.
        var draws = mc.getMainRenderTarget().draws();
        assertTrue(draws.isEmpty(), "no preview before the toggle");
        click(AreaPreviewButton.class, null);
        assertEquals(1, draws.size());
        assertEquals("valdavik:pipeline/preview_overlay", draws.getFirst().pipeline().location().toString());
        // The recorded draw must carry the overlay renderer's last vertex count and use the mod's
        // preview pipeline.
        assertEquals(PreviewOverlayRenderer.lastVertexCount(), draws.getFirst().vertexCount());
        assertTrue(draws.getFirst().vertexCount() > 24, "beams for the area's outline and pylons");
        click(AreaPreviewButton.class, null);
        assertTrue(draws.isEmpty(), "toggled off: nothing drawn");
        player.closeContainer();
    }

    @Test
    void heldMinerSurveysAPlacementOnTheTopBuildableLayer() {
        Level level = player.level();
        // Stone one block below the maximum height, so the only spot left for the machine is the
        // topmost layer.
        BlockPos below = new BlockPos(nextX += 40, level.getMaxY() - 1, 0);
        level.setBlock(below, Blocks.STONE.defaultBlockState(), 3);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ValdaVik.MINER_ITEM.get()));
        // The hit is on the centre of the stone's top face; the survey must put the machine one
        // block above it.
        PlacementSurvey survey = PlacementSurvey.resolve("miner", player, InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(below).add(0, 0.5, 0), Direction.UP, below, false));
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        assertEquals(below.above(), survey.machine());
    }

    @Test
    void padIconIsRenderedAndEffectPayloadsBecomeGlowingParticles() {
        BlockPos pos = open(ValdaVik.TELEPORTER_ITEM.get(), 0);
        // Button 4 is pressed with a diamond on the cursor, and the cursor is emptied before the
        // menu closes; a tick later the diamond must be among the level renderer's item submits.
        player.containerMenu.setCarried(new ItemStack(Items.DIAMOND));
        player.handleContainerButtonClick(player.containerMenu.containerId, 4);
        player.containerMenu.setCarried(ItemStack.EMPTY);
        player.closeContainer();
        ticks(1);
        assertTrue(mc.levelRenderer.submitted().submitted().stream().anyMatch(s -> s instanceof SubmitNodeCollector.ItemSubmit item
            && item.stack().is(Items.DIAMOND)), "the pad's icon is drawn");

        // A burst's sparks are tinted: every third one gold, the others teal.
        mc.particleEngine.particles().clear();
        TeleporterEffectPayload.sendBurst(player.level(), Vec3.atCenterOf(pos), 12);
        ticks(1);
        // Casting every particle fails the test if anything other than a glow particle was
        // spawned.
        List<TeleporterGlowParticle> sparks = mc.particleEngine.particles().stream().map(TeleporterGlowParticle.class::cast).toList();
        // Of 12 sparks, 12 / 3 = 4 are gold and the other 8 teal; masking with 0xFFFFFF compares
        // RGB only and ignores the alpha byte.
        assertEquals(4, sparks.stream().filter(p -> (p.getColor() & 0xFFFFFF) == 0xEED369).count());
        assertEquals(8, sparks.stream().filter(p -> (p.getColor() & 0xFFFFFF) == 0x4BCFC3).count());
        // An effect for another dimension is dropped.
        mc.particleEngine.particles().clear();
        // Same position and count as the burst above, but the payload names the Nether, a
        // dimension other than the player's.
        PacketDistributor.sendToPlayer(player, new TeleporterEffectPayload(Level.NETHER.identifier(), pos.getX(), pos.getY(), pos.getZ(), 12, 1L));
        ticks(1);
        assertTrue(mc.particleEngine.particles().isEmpty());
    }
}
