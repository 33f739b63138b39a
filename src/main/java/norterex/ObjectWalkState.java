package norterex;

import java.util.Comparator;
import java.util.HashSet;
import java.util.PriorityQueue;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The state of a commit walk: the commits seen and those still to return.
 */
public final class ObjectWalkState {
    @NotNull final ObjectStore store;
    final Set<CommitId> seen = new HashSet<>();
    final PriorityQueue<Commit2> queue = new PriorityQueue<>(
        Comparator.comparingLong((Commit2 commit) -> commit.getCommitter() != null ? commit.getCommitter().getDate().getTime() : 0).reversed());

    public ObjectWalkState(@NotNull ObjectStore store) {
        this.store = store;
    }
}
