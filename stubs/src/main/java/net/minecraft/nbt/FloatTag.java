// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.nbt;

public record FloatTag(float value) implements NumericTag {
    public static final TagType<FloatTag> TYPE = new TagType<>(TAG_FLOAT, "FLOAT");
    public static FloatTag valueOf(float value) { return new FloatTag(value); }
    public TagType<FloatTag> getType() { return TYPE; }
    public FloatTag copy() { return this; }
    public Number box() { return value; }
    @Override public String toString() { return value + "f"; }
}
