/*
 * create builds a state from a repository core, reusing the graph loader and commit store of a
 * previous state when one is given, and then calls update. update gathers seed commit ids from
 * three sources: the refs that the selection's focus resolves to, the seeds' own ids, and the old
 * and new ids of each HEAD reflog entry. It loads the graph from those ids and then records
 * shallow commits for the ref commits the load collected. Calling update again on an existing
 * state reloads its graph with new seeds.
 */
package norterex;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Bundles the objects needed to load the commit graph of a repository: the commit store, the graph loader and their dependencies.
 * <p>
 * The fields are final and are only set when the bundle is {@linkplain #create created}; {@linkplain #update(GraphSeeds, Repository6, RepositoryViewState) update} reloads the graph with them.
 */
class RepositoryViewState {

  @NotNull
  public final TopoCommitCache    store;

  @NotNull
  public final LogModel  graphLoader;

  @NotNull
  public final List            branches;

  @NotNull
  public final ConversationRef               repository;

  @NotNull
  public final StatusCache statusCache;

  @NotNull
  public final GraphData                 currentBranch;

  @NotNull
  public final TopoCommitCache             commitInfo;

  @NotNull
  public final GraphNodes            statusProvider;

  @NotNull
  public final GraphNodes                nodes;

  @NotNull
  public final WorkflowManager settings;

  public static RepositoryViewState create (@NotNull ConversationRef repository, @Nullable GraphSeeds seeds, @NotNull Repository6 repositoryCore,
                                                  @NotNull NodeCacheRegistry nodeCacheCache, @Nullable RepositoryViewState previousState, @NotNull ThreadExecutor graphLoaderFactory,
                                                  @NotNull WorkflowManager settings)
      throws RepositoryException {

    // With a previous state, its loader and store objects are carried over unchanged; otherwise
    // new ones are built.
    LogModel graphLoader = previousState != null ? previousState.graphLoader : new LogModel(graphLoaderFactory);
    TopoCommitCache store = previousState != null ? previousState.store : TopoCommitCache.create();

    RepositoryLayout repositoryLayout = repositoryCore.getAdminLayout();
    CommitNetLoader nodeCache     = nodeCacheCache.getNodeCache(repositoryLayout);

    TopoCommitCache commitInfo = CommitInfoRegistry.getInstance().getCommitInfo(repositoryLayout);
    GraphNodes nodes = graphLoader.createNodes(nodeCache);
    GraphData currentBranch = GraphData.load(repositoryCore);
    // statusProvider and nodes refer to the same object.
    GraphNodes statusProvider = nodes;
    StatusCache statusCache = StatusCache.create(currentBranch, null, false, false);
    // The HEAD reflog; update turns the ids of its entries into seeds.
    List branches = repositoryCore.getReflog("HEAD", true);

    final RepositoryViewState repositoryViewState = new RepositoryViewState(repository, statusCache, currentBranch, commitInfo, statusProvider, nodes, store, graphLoader, branches, settings);
    // update receives the finished state because the focus resolves its refs against it.
    update(seeds, repositoryCore, repositoryViewState);
    return repositoryViewState;
  }

  public static void update (@Nullable GraphSeeds seeds, @NotNull Repository6 repositoryCore, @NotNull RepositoryViewState repositoryViewState) throws RepositoryException {
    RefSelection2 selection = seeds != null ? seeds.getSelection() : null;
    Supplier<Repository6> callback = () -> repositoryCore;

    CommitCollector visibleRefShas = new CommitCollector();
    Reveal focus = selection != null ? selection.getFocus() : null;

    // With no seeds, no selection or no focus, this set is empty.
    Set focusRefs = focus != null ? focus.resolveRefs(repositoryViewState) : Collections.emptySet();
    Set seedRefs = seeds != null ? seeds.getSeedIds() : Set.of();
    Set allSeeds = Joiner.union(new Collection[]{focusRefs, seedRefs});

    // A mutable HashSet of commit ids is needed because the reflog loop below adds to it.
    Set seeds2 = new HashSet<>(CommitRef.commitIds(allSeeds));

    // the commits of the HEAD reflog entries are added as seeds as well
    for (ReflogEntry branch : (List<ReflogEntry>) repositoryViewState.branches) {
      // Either id may be null; addIfNotNull skips nulls so the set holds only real ids.
      addIfNotNull(branch.getNewId(), seeds2);
      addIfNotNull(branch.getOldId(), seeds2);
    }

    // loadGraph fills visibleRefShas, which is read on the next line, so the store update must
    // come after the load.
    repositoryViewState.graphLoader.loadGraph(repositoryViewState.currentBranch, seeds2, false, repositoryViewState.nodes, callback, repositoryViewState.commitInfo, visibleRefShas, GraphLoadOptions.DEFAULT,
        LoadListener.NONE);

    repositoryViewState.store.updateShallowCommits(repositoryCore, visibleRefShas.getCollected());
  }

  private RepositoryViewState (@NotNull ConversationRef repository, @NotNull StatusCache statusCache, @NotNull GraphData currentBranch, @NotNull TopoCommitCache commitInfo,
                               @NotNull GraphNodes statusProvider, @NotNull GraphNodes nodes, @NotNull TopoCommitCache store, @NotNull LogModel graphLoader,
                               @NotNull List branches, @NotNull WorkflowManager settings) {
    this.repository = repository;
    this.statusCache = statusCache;
    this.currentBranch = currentBranch;
    this.commitInfo = commitInfo;
    this.statusProvider = statusProvider;
    this.nodes = nodes;
    this.store = store;
    this.graphLoader = graphLoader;
    // List.copyOf makes an unmodifiable copy, so later changes to the caller's list do not reach
    // update; it throws NullPointerException on a null list or element.
    this.branches = List.copyOf(branches);
    this.settings = settings;
  }

  private static void addIfNotNull (@Nullable CommitId commitId, @NotNull Set collection) {
    if (commitId != null) {
      collection.add(commitId);
    }
  }
}
