// Stand-in for Minecraft 1.21.11 (the game), written from the mod's calls.
package net.minecraft.util;

import java.util.Random;

/** A seedable random number source. */
public interface RandomSource {
    static RandomSource create() { return create(System.nanoTime() ^ Thread.currentThread().threadId() * 0x9E3779B97F4A7C15L); }
    static RandomSource create(long seed) { return new Simple(seed); }

    void setSeed(long seed);
    int nextInt();
    int nextInt(int bound);
    long nextLong();
    float nextFloat();
    double nextDouble();

    /** Backed by java.util.Random (a 48-bit linear congruential generator). */
    final class Simple implements RandomSource {
        private final Random random;
        Simple(long seed) { random = new Random(seed); }
        public void setSeed(long seed) { random.setSeed(seed); }
        public int nextInt() { return random.nextInt(); }
        public int nextInt(int bound) { return random.nextInt(bound); }
        public long nextLong() { return random.nextLong(); }
        public float nextFloat() { return random.nextFloat(); }
        public double nextDouble() { return random.nextDouble(); }
    }
}
