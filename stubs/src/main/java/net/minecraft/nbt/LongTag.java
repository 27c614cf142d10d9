// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.nbt;

public record LongTag(long value) implements NumericTag {
    public static final TagType<LongTag> TYPE = new TagType<>(TAG_LONG, "LONG");
    public static LongTag valueOf(long value) { return new LongTag(value); }
    public TagType<LongTag> getType() { return TYPE; }
    public LongTag copy() { return this; }
    public Number box() { return value; }
    @Override public String toString() { return value + "L"; }
}
