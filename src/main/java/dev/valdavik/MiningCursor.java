/*
 * Turns a single integer cursor into block coordinates inside a chunk area, so a miner can walk
 * the area step by step. Within a layer x changes fastest, then z, and layers go downward from
 * maxY. The total methods give the step count, and emptySectionSpan says how far the cursor can
 * jump while staying in one chunk section.
 */
package dev.valdavik;

public final class MiningCursor
{
    public record Cell(int x, int y, int z) {}
    /**
     * With width 32 and depth 16 a layer is 512 cells. Cursor 545 gives x=minX+1, y=maxY-1 and
     * z=minZ+(17%16)=minZ+1.
     */
    public static Cell cell(ChunkArea area, int maxY, int cursor)
    {
        int width = area.maxX() - area.minX() + 1;
        int depth = area.maxZ() - area.minZ() + 1;
        return new Cell(
                area.minX() + cursor % width,
                maxY - cursor / (width * depth),
                area.minZ() + cursor / width % depth
        );
    }
    public static int layerSize(ChunkArea area) { return (area.maxX() - area.minX() + 1) * (area.maxZ() - area.minZ() + 1); }
    /**
     * multiplyExact throws ArithmeticException rather than wrapping when the count exceeds int
     * range.
     */
    public static int total(ChunkArea area, int minY, int maxY) { return Math.multiplyExact(maxY - minY + 1, layerSize(area)); }
    public static int total(int minY, int maxY) { return Math.multiplyExact(maxY - minY + 1, 256); }
    // Number of cursor steps that stay inside the current chunk section from the given cursor
    public static int emptySectionSpan(ChunkArea area, int startY, int cursor, int minY)
    {
        Cell cell = cell(area, startY, cursor); int width = area.maxX() - area.minX() + 1; int depth = area.maxZ() - area.minZ() + 1;
        // In a single 16x16 chunk area a layer is 256 steps. The span is the rest of this layer
        // plus every full layer down to the section floor, which is never below minY. For example,
        // y=37 (floor 32) with cursor%256=10 gives 5*256+246.
        if (width == 16 && depth == 16)
        {
            int bottom = Math.max(minY, Math.floorDiv(cell.y(), 16) * 16);
            return (cell.y() - bottom) * 256 + 256 - cursor % 256;
        }
        // When the area is one chunk wide, the span is the rest of this row plus the whole rows
        // left before the chunk or the area ends in z.
        if (width == 16) return (Math.min(area.maxZ() - cell.z() + 1, 16 - Math.floorMod(cell.z(), 16)) - 1) * 16 + (16 - Math.floorMod(cell.x(), 16));
        // Otherwise the span only runs to the end of the row, within this chunk and the area.
        return Math.min(area.maxX() - cell.x() + 1, 16 - Math.floorMod(cell.x(), 16));
    }
    private MiningCursor() {}
}
