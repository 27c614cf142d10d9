package dev.valdavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** The chunk area in front of a miner and the order its cursor walks it. */
class MiningAreaTest {
    @Test
    void areaInFrontFollowsFacingAndNegativeChunks() {
        assertEquals(new ChunkArea(16, 0, 63, 31), ChunkArea.inFront(5, 5, 1, 0, 2, 3));
        assertEquals(new ChunkArea(-16, -32, -1, -17), ChunkArea.inFront(-1, -1, 0, -1, 1, 1));
        assertThrows(IllegalArgumentException.class, () -> ChunkArea.inFront(0, 0, 1, 1, 1, 1));
    }

    @Test
    void cursorWalksTopLayerFirstAndCountsSectionSpans() {
        ChunkArea area = ChunkArea.containingChunk(3, 3);
        assertEquals(new MiningCursor.Cell(12, 99, 2), MiningCursor.cell(area, 100, 300));
        assertEquals(256 * 3, MiningCursor.total(area, 98, 100));
        // From the top of section 96..111 at y 100: the rest of that layer and four layers below.
        assertEquals(4 * 256 + 256, MiningCursor.emptySectionSpan(area, 100, 0, -64));
    }
}
