/*
 * Sets the forced flag on the nodes of the HEAD commit and of the commit the stash finder reports.
 */
package norterex;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Flags HEAD and the newest stash commit.
 */
final class HeadCommitMarker implements CommitMarker {
    @NotNull
    private final StashFinder stashFinder;
    @NotNull
    private final CommitId headCommitId;

    HeadCommitMarker(@NotNull StashFinder stashFinder, @NotNull CommitId headCommitId) {
        this.stashFinder = stashFinder;
        this.headCommitId = headCommitId;
    }

    @Override
    public void apply(@NotNull Map<CommitId, ? extends CommitEntry> nodesByCommit) {
        // A null stash id, or an id with no node in the map, is skipped.
        for (CommitId id : new CommitId[]{headCommitId, stashFinder.getCommitId()}) {
            CommitEntry node = id != null ? nodesByCommit.get(id) : null;
            if (node != null) {
                node.setForced(true);
            }
        }
    }
}
