package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** What an agent run action runs on: the selected commits and the selected branch, if any. */
record RunInfo(@NotNull List<CommitId> revisions, @Nullable BranchRef2 filter) {
    @NotNull
    List<CommitId> getRevisions() {
        return revisions;
    }

    @Nullable
    BranchRef2 getFilter() {
        return filter;
    }
}
