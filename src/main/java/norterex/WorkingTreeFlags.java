package norterex;

import org.jetbrains.annotations.NotNull;

/** Whether the working-tree row of a log graph has changes (modified, staged or a merge in progress) and untracked files. */
public final class WorkingTreeFlags {
    private final boolean changes;
    private final boolean untracked;
    @NotNull
    private final WorkingTreeCommit commit;

    public WorkingTreeFlags(boolean changes, boolean untracked, @NotNull WorkingTreeCommit commit) {
        this.changes = changes;
        this.untracked = untracked;
        this.commit = commit;
    }

    public boolean hasChanges() {
        return changes;
    }

    public boolean hasUntracked() {
        return untracked;
    }

    @NotNull
    public WorkingTreeCommit getCommit() {
        return commit;
    }
}
