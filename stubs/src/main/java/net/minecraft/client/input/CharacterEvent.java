// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) implements InputWithModifiers {
    public String codepointAsString() { return Character.toString(codepoint); }
}
