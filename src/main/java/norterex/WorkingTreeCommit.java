package norterex;

/**
 * The graph entry standing for the working tree.
 */
public interface WorkingTreeCommit {
    /** The working tree's changed files. */
    java.util.Collection<? extends HunkEntry> getChanges();

    /** What a changes view selects when it shows the working tree's changes. */
    Object getId();

    /** The numbers of modified, staged and untracked files, and the merge or rebase in progress (CommitGraphController.createGraphState). */
    int getModifiedCount();

    int getStagedCount();

    int getUntrackedCount();

    @org.jetbrains.annotations.Nullable
    RebaseStateType getMergeState();
}
