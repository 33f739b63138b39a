/*
 * Holds a fixed set of commit ids to reveal.
 */
package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/** Commits to reveal. */
public final class CommitRevealItem extends RevealItem {
    @NotNull
    private final Set<CommitId> commits;

    public CommitRevealItem(@NotNull Set<CommitId> commits) {
        // Copies the caller's set; Set.copyOf throws NullPointerException on null elements.
        this.commits = Set.copyOf(commits);
    }

    @NotNull
    public Set<CommitId> getCommits() {
        return commits;
    }
}
