package unnamed;

import java.util.Random;

/**
 * The program's one random source, set up by GameController.init.
 */
public final class Rand {
    public static Random random = new Random();

    /**
     * Returns a number from 0 to n - 1.
     */
    public static int nextInt(int n) {
        return random.nextInt(n);
    }
}
