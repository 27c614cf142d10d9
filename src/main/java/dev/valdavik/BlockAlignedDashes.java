/*
 * Cursor splits a whole-block length into equal-width dashes, the first starting at 0 and the last
 * ending at the full length, spread as evenly as integer division allows.
 */
package dev.valdavik;

import java.util.NoSuchElementException;

/** Nearly even dash positions whose boundaries are all whole blocks. */
public final class BlockAlignedDashes {
  public static final class Cursor {
    private final int length, dash, count;
    private int index;

    public Cursor(int length, int dash, int gap) {
      if (length < 1 || dash < 1 || gap < 1) throw new IllegalArgumentException("Positive whole-block dash dimensions required");
      this.length = length;
      this.dash = dash;
      // Computed in long so sums near the int limit do not overflow. For example, length 20, dash
      // 4 and gap 2 give 22 / 6 = 3 dashes, and any result below 1 becomes 1.
      this.count = (int) Math.max(1L, ((long) length + gap) / ((long) dash + gap));
    }

    public boolean hasNext() { return this.index < this.count; }

    public Run next() {
      if (!hasNext()) throw new NoSuchElementException();
      // Starts are spread linearly over length - dash: with 20, 4 and 3 dashes they are 0, 8 and
      // 16, giving runs 0-4, 8-12 and 16-20.
      int start = this.count == 1 ? 0 : (int) ((long) this.index * (this.length - this.dash) / (this.count - 1));
      this.index++;
      // A single run covers the whole length, which can be longer or shorter than dash. For
      // example, length 5, dash 4 and gap 2 give one run from 0 to 5.
      return new Run(start, this.count == 1 ? this.length : start + this.dash);
    }
  }

  public record Run(int start, int end) {}

  private BlockAlignedDashes() {}
}
