// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.server.level;

import java.util.OptionalInt;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * A player on the server. Tests act as the player through gameMode (useItemOn, useItem,
 * destroyBlock) and the handle* methods the client's clicks arrive at.
 */
public class ServerPlayer extends Player {
    /** The stand-in's own constant (not the game's): how much vertical motion falls per tick while in the air. */
    private static final double FALL_PER_TICK = 0.1;
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID uuid, String name) {
        super(level, uuid, name);
        this.server = server;
        gameMode = new ServerPlayerGameMode(this);
    }

    @Override public ServerLevel level() { return (ServerLevel) super.level(); }
    public MinecraftServer getServer() { return server; }
    @Override public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }
    @Override public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }
    public boolean setGameMode(GameType type) { return gameMode.changeGameModeForPlayer(type); }

    @Override public OptionalInt openMenu(MenuProvider provider) { return openMenu(provider, buf -> {}); }

    /**
     * Opens the provider's menu with the extra data written into a buffer; with a client attached
     * for this player, the menu type's factory builds the client-side menu from those bytes.
     */
    @Override public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(level().registryAccess());
        extraData.accept(buf);
        containerMenu = menu;
        if (NetworkRegistry.isClientFor(this)) {
            Player local = NetworkRegistry.client.player();
            AbstractContainerMenu clientMenu = menu.getType().create(menu.containerId, local.getInventory(), buf);
            local.containerMenu = clientMenu;
            menu.attachClientMenu(clientMenu);
            NetworkRegistry.client.openMenu(clientMenu, provider.getDisplayName());
        }
        menu.broadcastChanges();
        return OptionalInt.of(containerCounter);
    }

    @Override public void closeContainer() {
        boolean client = containerMenu != inventoryMenu && containerMenu.clientMenu() != null;
        containerMenu.removed(this);
        containerMenu.broadcastChanges();
        containerMenu = inventoryMenu;
        if (client) {
            NetworkRegistry.client.player().containerMenu = NetworkRegistry.client.player().inventoryMenu;
            NetworkRegistry.client.closeMenu();
        }
    }

    /** A slot click from the client for the open menu. */
    public void handleContainerClick(int containerId, int slot, int button, ContainerInput input) {
        if (containerMenu.containerId != containerId || isSpectator()) return;
        if (!containerMenu.stillValid(this)) { closeContainer(); return; }
        if (!containerMenu.isValidSlotIndex(slot)) return;
        containerMenu.clicked(slot, button, input, this);
        containerMenu.broadcastChanges();
    }

    /** A menu button press from the client (what MultiPlayerGameMode#handleInventoryButtonClick sends). */
    public void handleContainerButtonClick(int containerId, int buttonId) {
        if (containerMenu.containerId != containerId || isSpectator()) return;
        if (!containerMenu.stillValid(this)) { closeContainer(); return; }
        if (containerMenu.clickMenuButton(this, buttonId)) containerMenu.broadcastChanges();
    }

    public void handleContainerClose(int containerId) {
        if (containerMenu.containerId == containerId && containerMenu != inventoryMenu) closeContainer();
    }

    /** The server's per-tick call: PlayerTickEvent.Pre, tick, PlayerTickEvent.Post. */
    public void doTick() {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this));
        tick();
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }

    @Override public void tick() {
        if (inventoryMenu.clientMenu() == null && NetworkRegistry.isClientFor(this))
            inventoryMenu.attachClientMenu(NetworkRegistry.client.player().inventoryMenu);
        if (containerMenu != inventoryMenu && !containerMenu.stillValid(this)) closeContainer();
        containerMenu.broadcastChanges();
        if (containerMenu != inventoryMenu) inventoryMenu.broadcastChanges();
        if (getDeltaMovement().y != 0) stepVertically();
    }

    /** A plain vertical step: moves by the vertical motion, which then falls; lands on the first block top below. */
    private void stepVertically() {
        Vec3 motion = getDeltaMovement();
        double y = getY() + motion.y, ground = groundBelow();
        boolean lands = motion.y < 0 && y <= ground;
        setPos(getX(), lands ? ground : y, getZ());
        setDeltaMovement(motion.x, lands ? 0 : motion.y - FALL_PER_TICK, motion.z);
        setOnGround(lands);
    }

    /** The top of the first block with a collision shape at or below the feet. */
    private double groundBelow() {
        for (BlockPos pos = blockPosition(); pos.getY() >= level().getMinY(); pos = pos.below()) {
            VoxelShape shape = level().getBlockState(pos).getCollisionShape(level(), pos);
            double top = pos.getY() + shape.max(Direction.Axis.Y);
            if (!shape.isEmpty() && top <= getY()) return top;
        }
        return Double.NEGATIVE_INFINITY;
    }
}
