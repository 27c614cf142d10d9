// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.network.chat;

/** A piece of chat text: literal text or a translation key (with arguments), plus formats and appended siblings. */
public interface Component {
    /** The plain text, with translations resolved. */
    String getString();

    static MutableComponent literal(String text) { return new MutableComponent(text, null, new Object[0]); }
    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(null, key, args); }
    static MutableComponent empty() { return literal(""); }
}
