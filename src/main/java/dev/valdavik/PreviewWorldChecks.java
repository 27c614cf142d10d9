/*
 * Runs a scripted in-game capture of the preview overlay when the valdavik.previewWorldChecks
 * system property is set. The client tick listener drives setup. It checks the save folder name,
 * has the server thread build the fixture and place the player, waits for the three machine block
 * entities on the client, and then enables their previews. On each later tick it pins the player
 * to the current pose and counts settled ticks. The frame listener checks the overlay counters
 * after 50 settled ticks, saves a screenshot, tallies coloured pixels, and advances to the next
 * pose or stops the game. Errors raised on the server thread or in a screenshot callback are
 * stored in failure and rethrown on the next client tick.
 */
package dev.valdavik;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * Opt-in visual test harness, enabled by the valdavik.previewWorldChecks system property. It
 * builds a fixture, steps through the camera poses, checks that the overlay drew, and saves
 * screenshots.
 */
public final class PreviewWorldChecks {
	/**
	 * The fixture positions: prepare places the machines here, and tick waits for their block
	 * entities here.
	 */
	private static final BlockPos MINER = new BlockPos(8, 128, 25);
	private static final BlockPos HARVESTER = new BlockPos(27, 128, 25);
	private static final BlockPos BUILDER = new BlockPos(48, 128, 25);
	/**
	 * Each pose is a name and a player position with yaw and pitch. The first pose matches the
	 * teleport done during fixture setup.
	 */
	private static final Pose[] POSES = {
			new Pose("overview", 25.0, 155.0, 62.0, 180f, 32f),
			new Pose("miner", 8.0, 141.0, 36.0, 180f, 31f),
			new Pose("harvester", 24.0, 138.0, 39.0, 180f, 31f),
			new Pose("builder", 48.0, 135.0, 36.0, 180f, 27f)
	};
	/**
	 * capturing stays true while a screenshot is pending. This stops settled from advancing and
	 * stops a second capture from starting.
	 */
	private static boolean started;
	private static boolean selected;
	private static boolean capturing;
	private static boolean startupCaptureRequested;
	/**
	 * Volatile because the server task and the screenshot callbacks write these fields while the
	 * client tick reads them.
	 */
	private static volatile boolean prepared;
	private static volatile Throwable failure;
	/**
	 * ticks counts every client tick after registration. settled counts ticks spent at the current
	 * pose.
	 */
	private static int ticks;
	private static int settled;
	private static int poseIndex;

	private PreviewWorldChecks() {
	}

	public static void register() {
		// Boolean.getBoolean is true only when the system property holds the text "true".
		if (!Boolean.getBoolean("valdavik.previewWorldChecks")) return;
		NeoForge.EVENT_BUS.addListener(PreviewWorldChecks::tick);
		NeoForge.EVENT_BUS.addListener(PreviewWorldChecks::frame);
		NeoForge.EVENT_BUS.addListener(PreviewWorldChecks::fixtureItem);
		System.out.println("PREVIEW WORLD CHECK: waiting for copied save preview-checks.");
	}

	/**
	 * Cancels every item entity joining a server level whose save folder is named preview-checks,
	 * so no dropped items exist in that world.
	 */
	private static void fixtureItem(EntityJoinLevelEvent event) {
		if (event.getEntity() instanceof ItemEntity && event.getLevel() instanceof ServerLevel level &&
		    level.getServer().getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize().getFileName()
				    .toString().equals("preview-checks")) event.setCanceled(true);
	}

	private static void tick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		// Aborts after 3600 client ticks, which is three minutes at 20 ticks per second.
		if (++ticks > 3600) throw new IllegalStateException("Preview world capture timed out");
		// Rethrows errors captured on other threads here, on the client thread.
		if (failure != null) throw new IllegalStateException("Preview world fixture failed", failure);
		if (ticks % 100 == 0) System.out.println("PREVIEW WORLD STARTUP: tick=" + ticks +
			"; level=" + (mc.level != null) + "; screen=" + (mc.screen == null ? "null" :
				mc.screen.getClass().getName() + ": " + mc.screen.getTitle().getString()));
		// After the startup limit, 1200 ticks unless overridden, a world that still has not loaded
		// only raises a flag. frame then saves a diagnostic image.
		if (mc.level == null && ticks >= Integer.getInteger("valdavik.previewStartupTimeoutTicks", 1200))
			startupCaptureRequested = true;
		if (mc.level == null || mc.player == null || mc.getSingleplayerServer() == null) return;
		IntegratedServer server = mc.getSingleplayerServer();
		// Runs once, on the first tick with a level, a player and an integrated server.
		if (!started) {
			started = true;
			Path save = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
			// The folder-name guard matters because prepare overwrites blocks, and it must only
			// touch the dedicated save.
			if (!save.getFileName().toString().equals("preview-checks"))
				throw new IllegalStateException("Preview checks require disposable save preview-checks: " + save);
			mc.options.pauseOnLostFocus = false;
			mc.options.hideGui = true;
			mc.options.setCameraType(CameraType.FIRST_PERSON);
			mc.options.fov().set(70);
			mc.setScreen(null);
			// The fixture work runs on the server thread. prepared is set last, so the client
			// waits until both the fixture and the teleport are done.
			server.execute(() -> {
				try {
					prepare(server.overworld());
					ServerPlayer player = server.getPlayerList().getPlayer(mc.player.getUUID());
					if (player == null) throw new IllegalStateException("Fixture player missing");
					player.setGameMode(GameType.SPECTATOR);
					player.teleportTo(server.overworld(), 25.0, 155.0, 62.0, Set.of(), 180f, 32f, true);
					prepared = true;
				} catch (Throwable error) {
					failure = error;
				}
			});
			return;
		}
		// Also waits until the client has received all three block entities, since selection and
		// rendering look at client-side data.
		if (!prepared || !(mc.level.getBlockEntity(MINER) instanceof MinerBlockEntity) ||
		    !(mc.level.getBlockEntity(HARVESTER) instanceof HarvesterBlockEntity) ||
		    !(mc.level.getBlockEntity(BUILDER) instanceof BuilderBlockEntity)) return;
		if (!selected) {
			if (!ModConfig.clientFlag("survey.enabled"))
				throw new IllegalStateException("Enable survey.enabled for world checks");
			// select enables only what is still off, so each machine ends up enabled exactly once.
			select("miner", MINER);
			select("harvester", HARVESTER);
			select("builder", BUILDER);
			selected = true;
			verifyShaderState();
			System.out.println("PREVIEW WORLD CHECK: synchronized miner, harvester and builder selected through AreaPreviewSelection.");
		}
		if (poseIndex >= POSES.length) return;
		Pose pose = POSES[poseIndex];
		mc.setScreen(null);
		// The pose is reapplied every tick with zero motion, which holds the view still while the
		// frame settles.
		mc.player.setPos(pose.x(), pose.y(), pose.z());
		mc.player.setYRot(pose.yaw());
		mc.player.setXRot(pose.pitch());
		mc.player.setDeltaMovement(Vec3.ZERO);
		if (!capturing) settled++;
	}

	private static void select(String kind, BlockPos pos) {
		if (!AreaPreviewSelection.enabled(kind, pos)) AreaPreviewSelection.toggle(kind, pos);
	}

	/**
	 * Queries Iris through reflection so it is not a compile dependency. A missing class counts as
	 * shaders off, and any other reflection error aborts the run. The result is only printed.
	 */
	private static void verifyShaderState() {
		boolean enabled = false;
		try {
			Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
			enabled = (Boolean) api.getMethod("isShaderPackInUse").invoke(api.getMethod("getInstance").invoke(null));
		} catch (ClassNotFoundException expected) {
			// Iris is not installed
		} catch (ReflectiveOperationException error) {
			throw new IllegalStateException("Cannot verify shader state", error);
		}
		System.out.println("PREVIEW SHADER STATE: active=" + enabled);
		if (ModList.get().isLoaded("iris") && !enabled)
			System.out.println("PREVIEW SHADER STATE: Iris is installed with shaders disabled (baseline check).");
	}

	private static void prepare(ServerLevel level) {
		// Lays a smooth stone floor at y=127 over a 61 by 49 area. It then sets y=128 to 140 to
		// air, replacing only blocks that are not already air.
		for (int x = -4; x <= 56; x++) for (int z = -4; z <= 44; z++) {
			level.setBlock(new BlockPos(x, 127, z), Blocks.SMOOTH_STONE.defaultBlockState(), 3);
			for (int y = 128; y <= 140; y++) {
				BlockPos pos = new BlockPos(x, y, z);
				if (!level.getBlockState(pos).isAir()) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
			}
		}
		// Flag 3 both notifies neighbours and sends the change to clients.
		level.setBlock(MINER, ValdaVik.MINER.get().defaultBlockState().setValue(MinerBlock.FACING, Direction.NORTH), 3);
		level.setBlock(HARVESTER, ValdaVik.HARVESTER.get().defaultBlockState(), 3);
		level.setBlock(BUILDER, ValdaVik.BUILDER.get().defaultBlockState().setValue(BuilderBlock.FACING, Direction.NORTH), 3);
		// Gives the builder a shape card and settings, then pushes a block update so clients
		// receive the new state.
		if (level.getBlockEntity(BUILDER) instanceof BuilderBlockEntity builder) {
			builder.setItem(0, new ItemStack(ValdaVik.SHAPE_CARD.get()));
			builder.applySettings(new ShapeCardData(ShapeCardData.Shape.CYLINDER, true, 7, 5, 7, 0, 0, 0));
			level.sendBlockUpdated(BUILDER, level.getBlockState(BUILDER), level.getBlockState(BUILDER), 3);
		} else throw new IllegalStateException("Builder fixture missing");
	}

	private static void frame(RenderFrameEvent.Post event) {
		// This is the startup-failure path: one screenshot is saved as a diagnostic and the game
		// stops. capturing keeps the branch from running twice.
		if (startupCaptureRequested && !capturing) {
			capturing = true;
			Minecraft mc = Minecraft.getInstance();
			Path destination = mc.gameDirectory.toPath().resolve("screenshots")
				.resolve("preview-world-startup.png");
			Screenshot.takeScreenshot(mc.getMainRenderTarget(), image -> {
				try (NativeImage nativeImage = image) {
					Files.createDirectories(destination.getParent());
					image.writeToFile(destination);
					System.out.println("PREVIEW WORLD STARTUP FAILED: no world loaded; diagnostic image " +
						destination.toAbsolutePath() + ". This is a startup screenshot, not world-render verification.");
					mc.execute(mc::stop);
				} catch (IOException error) {
					failure = error;
				}
			});
			return;
		}
		if (!selected || capturing || settled < 50 || poseIndex >= POSES.length) return;
		// completedDraws is a running total since startup, while lastVertexCount reflects only the
		// latest overlay render.
		if (PreviewOverlayRenderer.completedDraws() == 0 || PreviewOverlayRenderer.lastVertexCount() == 0)
			throw new IllegalStateException("Final-world preview overlay did not draw geometry");
		System.out.println("PREVIEW OVERLAY VERIFIED: draws=" + PreviewOverlayRenderer.completedDraws() +
			"; vertices=" + PreviewOverlayRenderer.lastVertexCount());
		capturing = true;
		Minecraft mc = Minecraft.getInstance();
		Pose pose = POSES[poseIndex];
		Path destination = mc.gameDirectory.toPath().resolve("screenshots")
			.resolve("preview-world-" + pose.name() + ".png");
		Screenshot.takeScreenshot(mc.getMainRenderTarget(), image -> {
			try (NativeImage nativeImage = image) {
				Files.createDirectories(destination.getParent());
				image.writeToFile(destination);
				int orange = 0, green = 0, teal = 0;
				// Red, green and blue are taken from bits 16–23, 8–15 and 0–7. For example, r=200,
				// g=120, b=40 counts as orange (200>138, 120>56) and matches neither other test. A
				// pixel can count as both green and teal.
				for (int y = 0; y < image.getHeight(); y++) for (int x = 0; x < image.getWidth(); x++) {
					int pixel = image.getPixel(x, y);
					int red = pixel >>> 16 & 0xff, g = pixel >>> 8 & 0xff, blue = pixel & 0xff;
					if (red > 90 && red > g * 1.15 && g > blue * 1.40) orange++;
					if (g > 90 && g > red * 1.20 && g > blue * 1.20) green++;
					if (g > 90 && blue > 90 && g > red * 1.50 && blue > red * 1.50) teal++;
				}
				System.out.println("PREVIEW WORLD CAPTURE: " + destination.toAbsolutePath() +
					"; " + image.getWidth() + "x" + image.getHeight() +
					"; orange=" + orange + ", green=" + green + ", teal=" + teal +
					". Inspect geometry and labels in the saved GPU image.");
				// The pose change is queued onto the client thread. It resets settled and clears
				// capturing so the next pose waits another 50 ticks, and the game stops after the
				// last pose.
				mc.execute(() -> {
					poseIndex++;
					settled = 0; capturing = false;
					if (poseIndex == POSES.length) {
						System.out.println("PREVIEW WORLD CAPTURES COMPLETE: four real-world GPU images saved.");
						mc.stop();
					}
				});
			} catch (IOException error) {
				// The write error is stored and rethrown by the next client tick.
				failure = error;
			}
		});
	}

	private record Pose(String name, double x, double y, double z, float yaw, float pitch) {
	}
}
