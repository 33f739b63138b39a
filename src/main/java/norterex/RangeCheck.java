/*
 * Tests whether a value lies between two inclusive bounds; the three public methods give the same
 * answer under different names.
 */
package norterex;

/** Range tests; both bounds are inclusive. */
public final class RangeCheck {
    private RangeCheck() {
    }

    public static boolean inRange(long min, long value, long max) {
        // When min is greater than max, no value passes.
        return min <= value && value <= max;
    }

    public static boolean isInRange(long min, long value, long max) {
        return inRange(min, value, max);
    }

    public static boolean isWithin(long min, long value, long max) {
        return inRange(min, value, max);
    }
}
