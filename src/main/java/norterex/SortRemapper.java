package norterex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Applies a preferred order of some entries to a sorted graph: the places of these entries are
 * filled with them in the preferred order; all other entries keep their place.
 */
final class SortRemapper {
    @NotNull
    static List remap(@NotNull List<GraphNode> sorted, @NotNull GraphSnapshot snapshot, @NotNull List<GraphNode> preferred) {
        if (preferred.isEmpty()) {
            return sorted;
        }
        Set<GraphNode> inSorted = new HashSet<>(sorted);
        List<GraphNode> present = new ArrayList<>();
        for (GraphNode node : preferred) {
            if (inSorted.contains(node)) {
                present.add(node);
            }
        }
        Set<GraphNode> moved = new HashSet<>(present);
        List<GraphNode> result = new ArrayList<>(sorted.size());
        int next = 0;
        for (GraphNode node : sorted) {
            result.add(moved.contains(node) ? present.get(next++) : node);
        }
        return result;
    }

    private SortRemapper() {
    }
}
