/*
 * nextInt returns 0 when n is below 2; nextSigned(3) returns -2 to 2.
 */
package engine;

import java.util.Random;

public final class RandomUtil {
    private static Random random = new Random();

    public static int nextInt(int n) {
        return n > 1 ? random.nextInt(n) : 0;
    }

    public static int nextSigned(int n) {
        return nextInt((n << 1) - 1) - (n - 1);
    }
}
