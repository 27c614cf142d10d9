// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

/** A client-side particle: moves by its speed each tick, slows by friction, falls by gravity, dies at its lifetime. */
public class Particle {
    protected final ClientLevel level;
    protected double xo, yo, zo, x, y, z, xd, yd, zd;
    protected int age, lifetime;
    protected float gravity, friction = 0.98F, rCol = 1, gCol = 1, bCol = 1, alpha = 1;
    protected boolean removed, hasPhysics = true;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        setPos(x, y, z);
        xo = x; yo = y; zo = z;
        lifetime = (int) (4.0F / (level.getRandom().nextFloat() * 0.9F + 0.1F));
    }

    protected Particle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        this(level, x, y, z);
        this.xd = xd; this.yd = yd; this.zd = zd;
    }

    public void tick() {
        xo = x; yo = y; zo = z;
        if (age++ >= lifetime) { remove(); return; }
        yd -= 0.04 * gravity;
        x += xd; y += yd; z += zd;
        xd *= friction; yd *= friction; zd *= friction;
    }

    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public Vec3 getPos() { return new Vec3(x, y, z); }
    public void setParticleSpeed(double xd, double yd, double zd) { this.xd = xd; this.yd = yd; this.zd = zd; }
    public Vec3 getSpeed() { return new Vec3(xd, yd, zd); }
    protected void setColor(float r, float g, float b) { rCol = r; gCol = g; bCol = b; }
    public int getColor() { return (int) (alpha * 255) << 24 | (int) (rCol * 255) << 16 | (int) (gCol * 255) << 8 | (int) (bCol * 255); }
    protected void setAlpha(float alpha) { this.alpha = alpha; }
    public void setLifetime(int lifetime) { this.lifetime = lifetime; }
    public int getLifetime() { return lifetime; }
    public int getAge() { return age; }
    public Particle scale(float scale) { return this; }
    /** Packed light at the particle; the stand-in has no light engine, so full sky light and no block light. */
    public int getLightCoords(float partialTick) { return 15 << 20; }
    public void remove() { removed = true; }
    public boolean isAlive() { return !removed; }
}
