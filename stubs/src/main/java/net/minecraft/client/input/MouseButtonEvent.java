// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.client.input;

/** A mouse click at GUI coordinates; button 0 is left, 1 right. */
public record MouseButtonEvent(double x, double y, int button, int modifiers) implements InputWithModifiers {
    public MouseButtonEvent(double x, double y, int button) { this(x, y, button, 0); }
}
