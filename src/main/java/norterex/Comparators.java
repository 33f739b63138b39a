package norterex;

import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

/** Comparators made from others. */
public final class Comparators {
    private Comparators() {
    }

    /** Orders the objects the filter accepts first, each group by the comparator. */
    @NotNull
    public static <T> Comparator<T> filtered(@NotNull AbstractFilter filter, @NotNull Comparator<? super T> comparator) {
        return (a, b) -> {
            final boolean acceptsA = filter.accepts(a);
            if (acceptsA != filter.accepts(b)) {
                return acceptsA ? -1 : 1;
            }
            return comparator.compare(a, b);
        };
    }
}
