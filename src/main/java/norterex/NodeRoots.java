/*
 * Holds an unmodifiable set of root commits, built from any set or from the commits that the
 * repository's refs point at.
 */
package norterex;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/** The commits a node cache is kept up to date for. */
public final class NodeRoots {
    @NotNull
    private final Set<CommitId> commits;

    private NodeRoots(@NotNull Set<CommitId> commits) {
        // Because the copy is unmodifiable, getCommits can hand it out directly.
        this.commits = Set.copyOf(commits);
    }

    @NotNull
    public static NodeRoots of(@NotNull Set commits) {
        Set<CommitId> ids = new HashSet<>();
        for (Object commit : commits) {
            // Elements that are not CommitIds are dropped, so a set of two ids and one string
            // gives two roots.
            if (commit instanceof CommitId id) {
                ids.add(id);
            }
        }
        return new NodeRoots(ids);
    }

    /** The commits the repository's refs point at. */
    @NotNull
    public static NodeRoots of(@NotNull Repository6 repository) throws RepositoryException {
        // Refs that point at the same commit collapse into a single root.
        return new NodeRoots(new HashSet<>(GraphData.load(repository).getMap().values()));
    }

    @NotNull
    public Set<CommitId> getCommits() {
        return commits;
    }
}
