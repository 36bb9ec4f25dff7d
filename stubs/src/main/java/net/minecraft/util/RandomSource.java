// Stand-in for Minecraft's RandomSource: a source of random numbers (backed by java.util.Random).
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    float nextFloat();

    int nextInt(int bound);

    double nextDouble();

    static RandomSource create() {
        Random random = new Random();
        return new RandomSource() {
            @Override public float nextFloat() { return random.nextFloat(); }
            @Override public int nextInt(int bound) { return random.nextInt(bound); }
            @Override public double nextDouble() { return random.nextDouble(); }
        };
    }
}
