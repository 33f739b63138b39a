/*
 * Holds an immutable copy of a branch-to-commit map, so later changes to the map passed in don't
 * show through getRevisions.
 */
package norterex;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The commit each local branch points to.
 */
public final class BranchRevisions {
    @NotNull
    private final Map<BranchRef2, CommitId> revisions;

    BranchRevisions(@NotNull Map<BranchRef2, CommitId> revisions) {
        this.revisions = Map.copyOf(revisions);
    }

    @NotNull
    Map<BranchRef2, CommitId> getRevisions() {
        return revisions;
    }
}
