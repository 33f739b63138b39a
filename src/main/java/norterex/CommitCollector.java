package norterex;

import java.util.ArrayList;
import java.util.HashSet;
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

    /** A collector its items are handed to one by one (a graph load's left-out seeds). */
    CommitCollector() {
        this(new HashSet<>());
    }

    void add(@NotNull Object item) {
        items.add(item);
    }

    /** Whether any item was collected. */
    boolean getCollected() {
        return !items.isEmpty();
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
