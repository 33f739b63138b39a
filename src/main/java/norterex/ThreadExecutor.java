package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Runs tasks of the log graph build and returns when they are done. DIRECT runs them in the
 * calling thread.
 */
public interface ThreadExecutor {
    ThreadExecutor DIRECT = new ThreadExecutor() {
        @Override
        public void run(@NotNull ThreadTask task) throws RepositoryException {
            task.run(this);
        }
    };

    void run(@NotNull ThreadTask task) throws RepositoryException;

    /** Whether the executor runs the build's tasks in threads of its own; DIRECT runs them in the calling thread. */
    default boolean isOn() {
        return false;
    }

    /** An updater of the node cache for the given roots (LogCache). */
    @NotNull
    default NodeUpdater updateNodes(@NotNull NodeCacheStore store, @NotNull NodeRoots roots) {
        return new NodeUpdater(store, roots);
    }

    /** Brings the node cache up to date with the log data's heads and the extra commits (LogCache). */
    default void updateNodeCache(@NotNull LogData logData, @NotNull java.util.Set extra, boolean force, @NotNull NodeUpdater updater,
                                 @NotNull CommitInfoProvider provider, @NotNull RefStore refStore, @NotNull NodeFilter filter,
                                 @NotNull TextCallback callback) throws RepositoryException {
        callback.setText("Updating the commit cache");
        java.util.Set commits = new java.util.HashSet(logData.getHeads());
        commits.addAll(extra);
        updater.updateNodes(commits, provider, filter);
    }
}
