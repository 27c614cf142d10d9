// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;

/** A client-side particle: moves by its speed each tick and is removed at the end of its lifetime. */
public class Particle {
    /** The stand-in's own lifetime of every particle, in ticks. */
    private static final int LIFETIME = 20;

    protected double x, y, z, xd, yd, zd;
    protected int age;
    protected float rCol = 1, gCol = 1, bCol = 1;
    protected boolean removed;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.x = x; this.y = y; this.z = z;
    }

    protected Particle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        this(level, x, y, z);
        setParticleSpeed(xd, yd, zd);
    }

    public void tick() {
        if (age++ >= LIFETIME) { remove(); return; }
        x += xd; y += yd; z += zd;
    }

    public void setParticleSpeed(double xd, double yd, double zd) { this.xd = xd; this.yd = yd; this.zd = zd; }
    protected void setColor(float r, float g, float b) { rCol = r; gCol = g; bCol = b; }
    /** Opaque ARGB of the particle's color. */
    public int getColor() { return 0xFF << 24 | (int) (rCol * 255) << 16 | (int) (gCol * 255) << 8 | (int) (bCol * 255); }
    /** Packed light at the particle; the stand-in has no light engine, so full sky light and no block light. */
    public int getLightCoords(float partialTick) { return BlockEntityRenderState.FULL_SKY; }
    public void remove() { removed = true; }
    public boolean isAlive() { return !removed; }
}
