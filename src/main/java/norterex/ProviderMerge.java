package norterex;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The pull-request state of one repository; a repository with no hosting provider has none to load or merge.
 */
public final class ProviderMerge implements WorkingStatus {
    @NotNull
    private final Path path;
    // the provider's terms and the pull requests it reported; none without a provider
    @Nullable
    private PullRequestTerms terms;
    @NotNull
    private List<PullRequest> pullRequests = List.of();
    // the refs the pull requests are bound to (withBranches); null while unbound
    @Nullable
    private UiState uiState;

    @NotNull
    public static ProviderMerge create(@NotNull Path path) {
        return new ProviderMerge(path);
    }

    private ProviderMerge(@NotNull Path path) {
        this.path = path;
    }

    private ProviderMerge(@NotNull Path path, @Nullable PullRequestTerms terms, @NotNull List<PullRequest> pullRequests) {
        this(path);
        this.terms = terms;
        this.pullRequests = List.copyOf(pullRequests);
    }

    /** The state with the pull requests a provider reported; this one when it holds the same. */
    @NotNull
    public ProviderMerge withPullRequests(@NotNull PullRequestTerms terms, @NotNull List<PullRequest> pullRequests) {
        if (terms == this.terms && pullRequests.toString().equals(this.pullRequests.toString())
            && pullRequests.stream().map(PullRequest::getId).toList().equals(this.pullRequests.stream().map(PullRequest::getId).toList())) {
            return this;
        }
        return new ProviderMerge(path, terms, pullRequests);
    }

    /**
     * The state with each pull request beside the branch of the refs it comes from: the local branch of its source branch's
     * name, else a remote branch of that name. A new state for each refs state, so that a refreshed model never takes over
     * (merge) a state bound to older refs.
     */
    @NotNull
    ProviderMerge withBranches(@Nullable UiState uiState) {
        if (uiState == null) {
            return this;
        }
        final List<PullRequest> bound = new ArrayList<>();
        for (PullRequest pull : pullRequests) {
            final BranchRef2 source = pull.getDetails() != null ? pull.getDetails().getSource().getBranch() : null;
            RefItem branch = source != null ? uiState.findBranch(source) : null;
            for (RefItem remote : uiState.getRemoteBranches()) {
                if (branch == null && source != null && remote.getRef().getShortName().endsWith("/" + source.getShortName())) {
                    branch = remote;
                }
            }
            bound.add(branch == pull.getBranch() ? pull : new PullRequest(pull.getId(), pull.getNumber(), pull.getTitle(), pull.getDirection(),
                                                                          pull.getOrigin(), pull.getDetails(), branch, pull.getReviewState()));
        }
        final ProviderMerge state = new ProviderMerge(path, terms, bound);
        state.uiState = uiState;
        return state;
    }

    @Override
    public boolean isAvailable() {
        return terms != null;
    }

    @Override
    @Nullable
    public PullRequestTerms getLabels() {
        return terms;
    }

    @Override
    @NotNull
    public List<PullRequest> getPullRequests() {
        return pullRequests;
    }

    @Override
    @NotNull
    public List<? extends Entry> getEntries() {
        return List.of();
    }

    /**
     * Three-way merge of this refreshed state with a change made to the model meanwhile ({@code base} to {@code latest}); null when
     * both changed it. States of another repository than the root's are not merged in. This state holding base's pull requests
     * bound to other refs is no change of its own: the latest pull requests are bound to its refs.
     */
    @Nullable
    public ProviderMerge merge(@Nullable MergeRoot root, @NotNull ProviderMerge base, @NotNull ProviderMerge latest) {
        if (latest == base || latest == this || root == null || !latest.path.equals(path)) {
            return this;
        }
        if (uiState != null && withPullRequests(base.terms, base.pullRequests) == this) {
            return latest.withBranches(uiState);
        }
        return this == base ? latest : null;
    }

    public boolean isMergeable() {
        return false;
    }

    public boolean isEmpty() {
        return true;
    }

    @NotNull
    public String describe() {
        return path.getFileName() + "(no provider)";
    }
}
