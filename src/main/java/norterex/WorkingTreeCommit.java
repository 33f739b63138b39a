package norterex;

/**
 * The graph entry standing for the working tree.
 */
public interface WorkingTreeCommit {
    /** The working tree's changed files. */
    java.util.Collection<? extends HunkEntry> getChanges();

    /** The paths of the changed files (the log view's path filter bar names them). */
    default java.util.Set<RelativePath> getPaths() {
        final java.util.Set<RelativePath> paths = new java.util.LinkedHashSet<>();
        for (HunkEntry change : getChanges()) {
            paths.add(change.getTargetPath());
        }
        return paths;
    }

    /** What a changes view selects when it shows the working tree's changes. */
    Object getId();

    /** The numbers of modified, staged and untracked files, and the merge or rebase in progress (CommitGraphController.createGraphState). */
    int getModifiedCount();

    int getStagedCount();

    int getUntrackedCount();

    @org.jetbrains.annotations.Nullable
    RebaseStateType getMergeState();
}
