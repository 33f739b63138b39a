package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the history pane shows at one moment (HistoryPanel.getViewState): the selected commits, the graph's filter state,
 * the selection resolved against the graph's roots, the branch label or pull request the selection stands for, the
 * workflow scope clicked last and the repository.
 */
record HistoryViewState(@NotNull List selectedCommits, @Nullable RowDecorationOptions filterState,
                        @Nullable ResolvedView resolvedTree, @Nullable TreeBuilder treeBuilder,
                        @Nullable BranchSnapshot branch, @Nullable PullRequest selectedRef,
                        @Nullable WorkflowScope anchor, @Nullable RepoModel repo) {
    static final HistoryViewState EMPTY = new HistoryViewState(List.of(), null, null, null, null, null, null, null);
}
