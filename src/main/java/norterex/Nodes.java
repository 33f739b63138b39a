package norterex;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A snapshot of a node cache: the known commits with their parents. */
public final class Nodes {
    @NotNull
    private final Map<CommitId, List<CommitId>> nodes;

    Nodes(@NotNull Map<CommitId, List<CommitId>> nodes) {
        this.nodes = nodes;
    }

    /** The commit's parents, or null when the cache does not know the commit. */
    @Nullable
    public List<CommitId> getNode(@NotNull CommitId commit) {
        return nodes.get(commit);
    }
}
