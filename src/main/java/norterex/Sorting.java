package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

public final class Sorting {
    private Sorting() {
    }

    /** A new list of the elements in the comparator's order. */
    @NotNull
    public static <T> List<T> sortedCopy(@NotNull Collection<? extends T> elements, @NotNull Comparator<? super T> comparator) {
        final List<T> copy = new ArrayList<>(elements);
        copy.sort(comparator);
        return copy;
    }
}
