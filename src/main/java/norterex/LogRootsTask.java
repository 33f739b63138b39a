/*
 * Task that runs the controller's prepared log for one reader, then either reveals a commit or
 * redraws the graph. It stops early when the cache does not match or the run was cancelled.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Runs a prepared log of the view's log cache, then shows the graph and applies the reveal that rides with it. */
final class LogRootsTask extends ProgressTask {
    @NotNull
    private final CommitGraphController owner;
    @NotNull
    private final GraphSettings2 request;
    @Nullable
    private final RevealRequest revealRequest;

    LogRootsTask(@NotNull CommitGraphController owner, @NotNull ObjectReader reader, @NotNull String label,
                 @NotNull GraphSettings2 request, @Nullable RevealRequest revealRequest) {
        super(reader, label);
        this.owner = owner;
        this.request = request;
        this.revealRequest = revealRequest;
    }

    @Override
    protected void run(@NotNull Action3 action, @NotNull CancelToken cancel) throws RepositoryException {
        LogCache logCache = owner.getNodeCache();
        // A missing cache, or a cache over a different reader than this task's (compared by
        // reference), means the run no longer applies, so nothing is loaded.
        if (logCache == null || logCache.getReader() != getReader()) {
            return;
        }
        logCache.runLog(request, owner.createListener(true), owner.getHighlighter(), owner.environmentFactory,
                        owner.createStatusUpdater(action::setText), cancel);
        // After a cancel the graph is left as it is: neither the reveal nor the update runs.
        if (cancel.isCancelled()) {
            return;
        }
        // A reveal request takes the place of the plain graph update rather than following it.
        Cleanup.call(() -> {
            if (revealRequest != null) {
                owner.isRevealed(revealRequest);
            } else {
                owner.updateGraph();
            }
        }, owner);
    }
}
