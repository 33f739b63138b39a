package norterex;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The state a {@link ChangeTracker} carries from a commit to the commits below it: the refs that reach the commit, each
 * with the visit count at which it was met. (The present {@link NodeState} is a file's LFS state, another thing.)
 * <p>
 * A state passed on to a first parent is shared; each node holding it activates it, and it ends when its last holder
 * finishes.
 */
final class TrackedNodeState {
    @NotNull
    private final CommitId node;
    @NotNull
    private final NodePool pool;
    @NotNull
    private Map<BranchRef2, Integer> dependencies;
    private int holders;
    private boolean activated;

    private TrackedNodeState(@NotNull CommitId node, @NotNull NodePool pool, @NotNull Map<BranchRef2, Integer> dependencies) {
        this.node = node;
        this.pool = pool;
        this.dependencies = dependencies;
    }

    /** A new state for a commit a ref points at. */
    @NotNull
    static TrackedNodeState create(@NotNull CommitId node, @NotNull TraversalOptions options, @NotNull TraversalLimits limits,
                                   @NotNull Map cache, @NotNull NodePool pool) {
        return new TrackedNodeState(node, pool, pool.take());
    }

    /** A state for a commit reached from {@code parent} over a side edge: it starts with the parent's refs. */
    @NotNull
    static TrackedNodeState create(@NotNull CommitId node, @NotNull TrackedNodeState parent, @NotNull NodePool pool) {
        final Map<BranchRef2, Integer> dependencies = pool.take();
        dependencies.putAll(parent.dependencies);
        return new TrackedNodeState(node, pool, dependencies);
    }

    /** Records that {@code ref} reaches this state's commits; the earliest visit count is kept. */
    void addDependency(@NotNull BranchRef2 ref, int counter) {
        dependencies.merge(ref, counter, Math::min);
    }

    /** A node holds this state (again). */
    void activate() {
        holders++;
        activated = true;
    }

    /** Takes the refs of {@code other} into this state ({@code shared}: other reaches this commit over its first parent; the refs are the same either way). */
    void merge(@NotNull TrackedNodeState other, boolean shared) {
        if (other == this) {
            return;
        }
        other.dependencies.forEach((ref, counter) -> addDependency(ref, counter));
    }

    /** A node holding this state is done. */
    void finish() {
        holders--;
    }

    /** Whether this state counted as active until its last holder finished just now. */
    boolean isActive() {
        return activated && holders == 0;
    }

    /** The refs that reach the state's commits, as they are now. */
    @NotNull
    NodeSnapshot snapshot() {
        return new NodeSnapshot(node, Map.copyOf(dependencies));
    }

    /** The state is no longer needed: its map goes back to the pool. */
    void release() {
        pool.give(dependencies);
        dependencies = new HashMap<>();
    }
}
