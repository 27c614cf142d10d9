// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.nbt;

public record ShortTag(short value) implements NumericTag {
    public static final TagType<ShortTag> TYPE = new TagType<>(TAG_SHORT, "SHORT");
    public static ShortTag valueOf(short value) { return new ShortTag(value); }
    public TagType<ShortTag> getType() { return TYPE; }
    public ShortTag copy() { return this; }
    public Number box() { return value; }
    @Override public String toString() { return value + "s"; }
}
