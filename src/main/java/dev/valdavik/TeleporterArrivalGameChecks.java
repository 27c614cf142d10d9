/*
 * Game test that drives TeleporterTravel's arrival lock on the level's fake player. It plants a
 * lock flag and an anchor tag in persistent data, moves the player through a sequence of
 * positions, ticks travel after each move and asserts whether the lock holds. The earlier
 * position, velocity, ground flag and copies of any existing tags are saved and restored in the
 * finally block, so the fake player ends as it started even when a check fails.
 */
package dev.valdavik;

import java.util.UUID;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

public final class TeleporterArrivalGameChecks {
    /**
     * The test expects TeleporterTravel to read and clear these persistent-data keys, so they must
     * match the keys it uses.
     */
    private static final String LOCK = "valdavik:teleporter_arrival_lock";
    private static final String ANCHOR = "valdavik:teleporter_arrival_anchor";

    private TeleporterArrivalGameChecks() {
    }

    /**
     * AssertionError makes the game test fail with a message prefixed for this check.
     */
    private static void check(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError("Teleporter arrival: " + message);
        }
    }

    public static void run(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        FakePlayer player = FakePlayerFactory.getMinecraft(level);
        CompoundTag data = player.getPersistentData();
        Vec3 previousPosition = player.position();
        Vec3 previousVelocity = player.getDeltaMovement();
        boolean previousGround = player.onGround();
        // Saved tags are copied so later writes under the same keys cannot change the values to be
        // restored.
        Tag previousLock = data.get(LOCK);
        if (previousLock != null) {
            previousLock = previousLock.copy();
        }
        Tag previousAnchor = data.get(ANCHOR);
        if (previousAnchor != null) {
            previousAnchor = previousAnchor.copy();
        }

        // The anchor sits far out at half-block centers; y is capped at 240 and at 24 below the
        // level's top, e.g. a max Y of 320 gives 240.5.
        double x = 1048576.5D;
        double y = Math.min(240, level.getMaxY() - 24) + 0.5D;
        double z = 1048576.5D;
        CompoundTag anchor = new CompoundTag();
        anchor.putString("pad_id", UUID.randomUUID().toString());
        anchor.putString("dimension", level.dimension().identifier().toString());
        anchor.putDouble("x", x);
        anchor.putDouble("y", y);
        anchor.putDouble("z", z);
        try {
            // The lock and anchor are planted as if a teleport had just landed here, and the first
            // tick while standing on the anchor must keep the lock.
            data.putBoolean(LOCK, true);
            data.put(ANCHOR, anchor);
            player.setPos(x, y, z);
            player.setOnGround(true);
            TeleporterTravel.tickPlayer(player);
            check(TeleporterTravel.arrivalLocked(player),
                    "Standing at the destination remains latched");

            // Hopping or flying above the pad's footprint must keep the lock.
            for (double height : new double[]{1.0D, 2.5D, 4.0D, 12.0D}) {
                // Each height stays over the anchor's X and Z with the player off the ground.
                player.setPos(x, y + height, z);
                player.setOnGround(false);
                TeleporterTravel.tickPlayer(player);
                check(TeleporterTravel.arrivalLocked(player),
                        "A vertical hop or flight above the same footprint cannot rearm travel at height "
                                + height);
            }

            player.setPos(x, y, z);
            player.setOnGround(true);
            TeleporterTravel.tickPlayer(player);
            check(TeleporterTravel.arrivalLocked(player),
                    "Landing on the arrival pad remains locked after a high jump");

            // A partial overlap keeps the lock; only stepping fully off clears it.
            player.setPos(x + 0.70D, y + 3.0D, z);
            // The 0.70 offset leaves the player box still partly over the footprint.
            player.setOnGround(false);
            TeleporterTravel.tickPlayer(player);
            check(TeleporterTravel.arrivalLocked(player),
                    "Partial player-box overlap retains the arrival lock");
            // An offset of 2.0 clears the footprint, so travel must drop both the lock and the
            // anchor.
            player.setPos(x + 2.0D, y + 3.0D, z);
            TeleporterTravel.tickPlayer(player);
            check(!TeleporterTravel.arrivalLocked(player)
                            && !data.contains(ANCHOR),
                    "Fully stepping outside the footprint clears the lock and its anchor");

            // A fresh anchor copy is needed because the previous step removed the anchor.
            data.putBoolean(LOCK, true);
            data.put(ANCHOR, anchor.copy());
            // Half a block below the anchor height stands for descending past a pad that is no
            // longer there.
            player.setPos(x, y - 0.5D, z);
            TeleporterTravel.tickPlayer(player);
            check(!TeleporterTravel.arrivalLocked(player),
                    "Falling below a removed pad also clears a stale arrival lock");

            CompoundTag foreign = anchor.copy();
            // An anchor naming another dimension must clear the lock even at the exact anchor
            // position.
            foreign.putString("dimension", "valdavik:missing_arrival_dimension");
            data.putBoolean(LOCK, true);
            data.put(ANCHOR, foreign);
            player.setPos(x, y, z);
            TeleporterTravel.tickPlayer(player);
            check(!TeleporterTravel.arrivalLocked(player),
                    "Leaving the destination dimension clears the lock");
        } finally {
            // Test keys are removed first and then restored only if they existed before, so none
            // of the test's own tags are left behind.
            data.remove(LOCK);
            data.remove(ANCHOR);
            if (previousLock != null) {
                data.put(LOCK, previousLock);
            }
            if (previousAnchor != null) {
                data.put(ANCHOR, previousAnchor);
            }
            player.setPos(previousPosition);
            player.setDeltaMovement(previousVelocity);
            player.setOnGround(previousGround);
        }
        System.out.println("TELEPORTER ARRIVAL CHECKS PASSED: standing, vertical hops above two blocks, flight, landing, partial footprint overlap, horizontal step-off, removed-pad descent and dimension change; fake-player state restored");
    }
}
