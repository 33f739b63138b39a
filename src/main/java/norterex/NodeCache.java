package norterex;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The nodes of a commit walk by commit id: one {@link WalkNode} a commit, numbered in the order they were made.
 */
final class NodeCache {
    private final Map<CommitId, WalkNode> nodes = new HashMap<>();

    @NotNull
    WalkNode getOrCreate(@NotNull CommitId commitId) {
        return nodes.computeIfAbsent(commitId, id -> new WalkNode(id, nodes.size()));
    }

    @Nullable
    WalkNode getIfCached(@NotNull CommitId commitId) {
        return nodes.get(commitId);
    }

    /** The node of {@code commitId}, made if needed; null for no commit. */
    @Nullable
    WalkNode resolve(@Nullable CommitId commitId) {
        return commitId != null ? getOrCreate(commitId) : null;
    }

    /** What the cache's nodes belong to: the cache itself. */
    @NotNull
    Object getContext() {
        return this;
    }
}
