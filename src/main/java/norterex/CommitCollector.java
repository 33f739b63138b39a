package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/** The commits among a state's items, newest first. */
final class CommitCollector implements RevisionQuery<List<CommitId>> {
    @NotNull
    private final Set<Object> items;

    CommitCollector(@NotNull Set<Object> items) {
        this.items = items;
    }

    @Override
    public List<CommitId> apply(@NotNull RevisionWalker walker) throws RepositoryException {
        List<CommitId> commits = new ArrayList<>();
        for (Object item : items) {
            if (item instanceof CommitId commit) {
                commits.add(commit);
            }
        }
        return walker.sorted(commits);
    }
}
