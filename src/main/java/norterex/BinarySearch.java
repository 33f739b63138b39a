package norterex;

import java.util.List;
import java.util.function.ToIntFunction;

import org.jetbrains.annotations.NotNull;

/** Binary search over a sorted list with a comparison of what is looked for against an element. */
final class BinarySearch {
    private BinarySearch() {
    }

    /** The first element of a non-empty sorted list. */
    static <T> T first(@NotNull List<T> list) {
        return list.get(0);
    }

    /** The last element of a non-empty sorted list. */
    static <T> T last(@NotNull List<T> list) {
        return list.get(list.size() - 1);
    }

    /**
     * The index of an element the comparison gives 0 for, or -1: it is positive when the looked-for value lies
     * before the element and negative when it lies after it.
     */
    static <T> int search(@NotNull List<T> list, @NotNull ToIntFunction<T> comparison) {
        int low = 0;
        int high = list.size() - 1;
        while (low <= high) {
            final int middle = (low + high) >>> 1;
            final int result = comparison.applyAsInt(list.get(middle));
            if (result == 0) {
                return middle;
            }
            if (result > 0) {
                high = middle - 1;
            } else {
                low = middle + 1;
            }
        }
        return -1;
    }
}
