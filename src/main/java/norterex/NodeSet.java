/*
 * Keeps a set of CommitEntry node keys. An entry counts as present if its own key, or the key of
 * any directly linked child or parent, is stored. Removal walks through children and parents, so
 * one call drops a whole connected group of stored keys.
 */
package norterex;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

final class NodeSet {
    private final Set nodes = new HashSet();

    boolean addAllNodes(@NotNull Set other) {
        return nodes.addAll(other);
    }

    boolean containsNode(@NotNull CommitEntry entry) {
        if (nodes.contains(entry.getNodeKey())) {
            return true;
        }
        for (CommitEntry child : (Set<CommitEntry>) Joiner.union(new Collection[]{entry.getParents(), entry.getChildren()})) {
            if (nodes.contains(child.getNodeKey())) {
                return true;
            }
        }
        return false;
    }

    // Removes the entry's key and, transitively, the keys of all linked entries that were still present.
    boolean removeNodeClosure(@NotNull CommitEntry entry) {
        // The walk only expands from entries whose key was actually removed, and each key can be
        // removed at most once, so cycles end and absent keys stop the spread.
        boolean removed = nodes.remove(entry.getNodeKey());
        Deque queue = new ArrayDeque(Joiner.union(new Collection[]{entry.getParents(), entry.getChildren()}));
        while (!queue.isEmpty()) {
            CommitEntry child = (CommitEntry) queue.removeFirst();
            if (!nodes.remove(child.getNodeKey())) {
                continue;
            }
            removed = true;
            queue.addAll(child.getParents());
            queue.addAll(child.getChildren());
        }
        return removed;
    }

    @NotNull
    Set getNodes() {
        // Callers get an immutable copy, so later adds or removals do not show through it.
        return Set.copyOf(nodes);
    }

    void clearNodes() {
        nodes.clear();
    }
}
