/*
 * The largest of one or more longs; with no others, it returns first.
 */
package norterex;

final class Numbers {
    private Numbers() {
    }

    static long max(long first, long... others) {
        long max = first;
        for (long value : others) {
            max = Math.max(max, value);
        }
        return max;
    }
}
