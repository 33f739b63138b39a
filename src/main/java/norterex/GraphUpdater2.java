/*
 * Controller subclass that runs after the base class installs a graph. It pushes the graph into
 * the view's filter bars, layout filter, context, selection listener and overlap calculator. It
 * reads the view's package fields directly, so GraphTab must have created the filter bars before
 * the first install.
 */
package norterex;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class GraphUpdater2 extends CommitGraphController {
  final LayoutFilter layoutFilter;
  final OverlapCalculator nodeSource;
  final Runnable refreshCallback;
  final LogGraphView view;

  GraphUpdater2(LogGraphView view, boolean isSpecialType, GraphRepository repository,
                              RepositoryAccess repositoryAccess, GraphLogFilter graphCache, LogPanel model,
                              WorkflowManager workflowManager, NoteStore noteStore, CommitViewSettings settings,
                              boolean useLayoutCache, Function pathMapper, NodeFilter nodeFilter, LayoutFilter filter,
                              Preferences eventBus, GraphHints hints, LogStyleCache styleCache, ClientEnvironmentFactory options,
                              Executor executor, DisposableTarget disposable,
                              LayoutFilter layoutFilter2, OverlapCalculator nodeSource, Runnable refreshCallback) {
    super(isSpecialType, repository, repositoryAccess, graphCache, model, workflowManager, noteStore, settings, useLayoutCache, pathMapper,
          nodeFilter, filter, eventBus, hints, styleCache, options, executor, disposable);
    this.view = view;
    this.layoutFilter = layoutFilter2;
    this.nodeSource = nodeSource;
    this.refreshCallback = refreshCallback;
  }

  @Override
  protected boolean installIfChanged(@Nullable GraphLayout2 graph, @Nullable LogContext context,
                                     @Nullable RevealRequest revealRequest, @NotNull ColorScheme3 colorScheme) {
    // Invariant: graph and context are both null, or both present with the graph's repository
    // matching the context root.
    Check.isTrue(graph == null && context == null || graph != null && context != null && Locations.matches(graph.getRepository(), context.getLayout()));
    ConversationRef root = context != null ? context.getLayout() : null;
    ShowOptions repo = context != null ? context.getInfo() : null;
    RootSelection selection = context != null ? RootSelection.of(context.getLayout()) : null;
    // The reveal request's nodes are set on the model only while installGraph runs. The finally
    // block clears them, even after an exception, so a later install never reuses them.
    Set set = new HashSet();
    if (revealRequest != null) {
      set.addAll(revealRequest.getCommitIds());
    }
    this.view.model.selectRefs(set);
    try {
      // The callback refreshes the branch, author, date and path filters for the new graph. The
      // path set comes from the graph's working-tree node, each step mapped through Nullables.map.
      InstallResult result = installGraph(graph, colorScheme, composite -> {
        if (this.view.branchFilterPanel != null) {
          this.view.branchFilterPanel.setRoot(root);
        }
        this.view.authorFilter.setGraph(graph);
        this.view.dateFilter.setGraph(graph);
        this.view.pathFilter.setPaths(Nullables.map(Nullables.map(graph, (Function<GraphLayout2, WorkingTreeCommit>) m -> m.getWorkingTreeNode()), (Function<WorkingTreeCommit, Set>) node -> node.getPaths()));
        return true;
      });
      // Unchanged means nothing was installed, so the follow-up below is skipped and false is
      // returned.
      if (result == InstallResult.unchanged) {
        return false;
      }
      // For any result other than unchanged or updated, the author filter is given the graph
      // again.
      if (result != InstallResult.updated) {
        this.view.authorFilter.setGraph(graph);
      }
    } finally {
      this.view.model.selectRefs(Collections.emptySet());
    }
    // With a graph, its layout is included, the context shows its repository, the listener gets
    // the root selection, overlaps target it and the refresh callback runs. Without one, context
    // and selection are cleared and overlap data is dropped.
    if (graph != null) {
      this.layoutFilter.includeLayout(graph, true);
      this.view.context.show(graph.getRepository(), repo);
      if (this.view.selectionListener != null) {
        this.view.selectionListener.onSelectionChanged(selection);
      }
      this.nodeSource.setGraph(graph);
      this.refreshCallback.run();
    } else {
      this.view.context.show((ObjectReader) null, (ShowOptions) null);
      if (this.view.selectionListener != null) {
        this.view.selectionListener.onSelectionChanged(null);
      }
      this.nodeSource.clear();
    }
    return true;
  }
}
