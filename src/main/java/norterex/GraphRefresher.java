package norterex;

import java.util.Set;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Refreshes a repository's log cache: reads the repository again with the log's roots, the commits to keep and the
 * current graph settings, in a git task the step runs and then shows.
 */
final class GraphRefresher {
    private GraphRefresher() {
    }

    @NotNull
    static RevelationStatus refresh(@NotNull LogCache nodeCache, @NotNull LogRoots logRoots, @NotNull Set keep, @NotNull Function stateMapper,
                                    @NotNull UpdateMode updateMode, @Nullable NodeFilter nodeFilter, @NotNull ClientEnvironmentFactory environmentFactory,
                                    @NotNull NodeProcessor listener, @Nullable TreeStateProvider filter, @NotNull GitTaskStep step,
                                    @NotNull CommitGraphController owner, @NotNull ClosableProgress progress, @NotNull CancelToken cancelToken) throws RepositoryException {
        if (owner.isDisposed()) {
            return RevelationStatus.UPDATED;
        }
        LogCache.logTrace("graphRefresh " + updateMode);
        nodeCache.prepareRefresh();
        GraphSettings2 settings = nodeCache.getLog().getGraphSettings();
        // a reset keeps only the given commits; otherwise the ones the log was built with are kept as well
        Set refs = new java.util.HashSet(keep);
        if (!updateMode.isReset() && settings != null) {
            refs.addAll(settings.getIgnoredRefs());
        }
        AbstractGraphSource graphSource = new AbstractGraphSource(refs, nodeFilter != null, logRoots.getAdditionalRoots()) {
            @Override
            public ShownRefs createRepoConfig(LogContext context) {
                return logRoots.buildRootSnapshot(context);
            }

            @Override
            public RenameTracking createSortOrder(LogContext context) {
                return (RenameTracking)stateMapper.apply(context);
            }
        };
        // the controller's render parameters as they are now (its subtree mode and compaction state), as showCommits prepares a log
        GraphConfig graphConfig = owner.createRenderParams(owner.getDisplayMode(), settings != null ? settings.getSortOrder() : RenameTracking.DEFAULT,
                                                           settings != null && settings.isShowHidden(), filter);
        ProgressTask gitTask = new ProgressTask(nodeCache.getReader(), "Log-Graph-Refresh") {
            @Override
            protected void run(@NotNull Action3 action, @NotNull CancelToken cancel) throws RepositoryException {
                nodeCache.refresh(environmentFactory, graphSource, graphConfig, listener, null, null, (cache, text) -> action.setText(text), cancel);
                // a cancelled refresh (its view closed or a newer one started) shows nothing
                GraphException.checkCancelled(cancel);
            }
        };
        return step.apply(gitTask, progress, cancelToken);
    }
}
