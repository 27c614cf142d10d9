// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.client.input;

/** A key press; key codes as GLFW numbers them (ENTER 257, BACKSPACE 259, ESCAPE 256, SPACE 32). */
public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {
    public static final int ENTER = 257, BACKSPACE = 259, ESCAPE = 256, SPACE = 32;
}
