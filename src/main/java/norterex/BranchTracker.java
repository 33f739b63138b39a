package norterex;

import org.jetbrains.annotations.NotNull;

/** Tracks the current branch of a log while it loads (the branch the log's working-tree and head rows belong to). */
public final class BranchTracker {
    @NotNull
    private final BranchRef2 head;
    @NotNull
    private final ThreadExecutor executor;

    private BranchTracker(@NotNull BranchRef2 head, @NotNull ThreadExecutor executor) {
        this.head = head;
        this.executor = executor;
    }

    @NotNull
    public static BranchTracker create(@NotNull BranchRef2 head, @NotNull ThreadExecutor executor) {
        return new BranchTracker(head, executor);
    }

    @NotNull
    public BranchRef2 getHead() {
        return head;
    }
}
