package dev.valdavik;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;

/** The teleporter spark: a sprite tinted per emission and drawn full-bright. */
public final class TeleporterGlowParticle extends SingleQuadParticle {
    TeleporterGlowParticle(ClientLevel level, double x, double y, double z, SpriteSet sprites) {
        super(level, x, y, z, sprites.get(level.getRandom()));
    }

    void tint(int rgb) {
        setColor((rgb >> 16 & 0xFF) / 255.0F, (rgb >> 8 & 0xFF) / 255.0F, (rgb & 0xFF) / 255.0F);
    }

    /** Full block and sky light, so the spark glows in the dark. */
    @Override public int getLightCoords(float partialTick) { return 0xF000F0; }
}
