// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.nbt;

public record DoubleTag(double value) implements NumericTag {
    public static final TagType<DoubleTag> TYPE = new TagType<>(TAG_DOUBLE, "DOUBLE");
    public static DoubleTag valueOf(double value) { return new DoubleTag(value); }
    public TagType<DoubleTag> getType() { return TYPE; }
    public DoubleTag copy() { return this; }
    public Number box() { return value; }
    @Override public String toString() { return value + "d"; }
}
