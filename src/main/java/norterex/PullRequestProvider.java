package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The hosting provider pull requests of a repository are made with: its terms and the creation of a pull request. */
interface PullRequestProvider {
    /** How the provider calls its pull requests; the repository may be null (no repository shown). */
    @NotNull
    AzureDevOpsLabels getLabels(@Nullable ConversationRef repository);

    @NotNull
    BranchPusher getPusher(@NotNull ConversationRef repository);
}
