/*
 * A static helper that compares two values by natural order when either may be null.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

public final class CompareUtil {
    private CompareUtil() {
    }

    /** Natural order, null before everything else. */
    public static <T extends Comparable<? super T>> int compare(@Nullable T a, @Nullable T b) {
        if (a == null || b == null) {
            // Two nulls give 0: compare(null, "a") is -1 and compare("a", null) is 1.
            return a == b ? 0 : a == null ? -1 : 1;
        }
        return a.compareTo(b);
    }
}
