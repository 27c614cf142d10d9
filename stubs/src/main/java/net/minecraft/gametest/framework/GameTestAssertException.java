// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.gametest.framework;

/** Thrown by GameTestHelper.fail: the test stops and is reported failed with this message. */
public class GameTestAssertException extends RuntimeException {
    public GameTestAssertException(String message) {
        super(message);
    }
}
