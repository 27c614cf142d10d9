package dev.valdavik;

/**
 * One inclusive horizontal block area.
 */
public record ChunkArea(int minX, int minZ, int maxX, int maxZ) {

    /**
     * floorDiv rounds toward negative infinity, so block -1 falls in the chunk -16..-1 rather than
     * 0..15.
     */
    public static ChunkArea containingChunk(int blockX, int blockZ) {
        int minX = Math.floorDiv(blockX, 16) * 16;
        int minZ = Math.floorDiv(blockZ, 16) * 16;
        return new ChunkArea(minX, minZ, minX + 15, minZ + 15);
    }

    /**
     * Chunk-aligned area starting at the chunk directly in front of the given
     * block along the horizontal direction, extending {@code depth} chunks
     * forward and {@code width} chunks to the right of that direction.
     */
    public static ChunkArea inFront(
            int blockX, int blockZ, int directionX, int directionZ, int width, int depth) {
        // The direction must be a horizontal unit vector.
        if (Math.abs(directionX) + Math.abs(directionZ) != 1
                || width < 1 || depth < 1 || width > 128 || depth > 128) {
            throw new IllegalArgumentException("Horizontal direction and 1..128 chunk dimensions required");
        }
        int frontX = Math.floorDiv(blockX, 16) + directionX;
        int frontZ = Math.floorDiv(blockZ, 16) + directionZ;
        // Rotating the direction gives its right-hand side; facing north (0,-1) gives east (1,0).
        int rightX = -directionZ;
        int rightZ = directionX;
        int depthOffset = depth - 1;
        int widthOffset = width - 1;
        int oppositeX = frontX + directionX * depthOffset + rightX * widthOffset;
        int oppositeZ = frontZ + directionZ * depthOffset + rightZ * widthOffset;
        // Min and max are taken because the direction may point toward negative coordinates. For a
        // block at (5,5) facing east with width 2 and depth 3, the chunks run 1..3 on X and 0..1
        // on Z, giving blocks X 16..63 and Z 0..31.
        return new ChunkArea(Math.min(frontX, oppositeX) * 16,
                Math.min(frontZ, oppositeZ) * 16,
                Math.max(frontX, oppositeX) * 16 + 15,
                Math.max(frontZ, oppositeZ) * 16 + 15);
    }

    public boolean contains(int x, int z) {
        // Both bounds are inclusive.
        return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
    }
}
