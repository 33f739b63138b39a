package norterex;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Flags the nodes of special commits (HEAD with the stash, a pending operation's commit, merge
 * heads) so that the graph keeps them.
 */
interface CommitMarker {
    /**
     * Flags the marked commits among the given heads, each mapped to the node that shows it.
     */
    void apply(@NotNull Map<CommitId, ? extends CommitEntry> nodesByCommit);

    /**
     * Flags the node if it shows a marked commit.
     */
    default void mark(@NotNull GraphNode node) {
        CommitId id = node.getCommitId();
        if (id != null) {
            apply(Map.of(id, (CommitEntry) node));
        }
    }
}
