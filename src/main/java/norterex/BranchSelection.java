package norterex;

import java.util.List;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The selection of a branch pane (the branch list or the refs tree) as the window's commands read it: a detached
 * HEAD, local and remote branches, tags, pull requests and remote URLs, and whether the pane has the focus.
 */
public final class BranchSelection {
    private final @Nullable HeadRef head;
    private final @NotNull List<CurrentBranchItem> localBranches;
    private final @NotNull List<TrackedBranch> remoteBranches;
    private final @NotNull List<?> tags;
    private final @NotNull List<PullRequest> pullRequests;
    private final @NotNull List<?> urls;
    // a remote branch was selected as the pair row of its local branch
    private final boolean pairSelected;
    private final boolean branchListFocused;
    private final boolean refsFocused;

    public BranchSelection(@Nullable HeadRef head, @NotNull List<CurrentBranchItem> localBranches,
                           @NotNull List<TrackedBranch> remoteBranches, @NotNull List<?> tags, @NotNull List<PullRequest> pullRequests,
                           @NotNull List<?> urls, boolean pairSelected, boolean branchListFocused, boolean refsFocused) {
        this.head = head;
        this.localBranches = List.copyOf(localBranches);
        this.remoteBranches = List.copyOf(remoteBranches);
        this.tags = List.copyOf(tags);
        this.pullRequests = List.copyOf(pullRequests);
        this.urls = List.copyOf(urls);
        this.pairSelected = pairSelected;
        this.branchListFocused = branchListFocused;
        this.refsFocused = refsFocused;
    }

    /** The one local branch selected; null for none or several. */
    @Nullable
    public BranchRef2 getBranch() {
        return localBranches.size() == 1 && remoteBranches.isEmpty() && head == null ? localBranches.get(0).getRef() : null;
    }

    /** The selected pull-request rows' pull requests. */
    @NotNull
    public List<PullRequest> getPullRequests() {
        return pullRequests;
    }

    /** Whether the one local branch selected is one the filter accepts. */
    public boolean matches(@NotNull Predicate<BranchRef2> filter) {
        final BranchRef2 branch = getBranch();
        return branch != null && filter.test(branch);
    }
}
