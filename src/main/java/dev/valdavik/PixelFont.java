/*
 * Draws short text as a blocky bitmap font by filling one-pixel rectangles, without going through
 * the regular font renderer. Each character is looked up in a fixed table of five-row bit
 * patterns, and every '1' cell becomes a single filled pixel at the pen position. The pen then
 * moves right by the glyph's width plus a one-pixel gap. Output depends only on the text, the
 * origin and the colour.
 */
package dev.valdavik;

import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Tiny deterministic pixel font drawn with fills; not the normal Minecraft font path. */
public final class PixelFont {
    /**
     * Each glyph is five strings of '0' and '1', one per row from top to bottom. A '1' is a filled
     * pixel. All rows of one glyph have the same length, which is that glyph's width: most are
     * three columns wide, a few are four or five, and a few are one. Only upper-case letters,
     * digits, space and a handful of punctuation marks have entries.
     */
    private static final Map<Character, String[]> GLYPHS = Map.ofEntries(
            Map.entry('A', new String[] {"010", "101", "111", "101", "101"}), Map.entry('B', new String[] {"110", "101", "110", "101", "110"}),
            Map.entry('C', new String[] {"011", "100", "100", "100", "011"}), Map.entry('D', new String[] {"110", "101", "101", "101", "110"}),
            Map.entry('E', new String[] {"111", "100", "110", "100", "111"}), Map.entry('F', new String[] {"111", "100", "110", "100", "100"}),
            Map.entry('G', new String[] {"011", "100", "101", "101", "011"}), Map.entry('H', new String[] {"101", "101", "111", "101", "101"}),
            Map.entry('I', new String[] {"111", "010", "010", "010", "111"}), Map.entry('J', new String[] {"001", "001", "001", "101", "010"}),
            Map.entry('K', new String[] {"101", "101", "110", "101", "101"}), Map.entry('L', new String[] {"100", "100", "100", "100", "111"}),
            Map.entry('M', new String[] {"10001", "11011", "10101", "10001", "10001"}), Map.entry('N', new String[] {"1001", "1101", "1011", "1001", "1001"}),
            Map.entry('O', new String[] {"010", "101", "101", "101", "010"}), Map.entry('P', new String[] {"110", "101", "110", "100", "100"}),
            Map.entry('Q', new String[] {"010", "101", "101", "011", "001"}), Map.entry('R', new String[] {"110", "101", "110", "101", "101"}),
            Map.entry('S', new String[] {"011", "100", "010", "001", "110"}), Map.entry('T', new String[] {"111", "010", "010", "010", "010"}),
            Map.entry('U', new String[] {"101", "101", "101", "101", "111"}), Map.entry('V', new String[] {"101", "101", "101", "101", "010"}),
            Map.entry('W', new String[] {"10001", "10001", "10101", "11011", "10001"}), Map.entry('X', new String[] {"101", "101", "010", "101", "101"}),
            Map.entry('Y', new String[] {"101", "101", "010", "010", "010"}), Map.entry('Z', new String[] {"111", "001", "010", "100", "111"}),
            Map.entry('0', new String[] {"111", "101", "101", "101", "111"}), Map.entry('1', new String[] {"010", "110", "010", "010", "111"}),
            Map.entry('2', new String[] {"110", "001", "010", "100", "111"}), Map.entry('3', new String[] {"110", "001", "010", "001", "110"}),
            Map.entry('4', new String[] {"101", "101", "111", "001", "001"}), Map.entry('5', new String[] {"111", "100", "110", "001", "110"}),
            Map.entry('6', new String[] {"011", "100", "111", "101", "111"}), Map.entry('7', new String[] {"111", "001", "010", "010", "010"}),
            Map.entry('8', new String[] {"111", "101", "111", "101", "111"}), Map.entry('9', new String[] {"111", "101", "111", "001", "110"}),
            Map.entry(' ', new String[] {"0", "0", "0", "0", "0"}), Map.entry('.', new String[] {"0", "0", "0", "0", "1"}),
            Map.entry(':', new String[] {"0", "1", "0", "1", "0"}), Map.entry('/', new String[] {"001", "001", "010", "100", "100"}),
            Map.entry('-', new String[] {"000", "000", "111", "000", "000"}), Map.entry('+', new String[] {"000", "010", "111", "010", "000"}),
            Map.entry('%', new String[] {"101", "001", "010", "100", "101"}), Map.entry('<', new String[] {"001", "010", "100", "010", "001"}),
            Map.entry('>', new String[] {"100", "010", "001", "010", "100"}));

    /**
     * Draws text with its top-left pixel at (x, y) and advances x locally per character, so the
     * caller's coordinates are unchanged. A null text throws when toCharArray is called.
     */
    public static void draw(GuiGraphicsExtractor g, int x, int y, String text, int color) {
        for (char raw : text.toCharArray()) {
            // Any character without an entry, such as a lower-case letter, falls back to the blank
            // one-column space glyph. It draws nothing but still advances the pen by 2.
            String[] glyph = GLYPHS.getOrDefault(raw, GLYPHS.get(' '));
            for (int row = 0; row < 5; row++) {
                // The row loop is fixed at 5 because every table entry has exactly five rows; the
                // column bound comes from the row itself, so narrow and wide glyphs share the same
                // loop.
                for (int col = 0; col < glyph[row].length(); col++) if (glyph[row].charAt(col) == '1')
                    g.fill(x + col, y + row, x + col + 1, y + row + 1, color);
            }
            // The step is the width plus one pixel of spacing. For example, "A1" drawn at x = 10
            // puts 'A' in columns 10–12 and '1' in columns 14–16.
            x += glyph[0].length() + 1;
        }
    }
    /**
     * A private constructor keeps this static-only helper from being instantiated.
     */
    private PixelFont() {}
}
