/*
 * For each loading step, updates the graph and queues the controller's intermediate redraw, but
 * only when this is enabled.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Shows a log's intermediate graphs while it loads (when the refresh asks for intermediate updates). */
final class NodeProcessorImpl implements NodeProcessor {
    @NotNull
    private final CommitGraphController owner;
    private final boolean intermediateUpdates;

    NodeProcessorImpl(@NotNull CommitGraphController owner, boolean intermediateUpdates) {
        this.owner = owner;
        this.intermediateUpdates = intermediateUpdates;
    }

    @Override
    public boolean process(int i, @Nullable LogContext lp, @NotNull LogCache ld, @NotNull GraphUpdater gn) throws RepositoryException {
        // Returns false and does nothing when there is no log context or the cache being loaded is
        // no longer the controller's (compared by reference).
        if (!intermediateUpdates || lp == null || owner.getNodeCache() != ld) {
            return false;
        }
        gn.updateGraph();
        Cleanup.asyncExec(owner::updateIntermediateGraph, owner);
        return true;
    }
}
