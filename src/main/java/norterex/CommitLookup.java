package norterex;

import org.jetbrains.annotations.NotNull;

/** Finds the graph's rows of commits, for the drop rules (MoveSquashSupport). */
final class CommitLookup {
    @NotNull
    private final RepositoryContext context;

    CommitLookup(@NotNull RepositoryContext context) {
        this.context = context;
    }

    /** The commit's row in the graph, -1 if it isn't shown. */
    int rowOf(@NotNull CommitEntry commit) {
        for (int row = 0; row < context.getRowCount(); row++) {
            if (context.getCommitAt(row) == commit) {
                return row;
            }
        }
        return -1;
    }
}
