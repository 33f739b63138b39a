/*
 * Immutable value that pairs an optional head commit id with the commits marked for it. Equality
 * and hashing use both fields, so states can be compared to tell whether the head changed.
 */
package norterex;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The head commit of the shown log and the commits the log's styles mark with it (LogPanel's selected ref). */
public final class HeadState {
    /**
     * Shared empty state, with no head commit and no marked commits.
     */
    public static final HeadState NONE = new HeadState(null, Set.of());

    private final @Nullable CommitId commitId;
    private final @NotNull List<CommitId> commits;

    public HeadState(@Nullable CommitId commitId, @NotNull Set<CommitId> commits) {
        this.commitId = commitId;
        // List.copyOf takes an unmodifiable snapshot, so later changes to the passed set don't
        // reach this state, and a null element is rejected.
        this.commits = List.copyOf(commits);
    }

    public @Nullable CommitId getCommitId() {
        return commitId;
    }

    public @NotNull List<CommitId> getCommits() {
        return commits;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        return obj instanceof HeadState other && Objects.equals(commitId, other.commitId) && commits.equals(other.commits);
    }

    @Override
    public int hashCode() {
        return Objects.hash(commitId, commits);
    }
}
