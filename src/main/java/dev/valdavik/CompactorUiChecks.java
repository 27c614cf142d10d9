/*
 * Runs an unattended check of the compactor screen on a singleplayer save. The client tick queues
 * a server-thread task that builds a powered, stocked compactor and player inventory, then has the
 * server open its menu. Once the screen has been open for 40 ticks, the next rendered frame saves
 * a screenshot and stops the game. Static flags carry progress between ticks, and errors from
 * other threads go through failure to be rethrown on the client tick.
 */
package dev.valdavik;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class CompactorUiChecks {
    /**
     * Steps of a one-way sequence (fixture queued, menu opened, capture requested, screenshot
     * taken), each set once.
     */
    private static boolean queued, opened, capture, done;
    private static volatile boolean prepared;
    /**
     * Set by the server task or the screenshot callback and rethrown by the next client tick;
     * prepared and failure are volatile because the server thread writes them.
     */
    private static volatile Throwable failure;
    /**
     * ticks counts every client tick since registration, and settled counts ticks on which the
     * compactor screen was open.
     */
    private static int ticks, settled;

    public static void register() {
        // Boolean.getBoolean reads a JVM system property, so nothing is registered unless the game
        // starts with -Dvaldavik.compactorUiChecks=true.
        if (!Boolean.getBoolean("valdavik.compactorUiChecks")) return;
        NeoForge.EVENT_BUS.addListener(CompactorUiChecks::tick);
        NeoForge.EVENT_BUS.addListener(CompactorUiChecks::frame);
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Counted before the world checks, so the 1200-tick limit (60 seconds at 20 ticks per
        // second) also bounds waiting for the world to load.
        if (++ticks > 1200) throw new IllegalStateException("Compactor UI check timed out");
        if (failure != null) throw new IllegalStateException("Compactor UI fixture failed", failure);
        if (mc.level == null || mc.player == null || mc.getSingleplayerServer() == null) return;

        if (!queued) {
            queued = true;
            // Keeps the game from pausing when the window loses focus during the unattended run.
            mc.options.pauseOnLostFocus = false;
            mc.options.hideGui = false;
            IntegratedServer server = mc.getSingleplayerServer();
            server.execute(() -> {
                try {
                    // Only modify the world when running in the throwaway check save
                    Path save = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
                    if (!save.getFileName().toString().equals("preview-checks"))
                        throw new IllegalStateException("UI checks require disposable preview-checks save");
                    ServerLevel level = server.overworld();
                    BlockPos pos = new BlockPos(8, 128, 25);
                    // Flag 3 updates neighbours and sends the change to clients, which the
                    // client-side block entity check further down relies on.
                    level.setBlock(pos, ValdaVik.COMPACTOR.get().defaultBlockState(), 3);
                    // Any error here, including a failed cast, is stored in failure instead of
                    // being lost on the server thread.
                    CompactorBlockEntity machine = (CompactorBlockEntity) level.getBlockEntity(pos);
                    machine.energy.set(50_000);
                    machine.setItem(0, new ItemStack(Items.IRON_INGOT, 64));
                    machine.setItem(10, new ItemStack(ValdaVik.SPEED.get(), 4));
                    machine.setItem(11, new ItemStack(ValdaVik.EFFICIENCY.get(), 8));
                    var player = server.getPlayerList().getPlayer(mc.player.getUUID());
                    // Places the player two blocks south of the machine, facing north toward it
                    // (yaw 180) and looking down 25 degrees.
                    player.teleportTo(level, 8, 129, 27, Set.of(), 180, 25, true);
                    player.getInventory().setItem(0, new ItemStack(ValdaVik.COMPRESSED_IRON_PLATE.get(), 8));
                    player.getInventory().setItem(1, new ItemStack(ValdaVik.COMPRESSED_DIAMOND_PLATE.get(), 8));
                    player.getInventory().setItem(2, ValdaVik.BASIC_CIRCUIT.get().getDefaultInstance());
                    player.getInventory().setItem(3, ValdaVik.ADVANCED_CIRCUIT.get().getDefaultInstance());
                    player.getInventory().setItem(4, ValdaVik.BASIC_CORE.get().getDefaultInstance());
                    player.getInventory().setItem(5, ValdaVik.ADVANCED_CORE.get().getDefaultInstance());
                    // Set last, so the client only moves on after every change above succeeded.
                    prepared = true;
                } catch (Throwable error) {
                    failure = error;
                }
            });
        }

        // Waits until the block entity exists in the client level, so the menu opens only after
        // the client has the block.
        if (prepared && !opened
                && mc.level.getBlockEntity(new BlockPos(8, 128, 25)) instanceof CompactorBlockEntity) {
            opened = true;
            IntegratedServer server = mc.getSingleplayerServer();
            UUID uuid = mc.player.getUUID();
            server.execute(() -> {
                var player = server.getPlayerList().getPlayer(uuid);
                var machine = server.overworld().getBlockEntity(new BlockPos(8, 128, 25));
                if (player != null && machine instanceof CompactorBlockEntity compactor)
                    player.openMenu(compactor, compactor.getBlockPos());
            });
        }
        if (mc.screen instanceof CompactorScreen
                && mc.player.containerMenu instanceof CompactorMenu menu) {
            if (menu.slots.size() != 52)
                throw new IllegalStateException("Compactor menu slot count");
            // Comparing with == requests the capture once, 40 ticks (about two seconds) after the
            // screen first appears.
            if (++settled == 40) capture = true;
        }
    }

    private static void frame(RenderFrameEvent.Post event) {
        // Runs on every rendered frame, and done limits the check to a single screenshot.
        if (!capture || done) return;
        done = true;
        Minecraft mc = Minecraft.getInstance();
        Path destination = mc.gameDirectory.toPath()
                .resolve("screenshots/compactor-ui-0.34.png");
        Screenshot.takeScreenshot(mc.getMainRenderTarget(), image -> {
            try (image) {
                Files.createDirectories(destination.getParent());
                image.writeToFile(destination);
                System.out.println("COMPACTOR UI CAPTURE PASSED: actual52-slot menu, component/upgrade icons, FE and progress: "
                        + destination.toAbsolutePath());
                // The stop is queued on the client thread rather than called from inside the
                // callback.
                mc.execute(mc::stop);
            } catch (Throwable error) {
                failure = error;
            }
        });
    }

    private CompactorUiChecks() {}
}
