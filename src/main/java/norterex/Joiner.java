package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Collection helpers: unions, sorted copies, first and last elements. Results are new, modifiable collections. */
public final class Joiner {
    private Joiner() {
    }

    @Nullable
    public static <T> T firstOrNull(@NotNull Iterable<T> items) {
        Iterator<T> iterator = items.iterator();
        return iterator.hasNext() ? iterator.next() : null;
    }

    @Nullable
    public static <T> T first(@NotNull Iterable<T> items) {
        return firstOrNull(items);
    }

    @Nullable
    public static <T> T last(@NotNull List<T> items) {
        return items.isEmpty() ? null : items.get(items.size() - 1);
    }

    /** The elements of all collections, in order of first occurrence, without repeats. */
    @SafeVarargs
    @NotNull
    public static <T> Set<T> union(@NotNull Collection<? extends T>... collections) {
        Set<T> result = new LinkedHashSet<>();
        for (Collection<? extends T> collection : collections) {
            result.addAll(collection);
        }
        return result;
    }

    @SafeVarargs
    @NotNull
    public static <T> Set<T> join(@NotNull Collection<? extends T>... collections) {
        return union(collections);
    }

    /** The elements of all collections, in order, repeats kept. */
    @SafeVarargs
    @NotNull
    public static <T> List<T> concat(@NotNull Collection<? extends T>... collections) {
        List<T> result = new ArrayList<>();
        for (Collection<? extends T> collection : collections) {
            result.addAll(collection);
        }
        return result;
    }

    /** The elements of {@code items} that are not in {@code excluded}. */
    @NotNull
    public static <T> Set<T> except(@NotNull Collection<? extends T> items, @NotNull Collection<?> excluded) {
        Set<T> result = new LinkedHashSet<>(items);
        result.removeAll(excluded);
        return result;
    }

    public static boolean intersects(@NotNull Collection<?> first, @NotNull Collection<?> second) {
        return !Collections.disjoint(first, second);
    }

    public static boolean containsAny(@NotNull Collection<?> items, @NotNull Collection<?> candidates) {
        return intersects(items, candidates);
    }

    /** A set of the non-null {@code items}. */
    @SafeVarargs
    @NotNull
    public static <T> Set<T> of(T... items) {
        Set<T> result = new LinkedHashSet<>();
        for (T item : items) {
            if (item != null) {
                result.add(item);
            }
        }
        return result;
    }

    @SafeVarargs
    @NotNull
    public static <T> Set<T> toSet(T first, T... more) {
        Set<T> result = new LinkedHashSet<>();
        result.add(first);
        Collections.addAll(result, more);
        return result;
    }

    @NotNull
    public static <T> Set<T> toSet(@NotNull T[] items) {
        Set<T> result = new LinkedHashSet<>();
        Collections.addAll(result, items);
        return result;
    }

    /** A list holding {@code item}, or an empty list for null. */
    @NotNull
    public static <T> List<T> listOf(@Nullable T item) {
        List<T> result = new ArrayList<>();
        if (item != null) {
            result.add(item);
        }
        return result;
    }

    @NotNull
    public static <T> List<T> asList(@NotNull Iterable<? extends T> items) {
        List<T> result = new ArrayList<>();
        for (T item : items) {
            result.add(item);
        }
        return result;
    }

    @NotNull
    public static <T> List<T> reversed(@NotNull List<? extends T> items) {
        List<T> result = new ArrayList<>(items);
        Collections.reverse(result);
        return result;
    }

    @NotNull
    public static <T> List<T> sorted(@NotNull Collection<? extends T> items, @Nullable Comparator<? super T> comparator) {
        List<T> result = new ArrayList<>(items);
        result.sort(comparator);
        return result;
    }

    /** Sorted by natural order. */
    @NotNull
    public static <T> List<T> sorted(@NotNull Collection<? extends T> items) {
        return sorted(items, null);
    }

    @NotNull
    public static <T> List<T> sortedList(@NotNull Collection<? extends T> items, @NotNull Comparator<? super T> comparator) {
        return sorted(items, comparator);
    }

    @NotNull
    public static <T> List<T> sort(@NotNull Collection<? extends T> items, @NotNull Comparator<? super T> comparator) {
        return sorted(items, comparator);
    }

    @NotNull
    public static <T> List<T> toSortedList(@NotNull Collection<? extends T> items) {
        return sorted(items, null);
    }

    @NotNull
    public static <T> List<T> filter(@NotNull Iterable<? extends T> items, @NotNull Predicate<? super T> predicate) {
        List<T> result = new ArrayList<>();
        for (T item : items) {
            if (predicate.test(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /** Maps each item; with {@code skipNulls} the null results are left out. */
    @NotNull
    public static <T, R> List<R> transform(@NotNull Iterable<? extends T> items, boolean skipNulls, @NotNull Function<? super T, ? extends R> mapper) {
        List<R> result = new ArrayList<>();
        for (T item : items) {
            R mapped = mapper.apply(item);
            if (mapped != null || !skipNulls) {
                result.add(mapped);
            }
        }
        return result;
    }

    @NotNull
    public static <T, R, C extends Collection<? super R>> C mapInto(@NotNull Iterable<? extends T> items, @NotNull Function<? super T, ? extends R> mapper, @NotNull C target) {
        for (T item : items) {
            target.add(mapper.apply(item));
        }
        return target;
    }

    @NotNull
    public static <T, R, C extends Collection<? super R>> C map(@NotNull Iterable<? extends T> items, @NotNull Function<? super T, ? extends R> mapper, @NotNull C target) {
        return mapInto(items, mapper, target);
    }

    public static <T> void addAll(@NotNull Collection<? super T> target, @NotNull Iterable<? extends T> items) {
        for (T item : items) {
            target.add(item);
        }
    }

    public static <T> void replaceContents(@NotNull Collection<T> target, @NotNull Collection<? extends T> items) {
        target.clear();
        target.addAll(items);
    }

    /**
     * Inserts {@code item} into {@code list}, which is sorted by {@code comparator}, keeping it sorted. An equal element
     * already there is replaced if {@code replace}, else the item goes in beside it. Returns the item's index.
     */
    public static <T> int binarySearch(@NotNull List<T> list, T item, @NotNull Comparator<? super T> comparator, boolean replace) {
        int index = Collections.binarySearch(list, item, comparator);
        if (index < 0) {
            index = -index - 1;
            list.add(index, item);
        } else if (replace) {
            list.set(index, item);
        } else {
            list.add(index, item);
        }
        return index;
    }
}
