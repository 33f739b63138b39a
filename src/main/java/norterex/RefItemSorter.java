package norterex;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** The order of a graph row's ref labels: a detached HEAD first, then the refs by name (local branches, remote branches, tags). */
final class RefItemSorter {
    private RefItemSorter() {
    }

    @NotNull
    static List<RefItem> sort(@NotNull List<RefItem> items) {
        final List<RefItem> sorted = new ArrayList<>(items);
        sorted.sort(Comparator.comparing((RefItem item) -> !item.getRef().isHead()).thenComparing(RefItem::getRef));
        return sorted;
    }
}
