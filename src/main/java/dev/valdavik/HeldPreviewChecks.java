/*
 * Runs a scripted, client-driven check of held and placed area previews in five stages, then stops
 * the client. Each client tick queues one setup task per stage on the integrated server thread:
 * building a pad, clearing hands, giving the miner or harvester and placing a real miner. The tick
 * then holds the camera still until 40 ticks have settled. At the end of a render frame, the
 * survey state and the overlay vertex count are checked against what that stage expects, and a
 * screenshot is saved. The screenshot callback sets `next`, and the following tick advances the
 * stage. The volatile flags carry results between the server thread, the screenshot callback and
 * the client thread.
 */
package dev.valdavik;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class HeldPreviewChecks {
    /**
     * Set by the server-thread setup task once the stage's world state is ready, and read on the
     * client thread.
     */
    private static volatile boolean prepared;
    /**
     * Set by the screenshot callback after a stage's image is written; the next client tick
     * consumes it to advance the stage.
     */
    private static volatile boolean next;
    /**
     * Holds the first exception from the server task or the screenshot callback so that the client
     * tick can rethrow it on the client thread.
     */
    private static volatile Throwable failure;
    /**
     * True once this stage's setup task has been submitted, so it is sent only once per stage.
     */
    private static boolean queued;
    /**
     * True from the start of a screenshot until the stage advances; it blocks further captures and
     * stops the settle count.
     */
    private static boolean capturing;
    /**
     * Counts client ticks over the whole run and is never reset, so all five stages share one
     * 1800-tick budget.
     */
    private static int ticks;
    private static int stage;
    /**
     * Ticks counted after `prepared` became true; `frame` waits for 40 so that the world and
     * overlay can catch up with the setup.
     */
    private static int settled;
    /**
     * The crosshair hit recorded during the stage 0 frame; stage 1 places the miner at it.
     */
    private static BlockHitResult placementHit;
    /**
     * Where stage 1 placed the miner; stage 2 toggles and checks the explicit preview at this
     * position.
     */
    private static BlockPos placed;

    public static void register() {
        // The checks run only when the JVM is started with -Dvaldavik.heldPreviewChecks=true;
        // otherwise no listeners are added.
        if (!Boolean.getBoolean("valdavik.heldPreviewChecks")) return;
        NeoForge.EVENT_BUS.addListener(HeldPreviewChecks::tick);
        NeoForge.EVENT_BUS.addListener(HeldPreviewChecks::frame);
    }

    /**
     * Drives the stage machine once per client tick: it advances on `next`, queues setup once,
     * then keeps screens closed and the player and view fixed while counting settled ticks.
     */
    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (++ticks > 1800) throw new IllegalStateException("Held preview check timed out");
        // Rethrows on the client thread a failure captured on the server thread or in the
        // screenshot callback.
        if (failure != null) throw new IllegalStateException("Held preview fixture failed", failure);
        // Waits until a singleplayer world and player exist, because the setup runs on the
        // integrated server.
        if (mc.level == null || mc.player == null || mc.getSingleplayerServer() == null) return;
        if (next) {
            next = false;
            stage++;
            if (stage == 5) { // all five stages captured
                mc.stop();
                return;
            }
            // Clears the per-stage flags so that the new stage queues its own setup and waits a
            // fresh 40 ticks before capturing.
            queued = prepared = capturing = false;
            settled = 0;
        }
        if (!queued) {
            queued = true;
            mc.setScreen(null);
            mc.options.hideGui = false;
            mc.options.pauseOnLostFocus = false;
            // Use the normal first-person camera.
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            // The configuration is shared across stages. Clear explicit areas
            // left by earlier stages so this stage cannot contain them.
            for (String kind : new String[]{"miner", "harvester", "builder"}) for (BlockPos position : AreaPreviewSelection.positions(kind))
                AreaPreviewSelection.forget(kind, position);
            if (!AreaPreviewButton.enabled("miner") || !AreaPreviewButton.enabled("harvester")) {
                throw new IllegalStateException("Held previews were not restored by config migration");
            }
            // Copies the stage into a local so that the server task uses the stage it was queued
            // for, even if the static field changes before the task runs.
            int mode = stage;
            UUID uuid = mc.player.getUUID();
            // Setup runs on the server thread through `execute`; any exception is stored in
            // `failure` instead of escaping that thread.
            mc.getSingleplayerServer().execute(() -> {
                try {
                    IntegratedServer server = mc.getSingleplayerServer();
                    ServerLevel level = server.overworld();
                    // Refuses to change a world unless its save folder is named preview-checks,
                    // because stage 0 overwrites blocks.
                    if (!server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize().getFileName().toString().equals("preview-checks"))
                        throw new IllegalStateException("Disposable preview-checks save required");
                    ServerPlayer player = server.getPlayerList().getPlayer(uuid);
                    player.setGameMode(GameType.CREATIVE);
                    player.closeContainer();
                    // Only stage 0 builds the site: a smooth stone floor at y 127 over x -4..40
                    // and z -4..35 (45 by 40 columns), with y 128..134 cleared above it. Later
                    // stages reuse that floor, so the miner placed in stage 1 is still there in
                    // stage 2.
                    if (mode == 0) for (int x = -4; x <= 40; x++) for (int z = -4; z <= 35; z++) {
                        level.setBlock(new BlockPos(x, 127, z), Blocks.SMOOTH_STONE.defaultBlockState(), 3);
                        for (int y = 128; y <= 134; y++) {
                            BlockPos open = new BlockPos(x, y, z);
                            // Empty containers first so removing them drops nothing.
                            if (level.getBlockEntity(open) instanceof Container container)
                                container.clearContent();
                            // Clear the space above the pad.
                            if (!level.getBlockState(open).isAir())
                                level.setBlock(open, Blocks.AIR.defaultBlockState(), 3);
                        }
                    }
                    // Start each stage with empty hands.
                    player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                    player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
                    // Stage 0 holds the miner in the main hand so that its temporary held survey
                    // should appear.
                    if (mode == 0) player.setItemInHand(InteractionHand.MAIN_HAND, ValdaVik.MINER_ITEM.get().getDefaultInstance());
                    // Stage 1 places a real miner using the hit recorded in stage 0. The target
                    // position is read from the context before `place` runs, and the stage fails
                    // if the placement is not consumed.
                    if (mode == 1) {
                        ItemStack stack = ValdaVik.MINER_ITEM.get().getDefaultInstance();
                        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
                        BlockPlaceContext context = new BlockPlaceContext(player, InteractionHand.MAIN_HAND, stack, placementHit);
                        placed = context.getClickedPos();
                        if (!((BlockItem) stack.getItem()).place(context).consumesAction()) throw new IllegalStateException("Actual miner placement failed");
                    }
                    // Stage 3 holds the harvester in the off hand to show that off-hand items also
                    // produce a held survey.
                    if (mode == 3) player.setItemInHand(InteractionHand.OFF_HAND, ValdaVik.HARVESTER_ITEM.get().getDefaultInstance());
                    // Stages 3 and 4 stand at x 24.5 and the others at x 8.5, all at z 30.5. The
                    // yaw of 180 and pitch of 40 match the view that each tick enforces again.
                    player.teleportTo(level, mode == 3 || mode == 4 ? 24.5D : 8.5D, 129D, 30.5D, Set.of(), 180F, 40F, true);
                    // Set last so the client begins settling only after every change above has
                    // been made.
                    prepared = true;
                } catch (Throwable exception) { failure = exception; }
            });
        }
        // Nothing below runs until the server task has finished this stage's setup.
        if (!prepared) return;
        // Enable the explicit preview of the placed miner.
        if (stage == 2 && placed != null && mc.level.getBlockEntity(placed) instanceof MinerBlockEntity
                && !AreaPreviewSelection.enabled("miner", placed))
            AreaPreviewSelection.toggle("miner", placed);
        // Close any screen that opened.
        if (mc.screen != null) mc.setScreen(null);
        // Zeroing motion and resetting yaw and pitch every tick keeps the screenshots of the
        // stages taken from the same position and angle.
        mc.player.setDeltaMovement(Vec3.ZERO);
        // Keep a fixed view direction.
        mc.player.setYRot(180F);
        mc.player.setXRot(40F);
        // Settled ticks stop counting once a capture starts, since `frame` no longer needs them.
        if (!capturing) settled++;
    }

    /**
     * Runs after each rendered frame and checks the state for the current stage once the scene has
     * settled, then starts one screenshot.
     */
    private static void frame(RenderFrameEvent.Post event) {
        // The `capturing` guard makes sure each stage produces only one screenshot, even though
        // frames keep arriving while the image is written.
        if (!prepared || capturing || settled < 40) return;
        Minecraft mc = Minecraft.getInstance();
        PlacementSurvey miner = HeldPlacementSurvey.current("miner");
        PlacementSurvey harvester = HeldPlacementSurvey.current("harvester");
        // The overlay counts as drawn when the renderer's last pass emitted any vertices.
        boolean visible = PreviewOverlayRenderer.lastVertexCount() > 0;
        // Stage 0 needs a held miner survey that is drawn but not saved as an explicit position.
        // The cast assumes the fixed downward view hits the floor.
        if (stage == 0) {
            if (miner == null || !visible || !AreaPreviewSelection.positions("miner").isEmpty())
                throw new IllegalStateException("Held miner survey missing or persisted");
            placementHit = (BlockHitResult) mc.hitResult;
        }
        // Stage 1 expects no held miner survey, no overlay and no saved miner positions after the
        // placement.
        if (stage == 1 && (miner != null || visible || !AreaPreviewSelection.positions("miner").isEmpty()))
            throw new IllegalStateException("Placement left a temporary or selected survey enabled");
        // Stage 2 expects the explicit toggle on the placed miner to draw the overlay while no
        // held survey exists.
        if (stage == 2 && (!visible || !AreaPreviewSelection.enabled("miner", placed) || miner != null))
            throw new IllegalStateException("Explicit placed toggle did not remain independent of held previews");
        if (stage == 3 && (harvester == null || !visible || !AreaPreviewSelection.positions("harvester").isEmpty()))
            throw new IllegalStateException("Offhand harvester survey missing or persisted");
        // A chunk spans 16 blocks, so an inclusive area from minX 16 to maxX 31 gives a difference
        // of 15 on each axis. The area must also contain the machine's x and z.
        if (stage == 3 && (harvester.area().maxX() - harvester.area().minX() != 15
                || harvester.area().maxZ() - harvester.area().minZ() != 15
                || !harvester.area().contains(harvester.machine().getX(), harvester.machine().getZ())))
            throw new IllegalStateException("Held harvester must mark its entire containing chunk");
        // With nothing held and nothing selected, no preview may be drawn.
        if (stage == 4 && (miner != null || harvester != null || visible))
            throw new IllegalStateException("Unequipping left temporary preview geometry behind");
        // Set before the asynchronous screenshot so that later frames skip the checks and the tick
        // stops counting settled ticks.
        capturing = true;
        // The array is indexed by `stage`, which runs 0 to 4 here because reaching 5 stops the
        // client in `tick`.
        String name = new String[]{"miner-held", "miner-placed-off", "miner-toggled-on", "harvester-offhand", "unequipped-off"}[stage];
        Path destination = mc.gameDirectory.toPath().resolve("screenshots/held-preview-" + name + "-0.37.1.png");
        // The callback writes the image and then closes it through try-with-resources. Only a
        // successful write sets `next`, and any error goes to `failure` for the tick to rethrow.
        Screenshot.takeScreenshot(mc.getMainRenderTarget(), image -> {
            try (NativeImage nativeImage = image) {
                Files.createDirectories(destination.getParent());
                image.writeToFile(destination);
                System.out.println("HELD PREVIEW GPU CHECK PASSED: " + name
                        + ", overlay vertices=" + PreviewOverlayRenderer.lastVertexCount() + ", " + destination.toAbsolutePath());
                next = true;
            } catch (Throwable exception) { failure = exception; }
        });
    }

    /**
     * Only static methods are used, so instances are not allowed.
     */
    private HeldPreviewChecks() {}
}
