// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.world.entity;

import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** A thing in a level: position, motion, rotation, box. No physics beyond a server player's plain vertical step (ServerPlayer); onGround is what was set. */
public abstract class Entity {
    private Level level;
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot, xRot;
    private boolean onGround, shiftKeyDown, removed;
    /**
     * Nothing in this stub changes the pose, so it stays STANDING and pose-dependent sizes such as
     * crouching are never used; in the game the pose follows crouching, swimming and the like.
     */
    private Pose pose = Pose.STANDING;
    public double fallDistance;
    public boolean hurtMarked;
    protected UUID uuid = UUID.randomUUID();
    private CompoundTag persistentData;
    private final EntityDimensions dimensions;

    protected Entity(Level level, EntityDimensions dimensions) {
        this.level = level;
        this.dimensions = dimensions;
    }

    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public BlockPos blockPosition() { return BlockPos.containing(position.x, position.y, position.z); }
    public void setPos(double x, double y, double z) { position = new Vec3(x, y, z); }
    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { deltaMovement = motion; }
    public void setDeltaMovement(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public float getYRot() { return yRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public float getXRot() { return xRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    public Pose getPose() { return pose; }
    public EntityDimensions getDimensions(Pose pose) { return dimensions; }
    public AABB getBoundingBox() { return getDimensions(pose).makeBoundingBox(position); }
    public float getBbWidth() { return getDimensions(pose).width(); }
    public float getBbHeight() { return getDimensions(pose).height(); }
    public float getEyeHeight() { return getBbHeight() * 0.85F; }
    public double getEyeY() { return position.y + getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(position.x, getEyeY(), position.z); }
    public Vec3 getLookAngle() {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }
    public UUID getUUID() { return uuid; }
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }
    public boolean isAlive() { return !removed; }
    public boolean isRemoved() { return removed; }
    public void discard() { removed = true; }
    /**
     * Always false in this stub, which has no riding; in the game this is true while the entity
     * sits on a vehicle.
     */
    public boolean isPassenger() { return false; }
    public boolean isSpectator() { return false; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { shiftKeyDown = down; }

    /** Horizontal facing from the yaw: 0 south, 90 west, 180 north, 270 east. */
    public Direction getDirection() {
        return switch (Math.floorMod((int) Math.floor(yRot / 90.0 + 0.5), 4)) {
            case 0 -> Direction.SOUTH; case 1 -> Direction.WEST; case 2 -> Direction.NORTH; default -> Direction.EAST;
        };
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = position.x - x, dy = position.y - y, dz = position.z - z;
        return dx * dx + dy * dy + dz * dz;
    }
    public double distanceToSqr(Vec3 pos) { return distanceToSqr(pos.x, pos.y, pos.z); }
    public double distanceToSqr(Entity other) { return distanceToSqr(other.position); }

    public void teleportTo(double x, double y, double z) { setPos(x, y, z); }

    /** Moves to the target level and position; relative flags add the current value. */
    public boolean teleportTo(ServerLevel target, double x, double y, double z, Set<Relative> relative, float yRot, float xRot, boolean setCamera) {
        if (relative.contains(Relative.X)) x += getX();
        if (relative.contains(Relative.Y)) y += getY();
        if (relative.contains(Relative.Z)) z += getZ();
        if (relative.contains(Relative.Y_ROT)) yRot += this.yRot;
        if (relative.contains(Relative.X_ROT)) xRot += this.xRot;
        if (target != level) changeLevel(target);
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(Math.clamp(xRot, -90.0F, 90.0F));
        return true;
    }

    /**
     * Only swaps the level reference, so the entity is not taken out of the old level's entities
     * or added to the target's; the game moves it between levels.
     */
    protected void changeLevel(ServerLevel target) { level = target; }

    /**
     * Does nothing here; the game's tick runs the per-tick base update, such as fire, falling and
     * portals.
     */
    public void tick() {}
}
