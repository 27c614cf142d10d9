// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.nbt;

import java.util.Optional;

public record StringTag(String value) implements Tag {
    public static final TagType<StringTag> TYPE = new TagType<>(TAG_STRING, "STRING");
    public static StringTag valueOf(String value) { return new StringTag(value); }
    public TagType<StringTag> getType() { return TYPE; }
    public StringTag copy() { return this; }
    public Optional<String> asString() { return Optional.of(value); }
    @Override public String toString() { return quote(value); }

    /**
     * Always double quotes; the game may use single ones.
     */
    static String quote(String s) { return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }
}
