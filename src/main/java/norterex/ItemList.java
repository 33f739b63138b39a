/*
 * Keeps a fixed array of strings, filled once by copying a varargs array or a collection, and
 * offers only reads by index plus content-based equality.
 */
package norterex;

import java.util.Arrays;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/** The lines of a text, each with its line separator. */
public final class ItemList {
    private final String[] items;

    private ItemList(@NotNull String[] items) {
        this.items = items;
    }

    @NotNull
    public static ItemList of(@NotNull String... items) {
        // The varargs array is cloned so that later changes to the caller's array don't alter this
        // list.
        return new ItemList(items.clone());
    }

    @NotNull
    public static ItemList copyOf(@NotNull Collection<String> items) {
        return new ItemList(items.toArray(new String[0]));
    }

    public int size() {
        return items.length;
    }

    public boolean isEmpty() {
        return items.length == 0;
    }

    @NotNull
    public String get(int index) {
        return items[index];
    }

    /**
     * Same element as get; an index outside 0 to size() - 1 throws ArrayIndexOutOfBoundsException.
     */
    @NotNull
    public String getLine(int index) {
        return items[index];
    }

    @Override
    public boolean equals(Object o) {
        // Two lists are equal when they hold equal strings in the same order; hashCode uses
        // Arrays.hashCode to match.
        return o instanceof ItemList other && Arrays.equals(items, other.items);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(items);
    }
}
