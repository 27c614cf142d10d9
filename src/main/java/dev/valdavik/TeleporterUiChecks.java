/*
 * Runs an opt-in, client-side check of the teleporter pads inside a single-player world, moving
 * through four numbered stages. Each client tick queues at most one setup task per stage on the
 * integrated server, then waits for that task to set prepared. Stages 0 to 2 settle for 40 ticks
 * and then save one screenshot from the frame handler, which sets next to start the following
 * stage. Stage 3 drives a server-side travel state machine once per server tick while the client
 * frames the arrival effect and captures it. Client and server threads share the static fields,
 * and restore() puts back the blocks, inventory, game mode, position and energy-cost setting.
 */
package dev.valdavik;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;

public final class TeleporterUiChecks {
    /**
     * Both pads use the same coordinates, but SOURCE is only used in the overworld and DESTINATION
     * only in the Nether.
     */
    private static final BlockPos SOURCE = new BlockPos(8, 128, 25);
    private static final BlockPos DESTINATION = new BlockPos(8, 128, 25);
    /**
     * Original blocks taken by prepareScene before it overwrites them, kept in capture order so
     * restore() can replay them backwards.
     */
    private static final List<BlockSnapshot> snapshots = new ArrayList<>();
    /**
     * Copies of every player inventory slot, taken once in stage 0 and written back slot by slot
     * in restore().
     */
    private static final List<ItemStack> inventoryBefore = new ArrayList<>();
    /**
     * Per-stage flags: queued, opened and writing are cleared when next advances the stage, so
     * each stage queues one setup, opens one menu and writes one screenshot.
     */
    private static boolean queued;
    private static boolean opened;
    private static boolean writing;
    private static boolean restored;
    private static boolean arrivalWriting;
    /**
     * Arrival capture state, used only in stage 3 and changed only on the client thread.
     */
    private static boolean arrivalCaptured;
    private static boolean arrivalCameraActive;
    private static boolean arrivalUnavailable;
    private static CameraType arrivalCameraBefore;
    private static boolean arrivalHudBefore;
    /**
     * Volatile because the server thread writes prepared and travelComplete and reads
     * clientArrivalReady, while the client thread reads or writes the others.
     */
    private static volatile boolean prepared;
    private static volatile boolean next;
    private static volatile boolean travelComplete;
    private static volatile boolean arrivalReady;
    private static volatile boolean clientArrivalReady;
    /**
     * Emission serial seen when stage 3 was queued; only a larger serial counts as the arrival
     * burst.
     */
    private static long emissionBefore;
    /**
     * Client tick when the arrival emission or camera switch was first seen; -1 means not yet,
     * which keeps captureArrival from firing.
     */
    private static int arrivalEmissionSeenTick = -1;
    private static int arrivalCameraSetTick = -1;
    /**
     * Error from a server task or screenshot callback, rethrown on the next client tick because
     * those threads cannot fail the check themselves.
     */
    private static volatile Throwable failure;
    private static int ticks;
    /**
     * Count of client ticks on which the current stage looked correct; frame() takes its
     * screenshot at 40.
     */
    private static int settled;
    private static int stage;
    private static int sourceBefore;
    private static int destinationBefore;
    /**
     * Energy cost saved before stage 3 overrides it; -1 means nothing is saved and restoreCost()
     * has nothing to do.
     */
    private static int costBefore = -1;
    /**
     * Channel picked for both pads by selectEmptyFixtureChannel; 0 until a free channel is found.
     */
    private static int fixtureChannel;
    /**
     * Travel phases run in the order 0, 6, 1, 5, 2, 3, 4, so the numbers are labels, not a
     * sequence.
     */
    private static volatile int travelPhase;
    private static volatile int phaseTicks;
    /**
     * Last server game time handled by travelTick; Long.MIN_VALUE makes sure the first call after
     * stage 3 setup always runs.
     */
    private static long previousServerTick = Long.MIN_VALUE;
    private static Vec3 playerBefore;
    private static ResourceKey<Level> dimensionBefore;
    private static GameType gameTypeBefore;
    private static float yawBefore;
    private static float pitchBefore;
    private static double jumpStartY;
    private static double jumpPeak;
    private static boolean flyingBefore;

    /**
     * Boolean.getBoolean reads a JVM system property, so the listeners are only added when the
     * game starts with that property set to true.
     */
    public static void register() {
        if (!Boolean.getBoolean("valdavik.teleporterUiChecks")) return;
        NeoForge.EVENT_BUS.addListener(TeleporterUiChecks::tick);
        NeoForge.EVENT_BUS.addListener(TeleporterUiChecks::frame);
    }

    /**
     * Throws instead of returning, so inside a server task the error lands in the catch block that
     * stores it in failure.
     */
    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }

    /**
     * Client tick driver. It checks for timeout and stored failures, prints a periodic diagnostic,
     * advances stages, queues server setup and then runs the checks for the current stage.
     */
    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Gives up after 3000 client ticks; the cost is restored first so a stuck stage 3 does not
        // leave the 37 FE override in the config.
        if (++ticks > 3000) {
            restoreCost();
            throw new IllegalStateException("Teleporter native check timed out at"
                    + "stage" + stage
                    + ",travelphase" + travelPhase);
        }
        if (failure != null) {
            restoreCost();
            throw new IllegalStateException("Teleporter native fixture failed", failure);
        }
        // Every 100 ticks prints the stage flags, open screen, menu state and particle counters,
        // so a timeout can be traced from the log.
        if (ticks % 100 == 0) {
            AbstractContainerMenu active = mc.player == null ? null : mc.player.containerMenu;
            String menuInfo = active instanceof TeleporterMenu menu
                    ? "TeleporterMenu(status=" + menu.status() + ",channel=" + menu.channel()
                        + ",owner=" + menu.canConfigure() + ")"
                    : active == null ? "none" : active.getClass().getSimpleName();
            System.out.println("TELEPORTER UI DIAGNOSTIC: tick=" + ticks
                    + ", stage=" + stage
                    + ", settled=" + settled
                    + ", prepared=" + prepared
                    + ", queued=" + queued
                    + ", opened=" + opened
                    + ", screen=" + (mc.screen == null ? "none" : mc.screen.getClass().getSimpleName())
                    + ", menu=" + menuInfo
                    + ", ready=" + TeleporterParticles.readyForEffects()
                    + ", phase=" + travelPhase
                    + ", phaseTicks=" + phaseTicks
                    + ", pendingEffects=" + TeleporterParticles.pendingCount()
                    + ", emissions=" + TeleporterParticles.lastEmissionSerial());
        }

        // Nothing runs until a client world, a local player and an integrated server all exist,
        // which also holds the stage counter still while the world loads.
        if (mc.level != null && mc.player != null && mc.getSingleplayerServer() != null) {
            // next is set by the screenshot callback; advancing here on the tick thread resets the
            // per-stage flags and the settled count together.
            if (next) {
                next = false;
                stage++;
                writing = false;
                prepared = false;
                opened = false;
                queued = false;
                settled = 0;
            }
            if (!queued) {
                queued = true;
                mc.setScreen(null);
                mc.options.pauseOnLostFocus = false;
                // The HUD is shown for the two menu screenshots in stages 0 and 1, and hidden from
                // stage 2 on.
                mc.options.hideGui = stage >= 2;
                mc.options.setCameraType(CameraType.FIRST_PERSON);
                // Copies stage into a local so the server task sees the stage it was queued for,
                // even if stage changes before the task runs.
                int mode = stage;
                if (mode == 3) {
                    // Remember the latest emission so the arrival check waits
                    // for a newer one seen by this client world.
                    emissionBefore = TeleporterParticles.lastEmissionSerial();
                    clientArrivalReady = false;
                }
                UUID uuid = mc.player.getUUID();
                IntegratedServer server = mc.getSingleplayerServer();
                // All world changes run on the server thread through execute; any Throwable is
                // stored in failure, and prepared stays false.
                server.execute(() -> {
                    try {
                        // Refuses to run unless the world folder is named preview-checks, because
                        // the setup overwrites blocks, inventory and channels.
                        require(server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize()
                                .getFileName().toString().equals("preview-checks"),
                                "Teleporter checks require disposable preview-checks save");
                        ServerPlayer player = server.getPlayerList().getPlayer(uuid);
                        require(player != null, "Native ServerPlayer must exist");
                        // Closes any open menu so a menu left from the last stage cannot stay in
                        // front of the new setup.
                        player.closeContainer();
                        ServerLevel overworld = server.overworld();
                        ServerLevel nether = server.getLevel(Level.NETHER);
                        require(nether != null, "Nether dimension required for native travel check");
                        if (mode == 0) {
                            // Stage 0 saves the player's position, dimension, game mode, rotation,
                            // flight and inventory before anything changes, so restore() can put
                            // them back.
                            playerBefore = player.position();
                            dimensionBefore = player.level().dimension();
                            gameTypeBefore = player.gameMode.getGameModeForPlayer();
                            yawBefore = player.getYRot();
                            pitchBefore = player.getXRot();
                            flyingBefore = player.getAbilities().flying;
                            for (int i = 0; i < player.getInventory().getContainerSize(); i++)
                                inventoryBefore.add(player.getInventory().getItem(i).copy());
                            prepareScene(overworld, SOURCE);
                            prepareScene(nether, DESTINATION);
                            overworld.setBlock(SOURCE, ValdaVik.TELEPORTER.get().defaultBlockState(), 3);
                            TeleporterBlockEntity source =
                                    (TeleporterBlockEntity) overworld.getBlockEntity(SOURCE);
                            source.setOwner(uuid);
                            source.setIcon(player, Items.GRASS_BLOCK.getDefaultInstance());
                            // Use a channel the owner has no pads on yet so existing
                            // links stay untouched.
                            selectEmptyFixtureChannel(source, player);
                            // Fills the pad with the larger of capacity and cost, so it can always
                            // pay for at least one trip.
                            source.energy.set(Math.max(ModConfig.value("teleporter.energyCapacity"),
                                    ModConfig.value("teleporter.energyCost")));
                            sourceBefore = (int) source.energy.getAmountAsLong();
                            player.setGameMode(GameType.CREATIVE);
                            player.getAbilities().flying = true;
                            player.onUpdateAbilities();
                            // Puts the flying creative player two blocks south of the pad, facing
                            // it and looking down, for the menu screenshots.
                            player.teleportTo(overworld, 8.5, 130.0, 27.5, Set.of(), 180.0f, 55.0f, true);
                            // Known items in slots 0 and 1 make the menu screenshots the same
                            // whatever the player was carrying.
                            player.getInventory().setItem(0, new ItemStack(Items.GRASS_BLOCK, 16));
                            player.getInventory().setItem(1, new ItemStack(Items.DIAMOND, 8));
                        } else if (mode == 1) {
                            // Stage 1 adds the Nether pad on the same channel, which should move
                            // the source menu from WAITING to READY.
                            nether.setBlock(DESTINATION, ValdaVik.TELEPORTER.get().defaultBlockState(), 3);
                            TeleporterBlockEntity destination =
                                    (TeleporterBlockEntity) nether.getBlockEntity(DESTINATION);
                            destination.setOwner(uuid);
                            destination.setIcon(player, Items.DIAMOND.getDefaultInstance());
                            selectFixtureChannel(destination, player);
                            TeleporterBlockEntity source =
                                    (TeleporterBlockEntity) overworld.getBlockEntity(SOURCE);
                            require(source.channel() == destination.channel(),
                                    "Fixture pads share exactly one private channel");
                            destination.energy.set(Math.max(ModConfig.value("teleporter.energyCapacity"),
                                    ModConfig.value("teleporter.energyCost")));
                            destinationBefore = (int) destination.energy.getAmountAsLong();
                        } else if (mode == 2) {
                            // Stage 2 hovers the player three blocks above the pad, looking
                            // straight down, to capture the pad's top face and icon.
                            player.setGameMode(GameType.CREATIVE);
                            player.getAbilities().flying = true;
                            player.onUpdateAbilities();
                            player.teleportTo(overworld, 8.5, 131.0, 25.5,
                                    Set.of(), 180.0f, 90.0f, true);
                            player.setDeltaMovement(Vec3.ZERO);
                        } else {
                            // Stage 3 saves the configured cost, sets it to 37 and clears the
                            // cache so code that reads the setting sees the new value.
                            costBefore = ModConfig.setting("teleporter.energyCost").get();
                            ModConfig.setting("teleporter.energyCost").set(37);
                            ModConfig.setting("teleporter.energyCost").clearCache();
                            TeleporterBlockEntity source =
                                    (TeleporterBlockEntity) overworld.getBlockEntity(SOURCE);
                            TeleporterBlockEntity destination =
                                    (TeleporterBlockEntity) nether.getBlockEntity(DESTINATION);
                            // Both pads get a known 10000 FE, so each trip's charge can be checked
                            // exactly, for example 10000 - 37 = 9963.
                            source.energy.set(10000);
                            destination.energy.set(10000);
                            destinationBefore = 10000;
                            sourceBefore = 10000;
                            // Survival without flight, so the travel checks use
                            // ordinary movement.
                            player.setGameMode(GameType.SURVIVAL);
                            player.getAbilities().flying = false;
                            player.onUpdateAbilities();
                            player.teleportTo(overworld, 8.5, 128.5, 25.5,
                                    Set.of(), 180.0f, 20.0f, true);
                            player.setDeltaMovement(Vec3.ZERO);
                            player.setOnGround(true);
                            // Resets the travel state machine and its tick dedup before the first
                            // travelTick runs.
                            phaseTicks = 0;
                            travelPhase = 0;
                            previousServerTick = Long.MIN_VALUE;
                        }
                        // Set only when the whole setup finished; an exception skips it, and the
                        // next tick rethrows the stored failure.
                        prepared = true;
                    } catch (Throwable error) { failure = error; }
                });
            }
            if (!prepared) return;

            // Open the menu only once the client has the source block entity.
            if (stage <= 1 && !opened && mc.level.getBlockEntity(SOURCE) instanceof TeleporterBlockEntity) {
                opened = true;
                UUID uuid = mc.player.getUUID();
                IntegratedServer server = mc.getSingleplayerServer();
                server.execute(() -> {
                    try {
                        ServerPlayer player = server.getPlayerList().getPlayer(uuid);
                        TeleporterBlockEntity pad =
                                (TeleporterBlockEntity) server.overworld().getBlockEntity(SOURCE);
                        // The menu is opened on the server, as a real interaction would, so its
                        // data reaches the client through normal menu sync.
                        player.openMenu(pad, SOURCE);
                    } catch (Throwable error) { failure = error; }
                });
            }
            if (stage <= 1 && mc.screen instanceof TeleporterScreen
                    && mc.player.containerMenu instanceof TeleporterMenu menu) {
                // 37 slots plus configure rights are expected for the owner's view of the pad.
                require(menu.slots.size() == 37 && menu.canConfigure(),
                        "Native teleporter menu has37slots and owner controls");
                require(menu.icon().is(Items.GRASS_BLOCK) && menu.icon().getCount() == 1,
                        "Native menu synchronizes a one-count grass-block ghost icon");
                // Stage 0 has no partner pad and expects WAITING; stage 1 has the Nether pad on
                // the same channel and expects READY. Only ticks showing the right status count
                // toward the 40.
                if (menu.status() == (stage == 0 ? TeleporterBlockEntity.WAITING : TeleporterBlockEntity.READY)) settled++;
            }
            if (stage == 2) {
                // Close any screen and keep the camera looking straight down
                // at the pad.
                if (mc.screen != null) mc.setScreen(null);
                // The client sets the same rotation and zero motion every tick so the top-down
                // view stays still for the whole settle time.
                mc.player.setYRot(180.0f);
                mc.player.setXRot(90.0f);
                mc.player.setDeltaMovement(Vec3.ZERO);
                settled++;
            }
            // Each client tick queues one travelTick; travelTick skips repeats within the same
            // server game tick, so its counters step once per server tick.
            if (stage == 3) {
                updateArrivalCamera(mc);
                IntegratedServer server = mc.getSingleplayerServer();
                UUID uuid = mc.player.getUUID();
                server.execute(() -> {
                    try {
                        ServerPlayer player = server.getPlayerList().getPlayer(uuid);
                        if (player != null)
                            travelTick(player, server.overworld(), server.getLevel(Level.NETHER));
                    } catch (Throwable error) { failure = error; }
                });
                if (travelComplete) {
                    restoreArrivalCamera(mc);
                    mc.options.hideGui = false;
                    // Once the server reports the trip done, the camera and HUD are put back and
                    // the client shuts down.
                    mc.stop();
                }
            }
        }
    }

    /**
     * Scans channels 1 to the configured maximum for the first one where this owner has no pads,
     * so existing links are never joined. If channels 1 and 2 hold pads and 3 is empty, it picks
     * 3. With no empty channel it throws before anything is changed.
     */
    private static void selectEmptyFixtureChannel(TeleporterBlockEntity source,
                                                  ServerPlayer player) {
        TeleporterLinks links = TeleporterLinks.get((ServerLevel) source.getLevel());
        fixtureChannel = 0;
        for (int channel = 1; channel <= ModConfig.value("teleporter.maximumChannels"); channel++) {
            if (links.count(player.getUUID(), channel) == 0) {
                fixtureChannel = channel;
                break;
            }
        }
        require(fixtureChannel > 0,
                "Disposable teleporter fixture needs one entirely empty owner channel; "
                + "existing reservations were preserved");
        selectFixtureChannel(source, player);
        // After the move, exactly one pad, the new source, must be on the chosen channel.
        require(links.count(player.getUUID(), fixtureChannel) == 1,
                "Only the new source occupies the selected empty fixture channel");
        System.out.println("TELEPORTER UI FIXTURE CHANNEL: selected empty private channel "
                + fixtureChannel);
    }

    /**
     * Steps the pad's channel by +1 until it equals fixtureChannel, trying at most maximumChannels
     * times. A pad on channel 2 with target 5 takes three steps. Any refused step or running out
     * of attempts throws.
     */
    private static void selectFixtureChannel(TeleporterBlockEntity pad, ServerPlayer player) {
        for (int attempt = 0; attempt < ModConfig.value("teleporter.maximumChannels"); attempt++) {
            require(pad.changeChannel(player, 1),
                    "Disposable pad can reach the selected fixture channel");
            if (pad.channel() == fixtureChannel) return;
        }
        throw new IllegalStateException("Disposable pad could not reach private fixture channel "
                + fixtureChannel);
    }

    /**
     * Clears a 5 by 7 by 5 box around the pad, 175 positions, with a smooth stone floor one block
     * below it. The box reaches two blocks further south (+z), where the player stands. Each
     * position is snapshotted before it is overwritten, so restore() can bring it back.
     */
    private static void prepareScene(ServerLevel level, BlockPos pad) {
        for (int x = pad.getX() - 2; x <= pad.getX() + 2; x++) {
            for (int z = pad.getZ() - 2; z <= pad.getZ() + 4; z++) {
                for (int y = pad.getY() - 1; y <= pad.getY() + 3; y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    snapshots.add(BlockSnapshot.create(level.dimension(), level, pos));
                    level.setBlock(pos, y == pad.getY() - 1
                            ? Blocks.SMOOTH_STONE.defaultBlockState()
                            : Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }
    }

    /**
     * Server-side travel state machine, called from queued tasks that may arrive several times
     * within one server tick. It only moves on when the overworld game time has changed.
     */
    private static void travelTick(ServerPlayer player, ServerLevel overworld, ServerLevel nether) {
        long tick = overworld.getGameTime();
        if (tick == previousServerTick) return;
        previousServerTick = tick;
        require(nether != null, "Nether remains available");
        int cost = ModConfig.value("teleporter.energyCost");
        // Confirms the stage 3 override is in effect, so every charge check uses 37.
        require(cost == 37, "Native travel exercises exactly37FE per trip");
        if (travelPhase == 0) {
            // Phase 0 waits until the pad has moved the player to the Nether. It then checks the
            // player landed centered on the destination (within 0.75 blocks), the source paid the
            // cost (10000 to 9963), and the destination paid nothing.
            if (player.level() == nether) {
                require(player.position().distanceTo(new Vec3(8.5, 128.5, 25.5)) < .75,
                        "Real player arrives centered on the destination slab");
                require(((TeleporterBlockEntity) overworld.getBlockEntity(SOURCE))
                        .energy.getAmountAsLong() == sourceBefore - cost,
                        "Departure pad pays exactly the configured FE cost");
                require(((TeleporterBlockEntity) nether.getBlockEntity(DESTINATION))
                        .energy.getAmountAsLong() == destinationBefore,
                        "Arrival does not charge the destination pad");
                travelPhase = 6;
                phaseTicks = 0;
            }
        } else if (travelPhase == 6) {
            // Phase 6 holds while the client loads the Nether, requiring the arrival lock the
            // whole time; only the client's particle check moves it on.
            require(player.level() == nether && TeleporterTravel.arrivalLocked(player),
                    "Arrival remains safely anchored while the client loads its destination");
            if (clientArrivalReady) {
                travelPhase = 1;
                phaseTicks = 0;
            }
        } else if (travelPhase == 1) {
            // Phase 1 stands on the destination for 20 server ticks, which must not send the
            // player back while the lock holds.
            require(player.level() == nether,
                    "Arrival lock prevents immediate bounce while standing on the destination");
            if (++phaseTicks >= 20) {
                jumpStartY = player.getY();
                jumpPeak = 0.0;
                // An upward push of 0.85; hurtMarked makes the server send the new velocity to the
                // client so the jump really happens there.
                player.setDeltaMovement(new Vec3(0.0, .85, 0.0));
                player.setOnGround(false);
                player.hurtMarked = true;
                travelPhase = 5;
                phaseTicks = 0;
            }
        } else if (travelPhase == 5) {
            // Phase 5 watches the jump for 25 ticks. It tracks the highest rise above the start
            // height and requires the lock and dimension to hold throughout.
            require(player.level() == nether,
                    "Jumping on the arrival pad must not teleport the player back");
            // The same arrival must stay locked through the whole vertical jump.
            require(TeleporterTravel.arrivalLocked(player),
                    "Arrival anchor stays locked through a vertical jump within the same pad footprint");
            jumpPeak = Math.max(jumpPeak, player.getY() - jumpStartY);
            if (++phaseTicks >= 25) {
                require(jumpPeak > 2.0,
                        "Native client received the boosted jump velocity and rose more than "
                                + "two blocks above the arrival pad");
                // After the jump, moves the player two blocks south of the pad, onto the cleared
                // floor, to test stepping off.
                player.teleportTo(nether, 8.5, 128.0, 27.5,
                        Set.of(), 180.0f, 20.0f, true);
                player.setDeltaMovement(Vec3.ZERO);
                travelPhase = 2;
                phaseTicks = 0;
            }
        } else if (travelPhase == 2) {
            // Phase 2 waits 5 ticks off the pad, then puts the player back on it to start the
            // return trip.
            require(player.level() == nether, "Stepping off stays in the destination dimension");
            if (++phaseTicks >= 5) {
                player.teleportTo(nether, 8.5, 128.5, 25.5,
                        Set.of(), 180.0f, 20.0f, true);
                player.setDeltaMovement(Vec3.ZERO);
                player.setOnGround(true);
                travelPhase = 3;
                phaseTicks = 0;
            }
        } else if (travelPhase == 3) {
            // Phase 3 waits for the return to the overworld, then checks that only the Nether pad
            // paid, for example 10000 to 9963.
            if (player.level() == overworld) {
                require(((TeleporterBlockEntity) nether.getBlockEntity(DESTINATION))
                        .energy.getAmountAsLong() == destinationBefore - cost,
                        "Return trip charges only its departure pad");
                travelPhase = 4;
                phaseTicks = 0;
            }
        } else if (travelPhase == 4) {
            // Phase 4 keeps the player in the overworld for 10 ticks under the return arrival
            // lock, then restores everything and marks the check complete.
            require(player.level() == overworld, "Return arrival lock also prevents bouncing");
            if (++phaseTicks >= 10) {
                restore(player);
                travelComplete = true;
                System.out.println("TELEPORTER NATIVE TRAVEL CHECK PASSED: real"
                        + "ServerPlayer crossesOverworld/Nether, exact37FE"
                        + " departure-only cost,20-tick arrival lock, boosted"
                        + "verticaljumpabove2blockswith25-tick latch check,"
                        + " step-off then return, second arrival lock and restored"
                        + "fixture/player state.");
            }
        }
    }

    /**
     * Runs at most once, guarded by restored. The config cost is put back in finally even if
     * restoring the world or the player throws.
     */
    private static void restore(ServerPlayer player) {
        if (restored) return;
        restored = true;
        try {
            player.closeContainer();
            // Snapshots are replayed from last to first, so if one position had been captured more
            // than once, the earliest capture would be written last.
            for (int i = snapshots.size() - 1; i >= 0; i--) snapshots.get(i).restore();
            snapshots.clear();
            // Clears the inventory first so slots beyond the saved list do not keep the fixture
            // items.
            player.getInventory().clearContent();
            for (int i = 0; i < inventoryBefore.size(); i++)
                player.getInventory().setItem(i, inventoryBefore.get(i));
            ServerLevel original = player.level().getServer().getLevel(dimensionBefore);
            require(original != null, "Original player dimension remains available");
            player.setGameMode(gameTypeBefore);
            player.getAbilities().flying = flyingBefore;
            player.onUpdateAbilities();
            player.teleportTo(original, playerBefore.x, playerBefore.y, playerBefore.z,
                    Set.of(), yawBefore, pitchBefore, true);
            player.setDeltaMovement(Vec3.ZERO);
        } finally {
            restoreCost();
        }
    }

    /**
     * Writes the saved cost back and clears the cache, then resets the sentinel so a second call
     * does nothing.
     */
    private static void restoreCost() {
        if (costBefore < 0) return;
        ModConfig.setting("teleporter.energyCost").set(costBefore);
        ModConfig.setting("teleporter.energyCost").clearCache();
        costBefore = -1;
    }

    /**
     * Client-side arrival handling for stage 3, active only in travel phases 6 and 1 while the
     * client is in the Nether with particles ready and no screen open.
     */
    private static void updateArrivalCamera(Minecraft mc) {
        boolean arrivalWindow = travelPhase == 6 || travelPhase == 1;
        if (arrivalWindow && mc.level.dimension() == Level.NETHER
                && TeleporterParticles.readyForEffects() && mc.screen == null
                && !arrivalCaptured && !arrivalWriting) {
            // On the first qualifying tick, saves the player's camera and HUD settings and
            // switches to a third-person view with the HUD hidden. The tick is recorded so the
            // capture waits for the view to settle.
            if (!arrivalCameraActive) {
                arrivalCameraBefore = mc.options.getCameraType();
                arrivalHudBefore = mc.options.hideGui;
                arrivalCameraActive = true;
                arrivalCameraSetTick = ticks;
                mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
                mc.options.hideGui = true;
            }
            // Once this client has seen a newer emission in the Nether, verify
            // the burst and mark the arrival as ready for capture.
            if (TeleporterParticles.lastEmissionSerial() > emissionBefore
                    && Level.NETHER.identifier().equals(
                            TeleporterParticles.lastEmissionDimension())) {
                // The burst must have exactly the configured particle count, and more than zero.
                // All particles must fall between y 128.5 and 129.5, the block above the
                // destination slab.
                require(TeleporterParticles.lastEmissionCount()
                                == ModConfig.value("teleporter.particleCount")
                                && TeleporterParticles.lastEmissionCount() > 0,
                        "Native destination emitted the full configured deferred"
                                + " particle burst");
                require(TeleporterParticles.lastMinimumY() >= 128.5
                                && TeleporterParticles.lastMaximumY() <= 129.5,
                        "Native burst emission stays within one block above"
                                + " the destination slab");
                if (ModConfig.flag("teleporter.particleGlow")) {
                    require(TeleporterParticles.lastFullbrightCount()
                                    == TeleporterParticles.lastEmissionCount(),
                            "Every actual native teleport particle uses"
                                    + " full-bright lighting when glow is enabled");
                }
                // Logs the emissive result only the first time; the tick recorded here also sets
                // when the capture may start.
                if (arrivalEmissionSeenTick < 0) {
                    arrivalEmissionSeenTick = ticks;
                    System.out.println("TELEPORTER EMISSIVE CHECK PASSED: glowEnabled="
                            + ModConfig.flag("teleporter.particleGlow")
                            + ", nativeParticles=" + TeleporterParticles.lastEmissionCount()
                            + ", fullbrightParticles=" + TeleporterParticles.lastFullbrightCount()
                            + ", y=" + TeleporterParticles.lastMinimumY()
                            + ".." + TeleporterParticles.lastMaximumY()
                            + ", withinOneBlockAboveSlab=true"
                            + ", clientReady=" + TeleporterParticles.readyForEffects());
                }
                // clientArrivalReady lets the server leave phase 6; arrivalReady lets
                // captureArrival run on the next frames.
                clientArrivalReady = true;
                arrivalReady = true;
            }
        } else if (!arrivalWindow) {
            restoreArrivalCamera(mc);
            if (travelPhase > 1 && !arrivalCaptured && !arrivalWriting
                    && !arrivalUnavailable) {
                arrivalUnavailable = true;
                System.out.println("TELEPORTER ARRIVAL CAPTURE UNAVAILABLE:"
                        + " clientworld missed capture despite the deferred-"
                        + "emission readiness check.");
            }
        }
    }

    /**
     * Does nothing unless the arrival camera is active, so repeated calls cannot overwrite the
     * player's settings with the third-person values.
     */
    private static void restoreArrivalCamera(Minecraft mc) {
        if (!arrivalCameraActive) return;
        arrivalCameraActive = false;
        mc.options.setCameraType(arrivalCameraBefore);
        mc.options.hideGui = arrivalHudBefore;
    }

    /**
     * Frame-time arrival screenshot that needs every arrival condition to hold at once. If any is
     * missing it returns and tries again on the next frame.
     */
    private static void captureArrival(Minecraft mc) {
        if (!prepared || !arrivalReady || (travelPhase != 1 && travelPhase != 6)
                || !arrivalCameraActive || arrivalWriting || arrivalCaptured
                || mc.level == null || mc.level.dimension() != Level.NETHER
                || mc.screen != null) return;
        // Waits two client ticks after both the emission and the camera switch. If the emission
        // was seen at tick 1200 and the camera set at 1199, capture starts at 1202.
        if (arrivalEmissionSeenTick < 0 || ticks - arrivalEmissionSeenTick < 2
                || ticks - arrivalCameraSetTick < 2) return;
        // Set before the asynchronous screenshot so later frames do not start another one.
        arrivalWriting = true;
        Path destination = mc.gameDirectory.toPath()
                .resolve("screenshots/teleporter-arrival-effect-1.0.0.png");
        Screenshot.takeScreenshot(mc.getMainRenderTarget(), image -> {
            try (NativeImage nativeImage = image) {
                Files.createDirectories(destination.getParent());
                image.writeToFile(destination);
                arrivalCaptured = true;
                System.out.println("TELEPORTER ARRIVAL EFFECT CAPTURE SAVED: native"
                        + " thirdperson frame two client ticks after confirmed"
                        + " client-ready emission/camera setup, within the20-tick"
                        + " lock check, " + destination.toAbsolutePath());
                // Put back through mc.execute so the camera settings change on the client main
                // thread.
                mc.execute(() -> restoreArrivalCamera(mc));
            } catch (Throwable error) {
                // A failed write is stored for the next tick to rethrow, and the camera is still
                // put back.
                failure = error;
                mc.execute(() -> restoreArrivalCamera(mc));
            }
        });
    }

    /**
     * For stage 3 each frame only tries the arrival capture. For stages 0 to 2 it takes one
     * screenshot once the stage has 40 settled ticks, and writing blocks repeats until next resets
     * it.
     */
    private static void frame(RenderFrameEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (stage == 3) {
            captureArrival(mc);
            return;
        }
        if (!prepared || writing || stage > 2 || settled < 40) return;
        writing = true;
        // The stage number picks the file name: 0 waiting-ui, 1 ready-ui, 2 flat-top-icon.
        String name = new String[] {"waiting-ui", "ready-ui", "flat-top-icon"}[stage];
        Path destination = mc.gameDirectory.toPath()
                .resolve("screenshots/teleporter-" + name + "-1.0.0.png");
        Screenshot.takeScreenshot(mc.getMainRenderTarget(), image -> {
            try (NativeImage nativeImage = image) {
                Files.createDirectories(destination.getParent());
                image.writeToFile(destination);
                System.out.println("TELEPORTER NATIVE CAPTURE PASSED: "
                        + name + " " + destination.toAbsolutePath());
                // Only a saved screenshot sets next, so a failed write stops the stages there and
                // the stored failure ends the run.
                next = true;
            } catch (Throwable error) { failure = error; }
        });
    }

    /**
     * Private so the class is used only through its static methods.
     */
    private TeleporterUiChecks() {}
}
