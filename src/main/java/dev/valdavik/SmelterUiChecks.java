/*
 * Runs a three-stage, client-driven screenshot check of the processing machine screens, and only
 * when the JVM property checked in register is true. Stage 0 is a fuelled smelter, stage 1 an
 * electric smelter with upgrades, and stage 2 a mill. On each client tick the code hands a setup
 * task to the integrated server that places and fills the machine at POS and moves the player.
 * Once the client sees the block entity, a second server task opens its menu. After the matching
 * screen has been up for 40 ticks with the expected slot count, the frame listener writes a
 * screenshot; its callback sets next, and the tick then advances the stage and stops the client
 * after stage 2. Errors from server tasks and the screenshot callback are kept in failure and
 * rethrown on the next client tick.
 */
package dev.valdavik;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class SmelterUiChecks {
    /**
     * Per-stage flags that only the client tick and frame listeners touch; all of them are cleared
     * when the stage advances.
     */
    private static boolean queued, opened, capture, writing;
    /**
     * Volatile because prepared is set inside a server task and next inside the screenshot
     * callback, while both are read on the client tick.
     */
    private static volatile boolean prepared, next;
    private static volatile Throwable failure;
    private static int ticks, settled, stage;
    private static final BlockPos POS = new BlockPos(8, 128, 25);

    public static void register() {
        // Off unless the JVM is started with -Dvaldavik.smelterUiChecks=true.
        if (!Boolean.getBoolean("valdavik.smelterUiChecks")) return;
        NeoForge.EVENT_BUS.addListener(SmelterUiChecks::tick);
        NeoForge.EVENT_BUS.addListener(SmelterUiChecks::frame);
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Counts every client tick from registration, including ticks before a world loads, so
        // 2400 ticks (about two minutes at 20 ticks per second) bounds the whole run.
        if (++ticks > 2400) throw new IllegalStateException("Processing UI check timed out");
        if (failure != null) throw new IllegalStateException("Processing UI fixture failed", failure);
        // Nothing happens until a singleplayer world and its player exist on the client.
        if (mc.level == null || mc.player == null || mc.getSingleplayerServer() == null) return;
        if (next) {
            next = false;
            ++stage;
            // Stage 3 means the three captures are done, so the client is stopped instead of
            // re-queuing.
            if (stage == 3) { mc.stop(); return; }
            // Clearing these lets the following block queue fresh setup for the new stage.
            queued = opened = prepared = capture = writing = false;
            settled = 0;
        }
        if (!queued) {
            queued = true;
            // Keeps the game from pausing when the window loses focus, and keeps the GUI visible
            // so the screenshot contains the screen.
            mc.options.pauseOnLostFocus = false;
            mc.options.hideGui = false;
            IntegratedServer server = mc.getSingleplayerServer();
            // The stage is copied to a local because the client may advance stage before the
            // server runs this task.
            int mode = stage;
            UUID uuid = mc.player.getUUID();
            server.execute(() -> {
                try {
                    Path save = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
                    // The task overwrites blocks and the player's inventory, so it refuses to run
                    // unless the world folder is named preview-checks.
                    if (!save.getFileName().toString().equals("preview-checks")) {
                        throw new IllegalStateException("UI checks require disposable preview-checks save");
                    }
                    ServerLevel level = server.overworld();
                    ServerPlayer player = server.getPlayerList().getPlayer(uuid);
                    player.closeContainer();
                    BlockEntity existing = level.getBlockEntity(POS);
                    // Empties whatever container sits at POS from an earlier stage before the
                    // block there is replaced.
                    if (existing instanceof Container old) old.clearContent();
                    BaseEntityBlock block = mode == 2 ? ValdaVik.MILL.get()
                            : ValdaVik.SMELTER.get();
                    // Flag 3 notifies neighbours and sends the change to clients, which lets the
                    // client-side check further down see the new block entity.
                    level.setBlock(POS, block.defaultBlockState(), 3);
                    if (mode == 2) {
                        MillBlockEntity mill = (MillBlockEntity) level.getBlockEntity(POS);
                        mill.clearContent();
                        mill.energy.set(50000);
                        mill.setItem(10, new ItemStack(ValdaVik.AREA_IRON.get(), 8));
                        mill.setItem(11, new ItemStack(ValdaVik.SPEED.get(), 4));
                        // Fills every enabled input slot, using raw iron in even slots and raw
                        // gold in odd ones.
                        for (int i = 0; i < MillBlockEntity.SLOTS; ++i) if (mill.inputSlotEnabled(i)) {
                            mill.setItem(i, new ItemStack(i % 2 == 0
                                    ? Items.RAW_IRON : Items.RAW_GOLD, 64));
                        }
                    } else {
                        SmelterBlockEntity smelter = (SmelterBlockEntity) level.getBlockEntity(POS);
                        smelter.clearContent();
                        smelter.energy.set(50000);
                        smelter.setItem(0, new ItemStack(ValdaVik.GOLD_DUST.get(), 64));
                        smelter.setItem(10, new ItemStack(ValdaVik.SPEED.get(), 4));
                        // Stage 0 burns coal; stage 1 instead gets the electric conversion item in
                        // slot 11 plus area upgrades, and alternates gold and iron dust across the
                        // enabled inputs.
                        if (mode == 0) {
                            smelter.setItem(SmelterBlockEntity.FUEL_SLOT, new ItemStack(Items.COAL, 16));
                        } else {
                            smelter.setItem(11, new ItemStack(ValdaVik.ELECTRIC_CONVERSION.get()));
                            smelter.setItem(12, new ItemStack(ValdaVik.AREA_IRON.get(), 8));
                            for (int i = 0; i < SmelterBlockEntity.SLOTS; ++i) if (smelter.inputSlotEnabled(i)) {
                                smelter.setItem(i, new ItemStack(i % 2 == 0
                                        ? ValdaVik.GOLD_DUST.get()
                                        : ValdaVik.IRON_DUST.get(), 64));
                            }
                        }
                    }
                    // Places the player one block above and two blocks south of POS (z 27 against
                    // 25), with yaw 180 facing north toward the machine and pitch 25 looking
                    // slightly down.
                    player.teleportTo(level, 8.0, 129.0, 27.0, Set.of(), 180.0f, 25.0f, true);
                    player.getInventory().setItem(0, ValdaVik.ELECTRIC_CONVERSION.get().getDefaultInstance());
                    player.getInventory().setItem(1, new ItemStack(ValdaVik.AREA.get(), 8));
                    // Set last, so the client moves on only after every setup step has succeeded.
                    prepared = true;
                } catch (Throwable error) {
                    failure = error;
                }
            });
        }
        // Opening waits until the client's world holds the right block entity type at POS, so the
        // menu is not opened before the new block has synced.
        if (prepared && !opened && (stage == 2
                ? mc.level.getBlockEntity(POS) instanceof MillBlockEntity
                : mc.level.getBlockEntity(POS) instanceof SmelterBlockEntity)) {
            opened = true;
            IntegratedServer server = mc.getSingleplayerServer();
            UUID uuid = mc.player.getUUID();
            server.execute(() -> {
                try {
                    ServerPlayer player = server.getPlayerList().getPlayer(uuid);
                    if (player != null) {
                        BlockEntity blockEntity = server.overworld().getBlockEntity(POS);
                        if (blockEntity instanceof MenuProvider provider) {
                            // Passes POS along with the provider so the client-side menu is built
                            // for this position.
                            player.openMenu(provider, POS);
                        }
                    }
                } catch (Throwable error) {
                    failure = error;
                }
            });
        }
        boolean correct = stage == 2 ? mc.screen instanceof MillScreen
                : mc.screen instanceof SmelterScreen;
        if (correct) {
            // The screen must have at least 320 by 238 scaled pixels before it is captured.
            if (mc.screen.width < 320 || mc.screen.height < 238) {
                throw new IllegalStateException("Processing screen viewport does not fit320x238");
            }
            // The mill menu must have 82 slots and either smelter menu 85.
            int expected = stage == 2 ? 82 : 85;
            if (mc.player.containerMenu.slots.size() != expected) {
                throw new IllegalStateException("Processing menu slot count");
            }
            // The check compares for equality, so capture is requested once per stage, on the 40th
            // tick the correct screen is open.
            if (++settled == 40) capture = true;
        }
    }

    private static void frame(RenderFrameEvent.Post event) {
        // writing stays true until the stage changes, which limits each stage to a single
        // screenshot request.
        if (!capture || writing) return;
        writing = true;
        Minecraft mc = Minecraft.getInstance();
        String fileStem = stage == 0 ? "smelter-fuel"
                : stage == 1 ? "smelter-electric-size" : "mill-size";
        Path destination = mc.gameDirectory.toPath().resolve(
                "screenshots/" + fileStem + "-0.36.png");
        // The callback owns the image; try-with-resources closes it after writing, and next is set
        // only once the file has been written.
        Screenshot.takeScreenshot(mc.getMainRenderTarget(), image -> {
            try (NativeImage nativeImage = image) {
                Files.createDirectories(destination.getParent());
                image.writeToFile(destination);
                System.out.println("PROCESSING UI CAPTURE PASSED: " + fileStem + " "
                        + destination.toAbsolutePath());
                next = true;
            } catch (Throwable error) {
                failure = error;
            }
        });
    }

    private SmelterUiChecks() {}
}
