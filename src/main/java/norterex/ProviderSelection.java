package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The hosting provider's repository chosen for a repository's pull requests: the first of its remotes a provider serves. */
final class ProviderSelection {
    private static final ProviderSelection NONE = new ProviderSelection(null);

    @Nullable
    private final PullRequestCandidate value;

    private ProviderSelection(@Nullable PullRequestCandidate value) {
        this.value = value;
    }

    /** The selection for the repository; none without a repository or a remote on a provider (Azure DevOps). */
    @NotNull
    static ProviderSelection of(@Nullable ConversationRef repository) {
        if (repository == null) {
            return NONE;
        }
        for (String url : repository.getRepository().getRemoteUrls()) {
            final AzurePullRequests.Location location = AzurePullRequests.find(url);
            if (location != null) {
                return new ProviderSelection(new PullRequestCandidate(new PullRequestRef(location)));
            }
        }
        return NONE;
    }

    boolean hasValue() {
        return value != null;
    }

    @Nullable
    PullRequestCandidate getValue() {
        return value;
    }
}
