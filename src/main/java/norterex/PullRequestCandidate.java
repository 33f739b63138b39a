package norterex;

import org.jetbrains.annotations.NotNull;

/** A hosting provider's repository that a remote of the shown repository lies on: where its pull requests go. */
final class PullRequestCandidate {
    @NotNull
    private final PullRequestRef pullRequest;

    PullRequestCandidate(@NotNull PullRequestRef pullRequest) {
        this.pullRequest = pullRequest;
    }

    @NotNull
    PullRequestRef getPullRequest() {
        return pullRequest;
    }
}
