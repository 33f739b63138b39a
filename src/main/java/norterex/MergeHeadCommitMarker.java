/*
 * Marks the commits of a merge in progress as forced in the log's node map, ignoring any id that
 * has no node there.
 */
package norterex;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Flags the heads of a merge in progress.
 */
final class MergeHeadCommitMarker implements CommitMarker {
    @NotNull
    private final List<CommitId> mergeHeads;

    MergeHeadCommitMarker(@NotNull List<CommitId> mergeHeads) {
        // List.copyOf keeps the ids as given at construction and rejects null elements.
        this.mergeHeads = List.copyOf(mergeHeads);
    }

    @Override
    public void apply(@NotNull Map<CommitId, ? extends CommitEntry> nodesByCommit) {
        for (CommitId id : mergeHeads) {
            CommitEntry node = nodesByCommit.get(id);
            if (node != null) {
                node.setForced(true);
            }
        }
    }
}
