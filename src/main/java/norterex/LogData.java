package norterex;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** What a log is built from: the repository's refs (with their commits) and the current branch. */
public final class LogData {
    @NotNull
    private final GraphData branches;
    @Nullable
    private final BranchRef2 head;

    public LogData(@NotNull GraphData branches, @Nullable BranchRef2 head) {
        this.branches = branches;
        this.head = head;
    }

    /** The refs. */
    @NotNull
    public Set<BranchRef2> getRefs() {
        return branches.getMap().keySet();
    }

    /** The commits the refs point at. */
    @NotNull
    public Set<CommitId> getHeads() {
        return new HashSet<>(branches.getMap().values());
    }

    /** The current branch. */
    @Nullable
    public BranchRef2 getHead() {
        return head;
    }

    @NotNull
    public GraphData getBranches() {
        return branches;
    }
}
