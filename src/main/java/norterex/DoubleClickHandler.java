package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Told of a double click (or Enter) on a commit row: the commit, the branch whose label was hit (or null), the row's
 * branch status and the data the row carries for its owner.
 */
public interface DoubleClickHandler {
    void notifyDoubleClick(@Nullable CommitId commitId, @Nullable BranchSnapshot branch, @NotNull BranchStatus status, @Nullable EntryExtra extra);
}
