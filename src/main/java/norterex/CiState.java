package norterex;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The CI state of a repository's branches; DEFAULT while no CI provider reported any.
 */
public final class CiState {
    public static final CiState DEFAULT = new CiState(Map.of());

    // the last CI run of each branch, by the branch's full ref name
    private final @NotNull Map<String, CiStatus> branches;

    private CiState(@NotNull Map<String, CiStatus> branches) {
        this.branches = Map.copyOf(branches);
    }

    /** The state with the given branches' CI runs (by full ref name). */
    @NotNull
    static CiState of(@NotNull Map<String, CiStatus> branches) {
        return branches.isEmpty() ? DEFAULT : new CiState(branches);
    }

    @NotNull
    Map<String, CiStatus> getBranchStatuses() {
        return branches;
    }

    /**
     * Three-way merge of the state a refresh produced with a change made to the model meanwhile; null when both changed it.
     */
    @Nullable
    public static CiState merge(@NotNull CiState refreshed, @NotNull CiState base, @NotNull CiState latest) {
        if (latest == base || latest == refreshed) {
            return refreshed;
        }
        return refreshed == base ? latest : null;
    }

    /** The last CI run of the branch, or null if none was reported. */
    @Nullable
    public CiStatus getBranchStatus(@NotNull RefItem branch) {
        return branches.get(branch.getRef().getName());
    }

    /** The last CI run of the pull request's source commit (its branch's, the pushed one's where it tracks one), or null if none was reported. */
    @Nullable
    public CiStatus getPullRequestStatus(@NotNull PullRequest pullRequest) {
        final RefItem branch = pullRequest.getBranch();
        final BranchRef2 source = branch == null ? null : branch.getTrackingRef() != null ? branch.getTrackingRef() : branch.getRef();
        return source != null ? branches.get(source.getName()) : null;
    }

    @NotNull
    public String describe() {
        return this == DEFAULT ? "<none>" : DebugNames.describe(this);
    }
}
