// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RecipesReceivedEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * The client, without window, GPU or sound. It joins its integrated server as a local player, ticks
 * (queued tasks, ClientTickEvent, screen tick, particles) and runs one frame per tick: RenderFrameEvent,
 * the level render (LevelRenderer) and the screen's extract into a GuiGraphicsExtractor kept as lastGui().
 */
public class Minecraft {
    private static Minecraft instance;
    public final File gameDirectory;
    public final Options options = new Options();
    public final Font font = new Font();
    public final ParticleEngine particleEngine = new ParticleEngine();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public final MultiPlayerGameMode gameMode = new MultiPlayerGameMode(this);
    public final List<RenderPipeline> renderPipelines = new ArrayList<>();
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public HitResult hitResult;
    /** Mouse position in GUI coordinates, handed to the screen's extract. */
    public int mouseX = -1, mouseY = -1;
    private final IntegratedServer server;
    /**
     * The main target is a fixed 1280 by 720, unlike the game, where it follows the window size.
     */
    private final RenderTarget mainTarget = new RenderTarget(1280, 720);
    private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    private ModelBakery.BakingResult models;
    private ItemModelResolver itemModelResolver;
    private ClientPacketListener connection;
    private GuiGraphicsExtractor lastGui;
    private boolean running = true;
    private long ticks;
    private Vec3 syncedPos;
    private float syncedYRot, syncedXRot;

    private Minecraft(IntegratedServer server) {
        this.server = server;
        this.gameDirectory = server.getServerDirectory().toFile();
    }

    public static Minecraft getInstance() { return instance; }

    /**
     * The client start (after the common start): posts the client registration events on the mod
     * bus, bakes the models, and joins the integrated server's Overworld as a local player.
     */
    public static Minecraft startStandIn(MinecraftServer server, IEventBus modBus) {
        if (!(server instanceof IntegratedServer integrated)) throw new IllegalArgumentException("The client needs an IntegratedServer");
        if (instance != null) instance.disconnect();
        MenuScreens.clear();
        Minecraft mc = instance = new Minecraft(integrated);
        modBus.post(new RegisterRenderPipelinesEvent(mc.renderPipelines));
        modBus.post(new RegisterParticleProvidersEvent(mc.particleEngine));
        modBus.post(new RegisterMenuScreensEvent());
        modBus.post(new RegisterClientPayloadHandlersEvent());
        modBus.post(new EntityRenderersEvent.RegisterRenderers(mc.levelRenderer.providers()));
        mc.models = ModelBakery.bake();
        mc.itemModelResolver = new ItemModelResolver(() -> mc.models.itemStackModels(), mc.models.missingModels().item());
        mc.levelRenderer.createRenderers(new BlockEntityRendererProvider.Context(mc.itemModelResolver));
        modBus.post(new ModelEvent.BakingCompleted(mc.models));
        if (ModList.get().isLoaded("jei")) mezz.jei.library.JeiStandIn.loadPlugins();
        mc.join(UUID.nameUUIDFromBytes("Player".getBytes()), "Player");
        return mc;
    }

    /** Joins the server: a server player in the Overworld, its local player, the login events. */
    private void join(UUID uuid, String name) {
        ServerPlayer serverPlayer = server.getPlayerList().getPlayer(uuid);
        if (serverPlayer == null) {
            ServerLevel overworld = server.overworld();
            // New players start at x 0.5, z 0.5 and 64 above the level's minimum height, not at
            // the level's spawn point as in the game.
            BlockPos spawn = new BlockPos(0, overworld.getMinY() + 64, 0);
            serverPlayer = server.addPlayer(overworld, uuid, name);
            serverPlayer.setPos(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
        }
        connection = new ClientPacketListener();
        level = new ClientLevel(serverPlayer.level());
        player = new LocalPlayer(level, uuid, name);
        particleEngine.setLevel(level);
        NetworkRegistry.client = new NetworkRegistry.ClientHook() {
            public Player player() { return player; }
            public void openMenu(AbstractContainerMenu menu, Component title) { if (!MenuScreens.create(menu, Minecraft.this, title)) player.closeContainer(); }
            public void closeMenu() { if (screen instanceof AbstractContainerScreen<?>) setScreen(null); }
        };
        syncPlayer();
        setScreen(new LevelLoadingScreen());
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(player, connection));
        NeoForge.EVENT_BUS.post(new TagsUpdatedEvent.ClientPacketReceived(level.registryAccess()));
        NeoForge.EVENT_BUS.post(new RecipesReceivedEvent(server.getRecipeManager().recipeMap()));
        if (ModList.get().isLoaded("jei")) mezz.jei.library.JeiStandIn.start(level, server.getRecipeManager().recipeMap());
    }

    /** Leaves the server: LoggingOut, the server player is removed, no level or player remain. */
    public void disconnect() {
        if (player == null) return;
        if (ModList.get().isLoaded("jei")) mezz.jei.library.JeiStandIn.stop();
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(player, connection));
        ServerPlayer serverPlayer = serverPlayer();
        if (serverPlayer != null) server.getPlayerList().remove(serverPlayer);
        NetworkRegistry.client = null;
        setScreen(null);
        player = null; level = null; connection = null; hitResult = null;
        particleEngine.setLevel(null);
    }

    /** One game step as a client: the integrated server's tick, then the client tick and one frame. */
    public void tick() {
        if (!running) return;
        // The integrated server ticks inline on this thread, one server tick per client tick,
        // unlike the game, which runs it on its own thread.
        if (server.isRunning()) server.tickServer();
        clientTick();
    }

    /** One client tick (queued tasks first, ClientTickEvent.Pre/Post around the screen and particle ticks), then a frame. */
    public void clientTick() {
        if (!running) return;
        for (int n = tasks.size(); n > 0 && !tasks.isEmpty(); n--) tasks.poll().run();
        ticks++;
        // The client counts as loaded on the second client tick after joining or a level change,
        // with no wait for chunks around the player as in the game.
        if (connection != null && !connection.hasClientLoaded() && ticks > 1) connection.setClientLoaded(true);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        syncPlayer();
        if (screen != null) screen.tick();
        if (level != null) { particleEngine.tick(); hitResult = pick(); }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        // Exactly one frame, with partial tick 1, follows each client tick, unlike the game, which
        // renders frames apart from ticks with a varying partial tick.
        if (running) frame(1.0F);
    }

    /** One frame: RenderFrameEvent.Pre, the level render, the screen's extract, RenderFrameEvent.Post. */
    public void frame(float partialTick) {
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(partialTick));
        mainTarget.clear();
        if (level != null && player != null && !(screen instanceof LevelLoadingScreen))
            levelRenderer.renderLevel(this, level, player, partialTick);
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(getGuiWidth(), getGuiHeight());
        if (screen != null) screen.extractRenderState(g, mouseX, mouseY, partialTick);
        lastGui = g;
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post(partialTick));
    }

    /**
     * Keeps the local player and its server player in step, as the movement packets would: a
     * server-side move (teleport, dimension change) wins, otherwise the client's own move is sent.
     */
    private void syncPlayer() {
        ServerPlayer sp = serverPlayer();
        if (sp == null || player == null) return;
        if (level.source() != sp.level()) {
            level = new ClientLevel(sp.level());
            player.setLevel(level);
            particleEngine.setLevel(level);
            connection.setClientLoaded(false);
            ticks = 0;
            setScreen(new LevelLoadingScreen());
        }
        player.setGameType(sp.gameMode.getGameModeForPlayer());
        player.getAbilities().flying = sp.getAbilities().flying;
        if (!sp.position().equals(syncedPos) || sp.getYRot() != syncedYRot || sp.getXRot() != syncedXRot) {
            player.setPos(sp.position()); player.setYRot(sp.getYRot()); player.setXRot(sp.getXRot());
            player.setDeltaMovement(sp.getDeltaMovement()); player.setOnGround(sp.onGround());
        } else {
            sp.setPos(player.position()); sp.setYRot(player.getYRot()); sp.setXRot(player.getXRot());
        }
        syncedPos = sp.position(); syncedYRot = sp.getYRot(); syncedXRot = sp.getXRot();
    }

    /** The block the crosshair is on within reach (full-block steps along the view ray), else a miss. */
    private HitResult pick() {
        Vec3 from = player.getEyePosition(), look = player.getLookAngle();
        double reach = player.blockInteractionRange();
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        double[] o = {from.x, from.y, from.z}, d = {look.x, look.y, look.z};
        int[] cell = {x, y, z}, step = new int[3];
        double[] tMax = new double[3], tDelta = new double[3];
        for (int a = 0; a < 3; a++) {
            step[a] = d[a] > 0 ? 1 : d[a] < 0 ? -1 : 0;
            tDelta[a] = step[a] == 0 ? Double.MAX_VALUE : Math.abs(1 / d[a]);
            tMax[a] = step[a] == 0 ? Double.MAX_VALUE : (step[a] > 0 ? cell[a] + 1 - o[a] : o[a] - cell[a]) * tDelta[a];
        }
        int axis = -1;
        double t = 0;
        // The ray skips the eye's own block, treats every non-air block without fluid as a full
        // cube and ignores entities, unlike the game's pick, which follows block shapes and also
        // hits entities.
        while (t <= reach) {
            BlockPos pos = new BlockPos(cell[0], cell[1], cell[2]);
            if (axis >= 0 && !level.getBlockState(pos).isAir() && level.getBlockState(pos).getFluidState().isEmpty()) {
                Direction face = switch (axis) {
                    case 0 -> step[0] > 0 ? Direction.WEST : Direction.EAST;
                    case 1 -> step[1] > 0 ? Direction.DOWN : Direction.UP;
                    default -> step[2] > 0 ? Direction.NORTH : Direction.SOUTH;
                };
                return new BlockHitResult(from.add(look.scale(t)), face, pos, false);
            }
            axis = tMax[0] < tMax[1] ? (tMax[0] < tMax[2] ? 0 : 2) : (tMax[1] < tMax[2] ? 1 : 2);
            t = tMax[axis];
            tMax[axis] += tDelta[axis];
            cell[axis] += step[axis];
        }
        Vec3 end = from.add(look.scale(reach));
        return BlockHitResult.miss(end, Direction.UP, BlockPos.containing(end.x, end.y, end.z));
    }

    public void setScreen(Screen next) {
        if (screen == next) return;
        if (screen != null) screen.removed();
        // With no level a null screen stays null here, where the game opens its title screen.
        if (next == null && connection != null && !connection.hasClientLoaded()) next = new LevelLoadingScreen();
        screen = next;
        if (next != null) next.init(getGuiWidth(), getGuiHeight());
    }

    /** The server-side player of the local player, or null when not connected. */
    public ServerPlayer serverPlayer() { return player == null ? null : server.getPlayerList().getPlayer(player.getUUID()); }
    public IntegratedServer getSingleplayerServer() { return server; }
    public ClientPacketListener getConnection() { return connection; }
    public RenderTarget getMainRenderTarget() { return mainTarget; }
    /** The GUI drawing calls recorded by the last frame. */
    public GuiGraphicsExtractor lastGui() { return lastGui; }
    public int getGuiScale() { return options.guiScale().get(); }
    /**
     * Integer division truncates, so a scale of 3 gives 426 by 240 where the game rounds up to
     * 427.
     */
    public int getGuiWidth() { return mainTarget.width / getGuiScale(); }
    public int getGuiHeight() { return mainTarget.height / getGuiScale(); }
    public void execute(Runnable task) { tasks.add(task); }
    public void stop() { running = false; }
    public boolean isRunning() { return running; }
}
