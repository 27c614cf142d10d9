// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.nbt;

public record ByteTag(byte value) implements NumericTag {
    public static final TagType<ByteTag> TYPE = new TagType<>(TAG_BYTE, "BYTE");
    /**
     * New tag each call; the game reuses cached ones.
     */
    public static ByteTag valueOf(byte value) { return new ByteTag(value); }
    public TagType<ByteTag> getType() { return TYPE; }
    public ByteTag copy() { return this; }
    public Number box() { return value; }
    @Override public String toString() { return value + "b"; }
    public static final ByteTag ZERO = new ByteTag((byte) 0), ONE = new ByteTag((byte) 1);
    public static ByteTag valueOf(boolean value) { return value ? ONE : ZERO; }
}
