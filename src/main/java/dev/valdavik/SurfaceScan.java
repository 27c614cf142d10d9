/*
 * Scans a width-by-depth grid by asking columnTop for each (x, z) in row-major order and keeps the
 * highest height with its index z·width+x. For example, the top at x=3, z=2 on a 16-wide grid
 * gives offset 35. Ties keep the earlier column. The one-argument form scans 16×16.
 */
package dev.valdavik;

import java.util.function.IntBinaryOperator;

public final class SurfaceScan {

    public record Result(
            int topY,
            int firstOffset) {
    }

    public static Result highest(
            int fallbackY,
            IntBinaryOperator columnTop) {
        return highest(
                16,
                16,
                fallbackY,
                columnTop);
    }

    public static Result highest(
            int width,
            int depth,
            int fallbackY,
            IntBinaryOperator columnTop) {
        // Starting just below fallbackY means any column at or above fallbackY wins; if none does,
        // the result is fallbackY−1 with offset 0.
        int topY = fallbackY - 1;
        int firstOffset = 0;

        for (int z = 0; z < depth; z++) {
            for (int x = 0; x < width; x++) {
                int top = columnTop
                        .applyAsInt(x, z);

                if (top > topY) {
                    topY = top;
                    firstOffset = z * width + x;
                }
            }
        }

        return new Result(
                topY,
                firstOffset);
    }

    private SurfaceScan() {
    }
}
