package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Prepares the entries of a built log graph: flags the marked commits and supplies the graph's
 * working-tree part and the provider of HEAD commit info.
 */
final class ModelBuilderEnv {
    @Nullable
    private final CommitId selectedCommit;
    @NotNull
    private final CommitMarker marker;
    @NotNull
    private final LogUpdater headCommitInfoProvider;
    private final long[] worktreeMillis;

    ModelBuilderEnv(@Nullable CommitId selectedCommit, @NotNull CommitMarker marker, @Nullable NodeFactory nodeFactory,
                    @NotNull LogUpdater headCommitInfoProvider, @Nullable ProgressWatcher progressWatcher, boolean hasSearch,
                    long[] worktreeMillis) {
        this.selectedCommit = selectedCommit;
        this.marker = marker;
        this.headCommitInfoProvider = headCommitInfoProvider;
        this.worktreeMillis = worktreeMillis;
    }

    /**
     * @return the working-tree provider (first) and the HEAD commit info provider (second)
     */
    @NotNull
    ResultPair prepare(@NotNull List<? extends GraphNode> model, @NotNull CancelToken cancel) {
        for (GraphNode node : model) {
            marker.mark(node);
        }
        return new ResultPair(headCommitInfoProvider instanceof WorkingTreeNode.Reader reader ? reader.read() : WorkingTreeProvider.NONE,
                              headCommitInfoProvider);
    }
}
