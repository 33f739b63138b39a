/*
 * Sits between a log cache's graph build and a node processor. Each intermediate graph handed to
 * accept is kept as the latest, and the processor is run with this object, which can install that
 * graph into the log context through updateGraph. Cancellation stops both steps.
 */
package norterex;

import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Takes the intermediate graphs of a log cache's build: the node processor is told of each and may make it the context's
 * current (partial) graph through updateGraph, until the build is cancelled.
 */
final class LogCallback implements GraphBuilderScheduler, GraphUpdater {
    @NotNull
    private final LogCache logCache;
    @NotNull
    private final NodeProcessor nodeProcessor;
    @NotNull
    private final LogContextImpl context;
    @NotNull
    private final CancelToken cancelToken;
    @NotNull
    private final AtomicBoolean truncated;
    @NotNull
    private final LogLoadResult logResult;
    @Nullable
    private final BranchTracker branchTracker;
    @NotNull
    private final ConversationRef conversation;
    /**
     * Holds the newest intermediate graph; it is volatile so updateGraph sees the graph that the
     * last accept stored.
     */
    @Nullable
    private volatile GraphFactory last;

    LogCallback(@NotNull LogCache logCache, @NotNull NodeProcessor nodeProcessor, @NotNull LogContextImpl context, @NotNull CancelToken cancelToken,
                @NotNull AtomicBoolean truncated, @NotNull LogLoadResult logResult, @Nullable BranchTracker branchTracker,
                @NotNull ConversationRef conversation) {
        this.logCache = logCache;
        this.nodeProcessor = nodeProcessor;
        this.context = context;
        this.cancelToken = cancelToken;
        this.truncated = truncated;
        this.logResult = logResult;
        this.branchTracker = branchTracker;
        this.conversation = conversation;
    }

    @Override
    public void accept(int commitCount, @NotNull ThreadExecutor executor, @NotNull GraphFactory graph) {
        // A cancelled build neither replaces the stored graph nor runs the processor.
        if (cancelToken.isCancelled()) {
            return;
        }
        // Stored before processing, because the processor's call to updateGraph reads this field.
        last = graph;
        try {
            nodeProcessor.process(commitCount, context, logCache, this);
        } catch (RepositoryException e) {
            // A failed intermediate step is only logged, so accept returns normally and the build
            // is not interrupted.
            LogCache.cacheLog.warn("Intermediate graph of " + conversation + " failed: " + e.getMessage());
        }
    }

    /** Makes the intermediate graph built so far the context's current (partial) graph. */
    @Override
    public void updateGraph() throws RepositoryException {
        // Read once into a local so that a concurrent accept can't change it between the null
        // check and createGraph.
        GraphFactory factory = last;
        if (factory == null || cancelToken.isCancelled()) {
            return;
        }
        LogCache.refreshGraphFallback(context, factory.createGraph(), true, logResult, branchTracker);
    }
}
