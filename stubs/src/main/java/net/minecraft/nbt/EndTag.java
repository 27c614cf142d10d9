// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.nbt;

/** The empty value. */
public final class EndTag implements Tag {
    public static final TagType<EndTag> TYPE = new TagType<>(TAG_END, "END");
    public static final EndTag INSTANCE = new EndTag();
    private EndTag() {}
    public TagType<EndTag> getType() { return TYPE; }
    public EndTag copy() { return this; }
    @Override public String toString() { return "END"; }
}
