/*
 * Tests commit membership against a set copied at construction; getCommits returns that
 * unmodifiable copy.
 */
package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/** Matches the commits of a set. */
public final class SetPredicate {
    @NotNull
    private final Set<CommitId> commits;

    public SetPredicate(@NotNull Set commits) {
        // Set.copyOf throws on a null element.
        this.commits = Set.copyOf((Set<CommitId>)commits);
    }

    public boolean test(@NotNull CommitId commit) {
        return commits.contains(commit);
    }

    @NotNull
    public Set<CommitId> getCommits() {
        return commits;
    }
}
