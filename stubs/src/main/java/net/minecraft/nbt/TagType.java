// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.nbt;

public record TagType<T extends Tag>(byte id, String name) {
    @Override public String toString() { return name; }
}
