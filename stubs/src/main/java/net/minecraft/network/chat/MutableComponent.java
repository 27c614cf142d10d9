// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    /**
     * Here %d counts as an argument, but the game accepts only %s and %% and shows any other
     * pattern untranslated.
     */
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([sd%])");
    final String text;
    final String key;
    final Object[] args;
    final Set<ChatFormatting> formats = EnumSet.noneOf(ChatFormatting.class);
    Integer color;
    final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text, String key, Object[] args) { this.text = text; this.key = key; this.args = args; }

    public MutableComponent withStyle(ChatFormatting... styles) {
        for (ChatFormatting f : styles) {
            if (f == ChatFormatting.RESET) { formats.clear(); color = null; }
            else if (f.isColor()) { formats.removeIf(ChatFormatting::isColor); formats.add(f); color = f.getColor(); }
            else formats.add(f);
        }
        return this;
    }
    public MutableComponent append(Component sibling) { siblings.add(sibling); return this; }

    public String getString() {
        StringBuilder sb = new StringBuilder(text != null ? text : resolve());
        for (Component c : siblings) sb.append(c.getString());
        return sb.toString();
    }

    private String resolve() {
        String pattern = Translations.get(key);
        if (pattern == null) pattern = key;
        Matcher m = ARG.matcher(pattern);
        StringBuilder sb = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String rep;
            if (m.group(2).equals("%")) rep = "%";
            else {
                int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                // Here an argument index outside args becomes an empty string, while the game
                // shows the whole pattern untranslated.
                Object a = i >= 0 && i < args.length ? args[i] : "";
                rep = a instanceof Component c ? c.getString() : String.valueOf(a);
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(rep));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    @Override public boolean equals(Object o) {
        return o instanceof MutableComponent c && Objects.equals(text, c.text) && Objects.equals(key, c.key) && Arrays.equals(args, c.args)
                && formats.equals(c.formats) && Objects.equals(color, c.color) && siblings.equals(c.siblings);
    }
    @Override public int hashCode() { return Objects.hash(text, key, formats, color, siblings); }
    @Override public String toString() { return getString(); }
}
