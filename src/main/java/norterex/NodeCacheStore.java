/*
 * Maps each commit to its parent list for one repository layout, with every access locked on the
 * store. snapshot returns an immutable copy that later puts don't change.
 */
package norterex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The node cache of a repository (by its admin layout): each known commit with its parents. */
public final class NodeCacheStore {
    @NotNull
    private final RepositoryLayout layout;
    private final Map<CommitId, List<CommitId>> nodes = new HashMap<>();

    NodeCacheStore(@NotNull RepositoryLayout layout) {
        this.layout = layout;
    }

    @NotNull
    RepositoryLayout getLayout() {
        return layout;
    }

    synchronized void put(@NotNull CommitId commit, @NotNull List<CommitId> parents) {
        // List.copyOf stores an unmodifiable list that later changes to the caller's list don't
        // reach, and it throws on a null parent.
        nodes.put(commit, List.copyOf(parents));
    }

    @Nullable
    synchronized List<CommitId> get(@NotNull CommitId commit) {
        return nodes.get(commit);
    }

    @NotNull
    synchronized Map<CommitId, List<CommitId>> snapshot() {
        return Map.copyOf(nodes);
    }
}
