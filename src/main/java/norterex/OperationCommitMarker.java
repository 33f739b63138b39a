package norterex;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Flags the commit a pending rebase, cherry-pick or revert is working on.
 */
final class OperationCommitMarker implements CommitMarker {
    @NotNull
    private final OperationData data;

    OperationCommitMarker(@NotNull OperationData data) {
        this.data = data;
    }

    @Override
    public void apply(@NotNull Map<CommitId, ? extends CommitEntry> nodesByCommit) {
        CommitEntry node = data.getCommitId() != null ? nodesByCommit.get(data.getCommitId()) : null;
        if (node != null) {
            node.setForced(true);
        }
    }
}
