// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.nbt;

public record IntTag(int value) implements NumericTag {
    public static final TagType<IntTag> TYPE = new TagType<>(TAG_INT, "INT");
    public static IntTag valueOf(int value) { return new IntTag(value); }
    public TagType<IntTag> getType() { return TYPE; }
    public IntTag copy() { return this; }
    public Number box() { return value; }
    @Override public String toString() { return value + ""; }
}
