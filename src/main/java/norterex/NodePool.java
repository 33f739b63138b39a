package norterex;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Reuses the ref maps of a {@link ChangeTracker}'s released states for new ones.
 */
final class NodePool {
    private final Deque<Map<BranchRef2, Integer>> free = new ArrayDeque<>();

    @NotNull
    Map<BranchRef2, Integer> take() {
        final Map<BranchRef2, Integer> map = free.poll();
        return map != null ? map : new HashMap<>();
    }

    void give(@NotNull Map<BranchRef2, Integer> map) {
        map.clear();
        free.push(map);
    }
}
