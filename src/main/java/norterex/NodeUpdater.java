package norterex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Updates a node cache: reads the commits it is missing (the roots' and the given ones) with their parents from the
 * repository, and hands out snapshots of it.
 */
public final class NodeUpdater {
    @NotNull
    private final NodeCacheStore store;
    @NotNull
    private final NodeRoots roots;

    public NodeUpdater(@NotNull NodeCacheStore store, @NotNull NodeRoots roots) {
        this.store = store;
        this.roots = roots;
    }

    public void visit(@NotNull NodeVisitor visitor) {
        visitor.visit(build());
    }

    /** Reads the given commits and the roots the cache does not know yet; the filter is told nothing (no log context). */
    public void updateNodes(@NotNull Set commits, @NotNull CommitInfoProvider provider, @Nullable NodeFilter filter) throws RepositoryException {
        Set<CommitId> missing = new HashSet<>(roots.getCommits());
        for (Object commit : commits) {
            if (commit instanceof CommitId id) {
                missing.add(id);
            }
        }
        Repository6 repository = provider.getLayout();
        for (CommitId commit : missing) {
            if (store.get(commit) != null) {
                continue;
            }
            Commit2 data = repository.readTreeOrNull(commit);
            if (data != null) {
                store.put(commit, new ArrayList<>(data.getParents()));
            }
        }
    }

    @NotNull
    public Nodes build() {
        return new Nodes(store.snapshot());
    }
}
