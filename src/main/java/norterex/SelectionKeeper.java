package norterex;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

/** Carries a list's selection over to its new items: the items with the keys of the selected ones stay selected. */
final class SelectionKeeper {
    private SelectionKeeper() {
    }

    /** If none of the selected items is left, the new item at the place of the first selected one is selected instead. */
    static <T> Set<T> keepSelection(@NotNull List<T> oldItems, @NotNull Set<T> selected, @NotNull List<T> newItems,
                                    @NotNull Function<T, Object> keyOf) {
        Set<Object> keys = new HashSet<>();
        for (T item : selected) {
            keys.add(keyOf.apply(item));
        }
        Set<T> result = new HashSet<>();
        for (T item : newItems) {
            if (keys.contains(keyOf.apply(item))) {
                result.add(item);
            }
        }
        if (result.isEmpty() && !selected.isEmpty() && !newItems.isEmpty()) {
            int index = -1;
            for (int i = 0; i < oldItems.size() && index < 0; i++) {
                if (selected.contains(oldItems.get(i))) {
                    index = i;
                }
            }
            if (index >= 0) {
                result.add(newItems.get(Math.min(index, newItems.size() - 1)));
            }
        }
        return result;
    }

    /**
     * Like {@link #keepSelection}, but with {@code keepPosition} false only the items whose keys were selected stay
     * selected: a tree whose selected node is gone selects nothing rather than a neighbour.
     */
    static <T> Set<T> keepTreeSelection(@NotNull List<T> oldItems, @NotNull Set<T> selected, @NotNull List<T> newItems,
                                        boolean keepPosition, @NotNull Function<T, Object> keyOf) {
        if (keepPosition) {
            return keepSelection(oldItems, selected, newItems, keyOf);
        }
        Set<Object> keys = new HashSet<>();
        for (T item : selected) {
            keys.add(keyOf.apply(item));
        }
        Set<T> result = new HashSet<>();
        for (T item : newItems) {
            if (keys.contains(keyOf.apply(item))) {
                result.add(item);
            }
        }
        return result;
    }
}
