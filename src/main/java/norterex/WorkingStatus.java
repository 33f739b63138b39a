package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The hosting provider's pull-request state of a repository, as the model shows it.
 */
public interface WorkingStatus {
    WorkingStatus EMPTY = List::of;

    @NotNull
    List<? extends Entry> getEntries();

    /** Whether a hosting provider serves the repository's pull requests. */
    default boolean isAvailable() {
        return false;
    }

    /** How the provider calls its pull requests; null without a provider. */
    @Nullable
    default PullRequestTerms getLabels() {
        return null;
    }

    /** The pull requests the provider reported. */
    @NotNull
    default List<PullRequest> getPullRequests() {
        return List.of();
    }

    /**
     * One pull request, with the ref it points at.
     */
    interface Entry {
        @Nullable
        CommitRef getRef();
    }
}
