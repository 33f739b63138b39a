/*
 * Wraps a collection so that each call to next first reports, through the Action3, how many
 * elements were already returned out of the collection's size, and then returns the next element.
 */
package norterex;

import java.util.Collection;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

/** Iterates the items and shows on the progress how many of them are done before each next one. */
public final class ProgressIterable<T> implements Iterable<T> {
    @NotNull
    private final Collection<T> items;
    @NotNull
    private final Action3 progress;

    public ProgressIterable(@NotNull Collection<T> items, @NotNull Action3 progress) {
        this.items = items;
        this.progress = progress;
    }

    @NotNull
    @Override
    public Iterator<T> iterator() {
        final Iterator<T> iterator = items.iterator();
        final int size = items.size();
        return new Iterator<>() {
            private int count;

            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public T next() {
                // Progress is reported before advancing. For three items the calls are (0, 3), (1,
                // 3) and (2, 3); (3, 3) is never reported.
                progress.setProgress(count++, size);
                return iterator.next();
            }
        };
    }
}
