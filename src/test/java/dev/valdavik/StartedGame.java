package dev.valdavik;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLoader;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.transaction.Transaction;

/**
 * Starts the mod on the stand-in as the game would (each test class runs in a JVM of its own) and
 * acts as a player: places items, right-clicks blocks, ticks the server.
 */
final class StartedGame {
    static MinecraftServer server(Path dir) {
        return StandInLoader.server() != null ? StandInLoader.server() : StandInLoader.startServer(dir);
    }

    static ServerPlayer player(MinecraftServer server, ServerLevel level, String name) {
        return server.addPlayer(level, UUID.nameUUIDFromBytes(name.getBytes()), name);
    }

    static void ticks(int count) {
        for (int i = 0; i < count; i++) StandInLoader.tick();
    }

    /** Places the item on top of the block below pos, standing south of it looking north. */
    static InteractionResult place(ServerPlayer player, ItemLike item, BlockPos pos) {
        return place(player, new ItemStack(item), pos);
    }

    /** Places the given stack (with its data) as place(player, item, pos) does. */
    static InteractionResult place(ServerPlayer player, ItemStack stack, BlockPos pos) {
        player.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 3.5);
        player.setYRot(180F);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return player.gameMode.useItemOn(player, player.level(), stack, InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atBottomCenterOf(pos), Direction.UP, pos.below(), false));
    }

    /** Feeds FE through the block's energy capability on that side, as a cable would; returns what it took. */
    static int energize(Level level, BlockPos pos, Direction side, int fe) {
        try (Transaction tx = Transaction.openRoot()) {
            int taken = level.getCapability(Capabilities.Energy.BLOCK, pos, side).insert(fe, tx);
            tx.commit();
            return taken;
        }
    }

    /** Right-clicks the block with what the player holds in the main hand. */
    static InteractionResult use(ServerPlayer player, BlockPos pos) {
        return player.gameMode.useItemOn(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    private StartedGame() {}
}
