package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A model's pull requests, looked up by the refs the graph shows for them. */
public final class PullRequestIndex {
    private final @NotNull List<PullRequest> pullRequests;

    PullRequestIndex(@NotNull List<PullRequest> pullRequests) {
        this.pullRequests = List.copyOf(pullRequests);
    }

    /** The pull request of the ref: its branch, or its head ref refs/pulls/NUMBER[/...]; null if none. */
    @Nullable
    public PullRequest find(@NotNull BranchRef2 ref) {
        for (PullRequest pull : pullRequests) {
            RefItem branch = pull.getBranch();
            String pullRef = "refs/pulls/" + pull.getNumber();
            if (branch != null && branch.getRef().equals(ref) || ref.getName().equals(pullRef) || ref.getName().startsWith(pullRef + "/")) {
                return pull;
            }
        }
        return null;
    }
}
