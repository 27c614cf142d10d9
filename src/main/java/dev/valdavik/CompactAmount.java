/*
 * Prints ints below 100,000 in full, then truncated thousands with K, then M or G with one
 * truncated decimal; 1,250,000 gives 1.2M and 2,000,000 gives 2M.
 */
package dev.valdavik;

/** Abbreviates large counts for compact display. */
public final class CompactAmount {
    public static String of(int amount) {
        if (amount < 100_000) return Integer.toString(amount);
        if (amount < 1_000_000) return (amount / 1_000) + "K";
        int divisor = amount < 1_000_000_000 ? 1_000_000 : 1_000_000_000;
        String suffix = divisor == 1_000_000 ? "M" : "G";
        int whole = amount / divisor;
        long remainder = amount % divisor;
        int tenth = (int) (remainder * 10 / divisor);
        if (tenth == 0) return whole + suffix;
        return whole + "." + tenth + suffix;
    }

    private CompactAmount() {}
}
