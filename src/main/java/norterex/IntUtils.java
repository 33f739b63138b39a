/*
 * Small int helpers: the sign, a default for a null Integer, and the Euclidean distance between
 * two points truncated by the int cast.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

public final class IntUtils {
    private IntUtils() {
    }

    public static int signum(int value) {
        return Integer.signum(value);
    }

    public static int valueOr(@Nullable Integer value, int defaultValue) {
        return value != null ? value : defaultValue;
    }

    /** The distance between two points, rounded down. */
    public static int distance(int x1, int y1, int x2, int y2) {
        return (int) Math.hypot(x2 - x1, y2 - y1);
    }
}
