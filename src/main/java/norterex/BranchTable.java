package norterex;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The branches of a repository (local and remote-tracking) at one moment, each with the commit it points to. */
public final class BranchTable {
    @NotNull
    private final Map<BranchRef2, CommitId> commits;

    BranchTable(@NotNull Map<BranchRef2, CommitId> commits) {
        this.commits = Map.copyOf(commits);
    }

    @NotNull
    public Set<BranchRef2> getBranches() {
        return commits.keySet();
    }

    @Nullable
    public CommitId commitOf(@Nullable BranchRef2 branch) {
        return branch != null ? commits.get(branch) : null;
    }
}
