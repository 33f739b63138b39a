package norterex;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Orders the entries of a node index by their index, which the commit net keeps topological.
 */
final class TopoSorter {
    @NotNull
    static List sort(@NotNull NodeIndex sortable, @NotNull Comparator<Integer> order) {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < sortable.size(); i++) {
            indexes.add(i);
        }
        indexes.sort(order);
        return sortable.nodesOf(indexes);
    }

    private TopoSorter() {
    }
}
