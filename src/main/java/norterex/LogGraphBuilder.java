/*
 * Builds the commit graph shown in the log from a set of root commits, in two stages. The static
 * create method runs once per load: it adds HEAD plus stash, operation or merge-head commits to
 * the roots, creates the notes cache, prefetches commits, updates the node cache and commit net,
 * and records how long each step took. The build method then picks one of three strategies: a
 * path-limited walk (buildSubtree), a filter-cache build (buildWithFilter) or a limited walk over
 * the commit graph (buildWithLimit). Each strategy hands its node list to createGraph. createGraph
 * copies, groups, sorts and lays out the nodes and wraps them in a LogGraph. The PhaseTimer is
 * shared between create and build, so build must run on an instance returned by create.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.StringProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LogGraphBuilder {
   /**
    * Public switches read elsewhere; the private props below feed sort order, commit cache policy
    * and the default commit limit.
    */
   public static final BooleanProp PROP_FILTER_COMMIT_CACHE_BOOL = new FilterCommitCacheBoolProp();
   public static final BooleanProp PROP_SHOW_REFS_BOOL = new ShowRefsProp();
   public static final BooleanProp PROP_SHOW_STASH_BOOL = new ShowStashProp();
   private static final BooleanProp PROP_SORT_ORDER = new SortOrderProp();
   static final Logger graphLog = LoggerFactory.getLogger("norterex.log.graph.builder");
   static final Logger modelLog = LoggerFactory.getLogger("norterex.log.model");
   private static final StringProperty filterCommitCacheProp = new LogGraphCommitCacheProp();
   private static final PropDescBase commitLimitProp = new LogGraphMaxCommitsProp();
   public static final PropDescBase performanceLimitProp = new GraphRefreshLimitProp();
   public static final BooleanProp PROP_NOTES_BOOL = new NotesProp();
   /**
    * The root set that create built, so its graph ids already include the HEAD, stash, operation
    * or merge-head commits added there.
    */
   private final ShownRefs rootSet;
   private final GraphData nodeSource;
   @Nullable
   private final TreeStateProvider filter;
   @Nullable
   private final FilterCache filterCache;
   @Nullable
   final NoteSource noteSource;
   @NotNull
   private final CommitSetFactory ancestors;
   @Nullable
   private final GraphPreparer preparer;
   @NotNull
   private final GraphSortOrder sortOrder;
   private final TopoCommitCache nodeCache;
   final Repository6 repository;
   @NotNull
   private final RefStore refStore;
   @Nullable
   private final StashFinder stashFinder;
   @NotNull
   final CommitNoteMatcher noteCache;
   @Nullable
   private final WorktreeStateProvider worktreeState;
   final ThreadExecutor executor;
   /**
    * Although named as a selection, create always passes the HEAD commit id here, so it may be
    * null when the repository has no HEAD.
    */
   final CommitId selectedCommit;
   /**
    * Marker chosen in create: stash-based, operation-based, merge-head based, or NoCommitMarker
    * when none of these apply.
    */
   private final CommitMarker cache;
   /**
    * Shared with create; each lap() returns the time since the previous lap, so build's first lap
    * measures the gap after create finished.
    */
   @NotNull
   private final PhaseTimer timer;
   /**
    * Durations measured in create and only reported by build's summary line or the getters; a zero
    * value is left out of the summary.
    */
   private final long initMillis;
   private final long notesInitMillis;
   private final long nodeCacheMillis;
   private final long commitCacheMillis;
   private final long commitNetMillis;
   /**
    * Null means the node-cache choice for filtered walks is made by useCommitCache from the
    * configured policy and commit count.
    */
   private final Boolean cacheFilteredCommits;
   /**
    * Both are set only by build, so they read 0 until build has completed once.
    */
   private long buildMillis;
   private long worktreeMillis;

   public static LogGraphBuilder create(
      @NotNull ShownRefs rootSet,
      @NotNull GraphData nodeSource,
      @Nullable TreeStateProvider filter,
      @Nullable NoteSource noteSource,
      @NotNull RefStore refStore,
      @NotNull NotesConfig noteSourceProvider,
      @NotNull TopoCommitCache nodeCache,
      @NotNull Repository6 repository,
      boolean loadStashFinder,
      @NotNull ThreadExecutor executor,
      @NotNull LoadOptions loadOptions,
      @NotNull CommitNetLoader svnModelLoader,
      @NotNull CommitSetFactory ancestorsStore,
      @Nullable GraphPreparer preparer,
      @NotNull GraphSortOrder sortOrder,
      @Nullable WorktreeStateProvider worktreeState,
      @NotNull Progress progress,
      @Nullable Boolean cacheFilteredCommits
   ) throws RepositoryException {
      // A preparer may only be combined with the default ancestor filter and with no log filter;
      // otherwise the assertion fails.
      Check.assertTrue(preparer == null || ancestorsStore == CommitSetFactory.DEFAULT);
      Check.assertTrue(preparer == null || filter == null);
      // Works on a copy, because the stash, operation or merge-head ids are added to this set
      // further down and must not change the caller's root set.
      Set<CommitId> graphRevIds = new HashSet<>(rootSet.getBranches());
      Set<CommitId> notesRevIds = rootSet.getTags();
      if (graphLog.isDebugEnabled()) {
         graphLog.debug("Init");
         graphLog.debug("  root refs: " + rootSet.getRemotes());
         graphLog.debug("  root ids graph: " + graphRevIds);
         graphLog.debug("  root ids aux: " + notesRevIds);
      }

      PhaseTimer timer = new PhaseTimer();
      CommitId headCommitId = repository.getHeadCommitOrNull();
      StashFinder stashFinder = StashFinder.find(repository);
      OperationState operationState = OperationState.of(repository);
      List<CommitId> mergeHeads = repository.getMergeHeads(true);
      List<CommitId> stashIds = new ArrayList<>();
      CommitMarker stopOnCommitFilter = NoCommitMarker.INSTANCE;
      // At most one source of extra roots is used, in this priority: a stash finder together with
      // a HEAD, then a pending operation, then merge heads.
      if (loadStashFinder) {
         if (stashFinder != null && headCommitId != null) {
            stashIds.add(headCommitId);
            CommitId ignoreStashCommit = stashFinder.getCommitId();
            if (ignoreStashCommit != null) {
               stashIds.add(ignoreStashCommit);
            }

            // The marker that flags these commits later travels into the builder as its cache
            // field.
            stopOnCommitFilter = new HeadCommitMarker(stashFinder, headCommitId);
         } else if (operationState != null) {
            try {
               AtomicReference operationData = new AtomicReference();
               // The operation data is stored in the holder by the task and read back after run
               // returns, then wrapped in the marker two lines further down.
               executor.run(task -> operationData.set(OperationData.load(operationState, executor, repository)));
               stashIds.add(repository.requireRevision(operationState.getTarget()));
               stopOnCommitFilter = new OperationCommitMarker((OperationData)operationData.get());
            } catch (RepositoryException ex) {
               graphLog.warn(ex.getMessage(), ex);
            }
         } else if (mergeHeads.size() > 0) {
            stashIds.addAll(mergeHeads);
            stopOnCommitFilter = new MergeHeadCommitMarker(stashIds);
         }

         // Merging the extra ids into the graph roots means they are walked and drawn like any
         // other root.
         graphRevIds.addAll(stashIds);
      }

      // Auxiliary ids and refs are taken unchanged from the caller's root set; only the graph ids
      // are extended.
      ShownRefs startRootSet = new ShownRefs(graphRevIds, notesRevIds, rootSet.getRemotes());
      // Each lap closes one phase: preparation, notes cache, prefetch, node cache update and
      // commit-net update, in that order.
      long prepMillis = timer.lap();
      CommitNoteMatcher noteCache = CommitNotes.createMatcher(repository, refStore, noteSourceProvider, PROP_SORT_ORDER.get());
      long notesMillis = timer.lap();
      // Prefetch covers every commit the build may need: stash commits, both root id sets and,
      // when a filter cache exists, the ids it names.
      Set<CommitId> prefetchIds = new HashSet<>(nodeSource.getStashes().keySet());
      prefetchIds.addAll(graphRevIds);
      prefetchIds.addAll(notesRevIds);
      FilterCache filterCache = filter != null ? filter.createCache(repository) : null;
      if (filterCache != null) {
         prefetchIds.addAll(filterCache.getCommitIds());
      }

      Flag dirtyCommits = new Flag();
      // The prefetch sets dirtyCommits when commits changed; that flag then tells the node cache
      // update whether it has work to do.
      CommitNetLoader.prefetch(executor, prefetchIds, () -> repository, dirtyCommits, LoadMode.DEFAULT, progress);
      long prefetchMillis = timer.lap();
      nodeCache.updateShallowCommits(repository, dirtyCommits.getValue());
      long nodeCacheMillis = timer.lap();
      svnModelLoader.update(refStore, graphRevIds, false, executor, () -> repository, loadOptions, LoadMode.DEFAULT, progress);
      long modelMillis = timer.lap();
      // Note the shift in timing names: prefetch time is stored as nodeCacheMillis, node cache
      // time as commitCacheMillis and commit-net time as commitNetMillis.
      return new LogGraphBuilder(
         startRootSet,
         nodeSource,
         filter,
         noteSource,
         filterCache,
         ancestorsStore,
         preparer,
         sortOrder,
         nodeCache,
         repository,
         refStore,
         stashFinder,
         noteCache,
         worktreeState,
         executor,
         headCommitId,
         stopOnCommitFilter,
         timer,
         prepMillis,
         notesMillis,
         prefetchMillis,
         nodeCacheMillis,
         modelMillis,
         cacheFilteredCommits
      );
   }

   /**
    * Root commits, or any node when includeRoot is true, are always kept. Any other node is kept
    * only when it carries a decision whose keep() is true, so a node with no decision yet is
    * dropped.
    */
   public static boolean shouldKeepCommit(@NotNull GraphNode node, boolean includeRoot) {
      if (!includeRoot && !node.isPrivate()) {
         PendingState decision = node.getPending();
         return decision != null && decision.keep();
      } else {
         return true;
      }
   }

   /**
    * The checker reports a message containing the node count once the configured performance limit
    * is reached, and shares the given cancellation flag.
    */
   @NotNull
   public static CountingLimit createLimitChecker(AtomicBoolean cancelled) {
      int limit = performanceLimitProp.get();
      return new CountingLimit(limit, true, nodeCount -> "Log graph performance limit has been reached (" + nodeCount + ")", cancelled);
   }

   private LogGraphBuilder(
      @NotNull ShownRefs rootSet,
      @NotNull GraphData nodeSource,
      @Nullable TreeStateProvider filter,
      @Nullable NoteSource noteSource,
      @Nullable FilterCache filterCache,
      @NotNull CommitSetFactory ancestors,
      @Nullable GraphPreparer preparer,
      @NotNull GraphSortOrder sortOrder,
      @NotNull TopoCommitCache nodeCache,
      @NotNull Repository6 repository,
      @NotNull RefStore refStore,
      @Nullable StashFinder stashFinder,
      @NotNull CommitNoteMatcher noteCache,
      @Nullable WorktreeStateProvider worktreeState,
      @NotNull ThreadExecutor executor,
      @Nullable CommitId selectedCommit,
      @NotNull CommitMarker cache,
      @NotNull PhaseTimer timer,
      long initMillis,
      long notesInitMillis,
      long nodeCacheMillis,
      long commitCacheMillis,
      long commitNetMillis,
      @Nullable Boolean cacheFilteredCommits
   ) {
      // A filter cache can only exist together with the filter that created it, which is how
      // create builds it.
      Check.assertTrue(filterCache == null || filter != null);
      this.rootSet = rootSet;
      this.nodeSource = nodeSource;
      this.filter = filter;
      this.noteSource = noteSource;
      this.filterCache = filterCache;
      this.ancestors = ancestors;
      this.preparer = preparer;
      this.sortOrder = sortOrder;
      this.nodeCache = nodeCache;
      this.repository = repository;
      this.refStore = refStore;
      this.stashFinder = stashFinder;
      this.noteCache = noteCache;
      this.worktreeState = worktreeState;
      this.executor = executor;
      this.selectedCommit = selectedCommit;
      this.cache = cache;
      this.timer = timer;
      this.initMillis = initMillis;
      this.notesInitMillis = notesInitMillis;
      this.nodeCacheMillis = nodeCacheMillis;
      this.commitCacheMillis = commitCacheMillis;
      this.commitNetMillis = commitNetMillis;
      this.cacheFilteredCommits = cacheFilteredCommits;
   }

   /**
    * The result depends on the path and filter: a non-root path takes the follow walk, a filter
    * with a cache takes the cache build, and everything else takes the limited walk. It throws
    * GraphException when the token was cancelled, even if a graph was produced.
    */
   /**
    * The build as the log cache calls it: its limit predicate gives the row limit and the commits the walk stops at;
    * its log store (the commits it tracks) is already among the walk's roots.
    */
   public GraphLayout2 build(
      @NotNull ObjectReader logCreator,
      @NotNull RelativePath path,
      @NotNull LimitPredicate limitPredicate,
      @Nullable Integer limit,
      @Nullable FollowOptions followOptions,
      @NotNull CommitGraphAccess treeAccess,
      @Nullable ProgressWatcher progressWatcher,
      @NotNull LogStore logStore,
      @NotNull LogUpdater changeBatchFilterProvider,
      @NotNull RowSizes graphRowModified,
      @NotNull GraphBuilderScheduler graphBuilderInit,
      @NotNull Progress progress,
      @NotNull CancelToken cancel
   ) throws RepositoryException {
      GraphLayout2 graph = build(logCreator, path, null, limit != null ? limit : limitPredicate.getLimit(), followOptions, treeAccess, progressWatcher,
         new CommitFilter(limitPredicate.getStopped()), changeBatchFilterProvider, graphRowModified, graphBuilderInit, progress, cancel);
      if (!path.isRoot()) {
         // the path's walk leaves its commits' data to be read afterwards (as RefreshContext reads them for a path log)
         CommitInfoLoader infos = new CommitInfoLoader(repository);
         for (CommitEntry node : graph.getInitialNodes()) {
            Commit2 commit = node.getCommit2() == null && node.getCommitId() != null ? infos.findInfo(node.getCommitId()) : null;
            if (commit != null) {
               node.initState(commit, node.getRef(), node.getAltKey(), node.getAccess(), node.getNotes(), node.isDetached());
            }
         }
      }
      return graph;
   }

   public GraphLayout2 build(
      @NotNull ObjectReader logCreator,
      @NotNull RelativePath path,
      @Nullable FilterChangesMode filterChangesMode,
      @Nullable Integer limit,
      @Nullable FollowOptions followOptions,
      @NotNull CommitGraphAccess treeAccess,
      @Nullable ProgressWatcher progressWatcher,
      @NotNull CommitFilter commitFilter,
      @NotNull LogUpdater changeBatchFilterProvider,
      @NotNull RowSizes graphRowModified,
      @NotNull GraphBuilderScheduler graphBuilderInit,
      @NotNull Progress progress,
      @NotNull CancelToken cancel
   ) throws RepositoryException {
      if (graphLog.isDebugEnabled()) {
         graphLog.debug("Build");
         graphLog.debug("  path=" + path);
         graphLog.debug("  ancestors=" + this.ancestors);
         graphLog.debug("  filter=" + this.filter);
         graphLog.debug("  limit=" + filterChangesMode);
         graphLog.debug("  subtree=" + followOptions);
      }

      // A null limit falls back to the configured commit limit; callers pass an explicit value to
      // override it.
      if (limit == null) {
         limit = commitLimitProp.get();
      }

      // Following a path below the root needs follow options; a root path ignores them.
      Check.assertTrue(path.isRoot() || followOptions != null);
      // This lap measures the time between the end of create and the start of this build, reported
      // as waiting for the commit-net lock.
      long startWaitMillis = this.timer.lap();
      progress.setText(Messages.get("Running log"));
      // Single-element arrays act as out parameters. endLogLoadMillis is only written by
      // buildWithLimit when its filter chain is timed, so the other strategies leave it at 0.
      LimitMessage[] systemMessage = new LimitMessage[1];
      long[] endLogLoadMillis = new long[1];
      GraphLayout2 graph;
      if (!path.isRoot()) {
         graph = this.buildSubtree(logCreator, path, Check.assertNotNull(followOptions), progressWatcher, commitFilter, changeBatchFilterProvider, graphRowModified, graphBuilderInit, treeAccess, cancel);
      } else if (this.filter != null && this.filterCache != null) {
         graph = this.buildWithFilter(logCreator, this.filter, this.filterCache, treeAccess, progressWatcher, commitFilter, changeBatchFilterProvider, graphRowModified, cancel);
      } else {
         // With a filter but no filter cache, change filtering is forced to NEVER. The filter is
         // then applied through the filter chain inside the walk instead.
         graph = this.buildWithLimit(
            logCreator,
            this.filter != null ? FilterChangesMode.NEVER : filterChangesMode,
            limit,
            treeAccess,
            progressWatcher,
            commitFilter,
            changeBatchFilterProvider,
            graphRowModified,
            graphBuilderInit,
            endLogLoadMillis,
            systemMessage,
            cancel
         );
      }

      if (cancel.isCancelled()) {
         throw new GraphException();
      } else {
         // Worktree time is subtracted so the two figures do not overlap. For example, a 500ms lap
         // with 120ms of worktree work gives buildMillis 380 and worktreeMillis 120.
         this.buildMillis = this.timer.lap() - endLogLoadMillis[0];
         this.worktreeMillis = endLogLoadMillis[0];
         // Produces a line such as "Log graph built in 900ms (40ms init, 380ms building graph,
         // 1234 nodes)", with every zero phase omitted.
         StringBuilder sb = new StringBuilder();
         sb.append("Log graph built in ");
         sb.append(this.timer.total());
         sb.append("ms (");
         if (this.initMillis > 0L) {
            sb.append(this.initMillis);
            sb.append("ms init, ");
         }

         if (this.notesInitMillis > 0L) {
            sb.append(this.notesInitMillis);
            sb.append("ms notes init, ");
         }

         if (this.nodeCacheMillis > 0L) {
            sb.append(this.nodeCacheMillis);
            sb.append("ms nodecache update, ");
         }

         if (this.commitCacheMillis > 0L) {
            sb.append(this.commitCacheMillis);
            sb.append("ms commitcache update, ");
         }

         if (this.commitNetMillis > 0L) {
            sb.append(this.commitNetMillis);
            sb.append("ms commitnet update, ");
         }

         if (startWaitMillis > 0L) {
            sb.append(startWaitMillis);
            sb.append("ms waiting for commitnet lock, ");
         }

         if (this.buildMillis > 0L) {
            sb.append(this.buildMillis);
            sb.append("ms building graph, ");
         }

         if (this.worktreeMillis > 0L) {
            sb.append(this.worktreeMillis);
            sb.append("ms updating WT state, ");
         }

         sb.append(graph.getNodeCount());
         sb.append(" nodes");
         if (systemMessage[0] != null) {
            sb.append(", ");
            sb.append(systemMessage[0].toString());
         }

         sb.append(")");
         // Runs before the summary is logged, so a failed assertion prevents the info line.
         this.verifyHeadIncluded(graph);
         graphLog.info(sb.toString());
         if (graphLog.isDebugEnabled()) {
            Set<BranchRef2> refs = this.rootSet.getRemotes();
            Set<CommitId> rootIds = this.rootSet.getBranches();
            Set<CommitId> rootIdsOnce = this.rootSet.getTags();
            // Sets of more than 10 entries are printed only as a count, keeping the log readable
            // for repositories with many refs. Note these lines are written at info level although
            // guarded by the debug check.
            graphLog.info("  root refs: " + (refs.size() <= 10 ? String.valueOf(refs) : refs.size() + " refs"));
            graphLog.info("  root ids graph: " + (rootIds.size() <= 10 ? String.valueOf(rootIds) : rootIds.size() + " commits"));
            graphLog.info("  root ids aux: " + (rootIdsOnce.size() <= 10 ? String.valueOf(rootIdsOnce) : rootIdsOnce.size() + " commits"));
         }

         return graph;
      }
   }

   public long getNodeCacheMillis() {
      return this.nodeCacheMillis;
   }

   public long getCommitNetMillis() {
      return this.commitNetMillis;
   }

   public long getBuildMillis() {
      return this.buildMillis;
   }

   public long getWorktreeMillis() {
      return this.worktreeMillis;
   }

   /**
    * Walks the commit graph from all root ids and streams each visited commit through a filter
    * chain into orderedAncestors. The CommitWalkHandler does the per-commit work; the limit bounds
    * how much it loads.
    */
   private GraphLayout2 buildWithLimit(
      @NotNull ObjectReader logCreator,
      @Nullable FilterChangesMode filterMode,
      int limit,
      @NotNull CommitGraphAccess treeAccess,
      @Nullable ProgressWatcher progressWatcher,
      @NotNull CommitFilter commitFilter,
      @NotNull LogUpdater changeBatchFilterProvider,
      @NotNull RowSizes graphRowModified,
      @NotNull GraphBuilderScheduler graphBuilderInit,
      long[] endLogLoadMillis,
      LimitMessage[] systemMessage,
      @NotNull CancelToken cancel
   ) throws RepositoryException {
      CommitNodeFactory nodeFactory = new CommitNodeFactory();
      // Stash data from nodeSource is captured once here and shared by the filter predicate and
      // the walk handler.
      GroupMap stashContainerSet = this.nodeSource.getStashes();
      Map stashIgnoreParentMap = this.nodeSource.getParentMap();
      Map stashIgnoredFollowMap = this.nodeSource.getFollowMap();
      StashRefs ours = this.nodeSource.getStashRefs();
      OnHoldProvider onHoldProvider = commitFilter.getOnHoldProvider();
      Set<CommitId> stoppedIds = commitFilter.getStoppedIds();
      ColorPalette refState = createRefState(this.repository, this.refStore.getBranchRevisions());
      PatchIdCache patchIdCache = PatchIdCache.forRepo(this.repository);
      // The tree sync is bound to the builder's selected commit (HEAD), or is NONE when there is
      // none.
      BranchStatus treeSync = this.selectedCommit != null ? treeAccess.treeSyncFor(this.selectedCommit) : BranchStatus.NONE;
      LogOptions repoFilter = this.filter != null ? this.filter.getServerFilter() : null;
      boolean hasSearch = repoFilter != null;
      NodeCollector orderedAncestors = new NodeCollector();
      Set<CommitId> refIds = this.rootSet.getBranches();
      Set<CommitId> noteIds = this.rootSet.getTags();
      AncestorScope ancestorScope = this.ancestors.scopeFor(refIds);
      // Every node accepted by the chain is registered with the ancestor scope before it is
      // collected, so later ancestor decisions can see it.
      NodeConsumer publishGraphNode = storable -> {
         ancestorScope.add((GraphNode)storable);
         orderedAncestors.consume((GraphNode)storable);
      };
      FilterChain commitFilterChain;
      // With a server filter, nodes are copied before filtering and tested by filter.accepts.
      // Without one, every node passes straight to publishGraphNode.
      if (hasSearch) {
         NodeCopier storableFactory = (node, flag) -> LogCommitNode.copy((LogCommitNode)node, flag);
         commitFilterChain = this.filter.createChain(
            storableFactory, (node, cancelToken) -> this.filter.accepts((GraphNode)node, stashContainerSet, this.repository, cancelToken), publishGraphNode
         );
      } else {
         commitFilterChain = new UnfilteredChain(new AcceptAllFilter(), publishGraphNode);
      }

      boolean[] commitCacheComplete = new boolean[]{true};
      Boolean cacheSelectionSetting = this.cacheFilteredCommits;
      if (cacheSelectionSetting == null) {
         cacheSelectionSetting = useCommitCache(treeAccess.getCommitCount());
      }

      graphLog.debug("cacheFilteredCommits=" + cacheSelectionSetting);
      // An unfiltered walk always uses the node cache. A filtered walk uses it only if the
      // explicit setting, or the auto policy, allows it.
      boolean cacheSelection = !hasSearch || cacheSelectionSetting;
      CommitInfoLoader infoCommitLoader;
      if (cacheSelection) {
         infoCommitLoader = new CommitInfoLoader(this.nodeCache, this.repository);
      } else {
         infoCommitLoader = new CommitInfoLoader(this.repository);
      }

      AtomicReference<CommitInfoLoader> infoCommitLoadRef = new AtomicReference<>(infoCommitLoader);
      CommitInfoLoader infoCommitLoad = infoCommitLoadRef.get();
      // A second loader that bypasses the cache exists only when trace logging is on; otherwise
      // the handler receives null.
      CommitInfoLoader authoredInfoCommitLoader = graphLog.isTraceEnabled() ? new CommitInfoLoader(this.repository) : null;
      Counter commitsPerRound = new Counter(0);
      ModelBuilderEnv modelBuilderEnv = new ModelBuilderEnv(this.selectedCommit, this.cache, nodeFactory, changeBatchFilterProvider, progressWatcher, hasSearch, endLogLoadMillis);
      GraphBuilder idMapRangeBuilder = new GraphBuilder(refIds, noteIds);
      IndexRange bounds = treeAccess.getIndexRange();
      // The id range spans the whole index range of the commit graph, so any walked commit index
      // falls inside it.
      idMapRangeBuilder.setRange(bounds.getStart(), bounds.getEnd());
      // The collector must start empty, because the walk appends nodes to it in publish order.
      Check.assertTrue(orderedAncestors.getNodes().isEmpty());
      // Stash ids are resolved in createGraph only when refLookup is set, so only searched walks
      // get them.
      RefStore refLookup = hasSearch ? treeAccess.getRefStore() : null;
      // The scheduler first receives a supplier for an empty graph built with preserveDecisions
      // true; it decides when and whether that supplier runs.
      graphBuilderInit.accept(
         commitsPerRound.get(),
         this.executor,
         () -> this.createGraph(
            logCreator,
            Collections.emptyList(),
            false,
            false,
            repoFilter,
            null,
            commitFilterChain.isFiltered(),
            refLookup,
            stoppedIds,
            true,
            modelBuilderEnv,
            graphRowModified,
            refState,
            patchIdCache,
            treeSync,
            null,
            idMapRangeBuilder.build(),
            commitFilter,
            nodeFactory,
            treeAccess,
            cancel
         )
      );
      Dependencies dependencies = treeAccess.getDependencies();
      // Nodes created on demand for ids the filter asks about are memoized here, so each id gets
      // one node.
      HashMap<CommitId, LogCommitNode> infoRequest = new HashMap<>();
      WorktreeStatus wtState = treeAccess.getWorktreeStatus();
      CommitWalkHandler processor = new CommitWalkHandler(
         this,
         idMapRangeBuilder,
         authoredInfoCommitLoader,
         ancestorScope,
         filterMode,
         onHoldProvider,
         dependencies,
         nodeFactory,
         stoppedIds,
         infoRequest,
         cacheSelection,
         infoCommitLoadRef,
         infoCommitLoad,
         hasSearch,
         wtState,
         cancel,
         stashContainerSet,
         stashIgnoreParentMap,
         stashIgnoredFollowMap,
         ours,
         commitFilterChain,
         commitsPerRound,
         graphBuilderInit,
         logCreator,
         orderedAncestors,
         repoFilter,
         refLookup,
         modelBuilderEnv,
         graphRowModified,
         refState,
         patchIdCache,
         treeSync,
         commitFilter,
         limit,
         commitCacheComplete
      );
      Collection refsToLoad = Joiner.union(new Collection[]{refIds, noteIds});
      // The walk covers the union of graph and aux ids. The handler may clear commitCacheComplete,
      // which is read after the walk returns.
      treeAccess.walk(refsToLoad, processor);
      boolean complete = commitCacheComplete[0];
      // The listener resolves ids the chain needs but the walk did not produce. Each such id gets
      // an unknown-kind node at its graph index, created once and reused.
      commitFilterChain.setListener(complete, id -> {
         LogCommitNode commitNode = infoRequest.get(id);
         if (commitNode == null) {
            commitNode = (LogCommitNode)nodeFactory.createNode(id, treeAccess.indexOf(treeAccess.lookup(id, true)), true, NodeKind.unknown, null, false, false);
            infoRequest.put(id, commitNode);
         }

         return commitNode;
      });
      // Only a timed chain measures worktree work, which build later subtracts from the build
      // time.
      if (commitFilterChain instanceof TimedFilterChain timedChain) {
         endLogLoadMillis[0] = timedChain.getWorktreeMillis();
      }

      // The final graph uses the collected nodes with preserveDecisions false, so nodes are used
      // directly rather than copied.
      return this.createGraph(
         logCreator,
         orderedAncestors.getNodes(),
         false,
         complete,
         repoFilter,
         null,
         commitFilterChain.isFiltered(),
         refLookup,
         stoppedIds,
         false,
         modelBuilderEnv,
         graphRowModified,
         refState,
         patchIdCache,
         treeSync,
         null,
         idMapRangeBuilder.build(),
         commitFilter,
         nodeFactory,
         treeAccess,
         cancel
      );
   }

   /**
    * Builds the graph for a single path. It first runs a path log from all root ids, then turns
    * the returned entries into PathNodes linked through the ancestor scope's processors, and
    * finally filters or publishes those nodes.
    */
   private GraphLayout2 buildSubtree(
      @NotNull ObjectReader logCreator,
      @NotNull RelativePath path,
      @NotNull FollowOptions subtreeParams,
      @Nullable ProgressWatcher progressWatcher,
      @NotNull CommitFilter commitFilter,
      @NotNull LogUpdater changeBatchFilterProvider,
      @NotNull RowSizes graphRowModified,
      @NotNull GraphBuilderScheduler graphBuilderInit,
      CommitGraphAccess treeAccess,
      @NotNull CancelToken cancel
   ) throws RepositoryException {
      PathNodeFactory nodeFactory = new PathNodeFactory();
      long[] logEndCommitMillis = new long[1];
      Set<CommitId> stoppedCommitIds = commitFilter.getStoppedIds();
      ColorPalette refState = createRefState(this.repository, this.refStore.getBranchRevisions());
      PatchIdCache patchIdCache = PatchIdCache.forRepo(this.repository);
      BranchStatus treeSync = BranchStatus.NONE;
      // The path log runs its tasks through the builder's executor.
      PathLog logCommitStream = new PathLog(task -> this.executor.run(task));
      HashMap<CommitId, PathNode> commitMap = new HashMap<>();
      Map<CommitId, PathNode> overrideNodes = new HashMap<>();
      ArrayList<PathNode> list = new ArrayList<>();
      Set<CommitId> commitIds = this.rootSet.getBranches();
      Set<CommitId> noteIds = this.rootSet.getTags();
      AncestorScope orderedGraphParams = this.ancestors.scopeFor(commitIds);
      List<PathLogEntry> pathCommits = new ArrayList<>();
      HashSet<CommitId> ids = new HashSet<>();
      HashSet<CommitId> notesIds = new HashSet<>();
      RenameTracking followRenamesMode = subtreeParams.followRenames;
      HashMap<CommitId, CommitNotes> ids2notes = new HashMap<>();
      // The callback runs once per log entry, recording the entry and its notes. An entry counts
      // as a graph or aux commit when any of its heads belongs to the matching root set.
      PathLogResult log = logCommitStream.run(
         Joiner.union(new Collection[]{commitIds, noteIds}),
         path,
         followRenamesMode,
         subtreeParams.stopAtAdditions,
         0,
         subtreeParams.mergeFollowMode,
         subtreeParams.iterateRenamesUpwards,
         null,
         this.repository,
         entry -> {
            pathCommits.add(entry);

            for (CommitId id : entry.getHeads()) {
               if (commitIds.contains(id)) {
                  ids.add(entry.getCommitId());
               }

               if (noteIds.contains(id)) {
                  notesIds.add(entry.getCommitId());
               }
            }

            CommitNotes notes = this.noteCache.notesFor(entry.getCommitId());
            ids2notes.put(entry.getCommitId(), notes);
         },
         new CancelAdapter(cancel)
      );
      HashMap<CommitId, PathLogEntry> resultCommitMap = new HashMap<>();
      Counter maxIndex = new Counter(Integer.MIN_VALUE);
      Counter minIndex = new Counter(Integer.MAX_VALUE);
      // For example, entries with indices 4, 7 and 2 give a range of 2 to 7.
      pathCommits.forEach(entry -> {
         resultCommitMap.put(entry.getCommitId(), entry);
         maxIndex.set(Math.max(entry.getIndex(), maxIndex.get()));
         minIndex.set(Math.min(entry.getIndex(), minIndex.get()));
      });
      // With no entries, min is still MAX_VALUE and max is MIN_VALUE; both are reset to 0 so the
      // range builder gets a valid empty range.
      if (minIndex.get() == Integer.MAX_VALUE) {
         Check.assertTrue(maxIndex.get() == Integer.MIN_VALUE);
         minIndex.set(0);
         maxIndex.set(0);
      }

      GraphBuilder idMapRangeBuilder = new GraphBuilder(ids, notesIds);
      idMapRangeBuilder.setRange(minIndex.get(), maxIndex.get());
      pathCommits.forEach(result -> {
         int idx = result.getIndex();
         // Every entry and its parent edges go into the id range. Parents are looked up in the log
         // result, so each parent must itself be a log entry.
         boolean newId = idMapRangeBuilder.addNode(idx, result.getCommitId());

         for (CommitId parentId : result.getParentIds()) {
            PathLogEntry parentResult = resultCommitMap.get(parentId);
            idMapRangeBuilder.addChild(idx, parentResult.getIndex());
         }

         // A commit already added to the range is not turned into a second node.
         if (!newId) {
            return;
         }

         Set<CommitId> stashes = result.getHeads();
         CommitId current = result.getCommitId();
         // The processor comes from the commit itself or, failing that, from the first of its
         // heads that has one. With no processor, the commit gets no node.
         AncestorProcessor followFactory = orderedGraphParams.processorFor(current);
         if (followFactory == null) {
            for (CommitId stash : stashes) {
               followFactory = orderedGraphParams.processorFor(stash);
               if (followFactory != null) {
                  break;
               }
            }
         }

         if (followFactory == null) {
            return;
         }

         CommitId[] parentIds = result.getParentIds();
         CommitChanges changes = result.getChanges();
         PathNode node = getOrCreateNode(current, idx, this.selectedCommit, stoppedCommitIds, commitMap, nodeFactory);
         List<ParentLink> parents = new ArrayList<>();

         for (ParentChange parent : result.getParentInfos()) {
            parents.add(new ParentLink(parent.getParentId(), parent.getRename() != null, parent.getType(), parent.getPath()));
         }

         CommitNotes notes = Check.assertNotNull(ids2notes.get(current));
         // The node is set up with changes, parent links and notes, then marked stale.
         node.setup(changes, parents.toArray(new ParentLink[0]), null, null, BranchStatus.NONE, notes, false);
         node.markStale();
         list.add(node);

         // Only the parents the processor returns become linked nodes. getOrCreateNode makes sure
         // a parent reached from several children is the same node.
         for (CommitId parentIdx : followFactory.processAncestors(node, parentIds)) {
            PathLogEntry commitResult = resultCommitMap.get(parentIdx);
            node.addChild(getOrCreateNode(parentIdx, commitResult.getIndex(), this.selectedCommit, stoppedCommitIds, commitMap, nodeFactory));
         }

         // Each head id maps to the node that carries it; this map later drives the commit marker
         // and the override node.
         if (stashes.size() > 0) {
            for (CommitId stashId : stashes) {
               overrideNodes.put(stashId, node);
            }
         }
      });
      Set<CommitId> selectedCommitIds = new HashSet<>();

      for (CommitId id : overrideNodes.keySet()) {
         selectedCommitIds.add(overrideNodes.get(id).getCommitId());
      }

      NodeCollector collector = new NodeCollector();
      NodeConsumer publishGraphNode = storable -> {
         orderedGraphParams.add((GraphNode)storable);
         collector.consume((GraphNode)storable);
      };
      // The override node is the path node whose heads include the selected (HEAD) commit. The
      // model environment gets a selected id and node factory only when such a node exists.
      GraphNode overrideNode = this.selectedCommit != null ? overrideNodes.get(this.selectedCommit) : null;
      ModelBuilderEnv modelBuilderEnv = new ModelBuilderEnv(
         overrideNode != null ? overrideNode.getCommitId() : null,
         this.cache,
         overrideNode != null ? nodeFactory : null,
         changeBatchFilterProvider,
         progressWatcher,
         this.filter != null,
         logEndCommitMillis
      );
      if (this.filter != null) {
         LogOptions repoFilter = this.filter.getServerFilter();
         NodeCopier storableFactory = (node, flag) -> PathNode.copy((PathNode)node, flag);
         GroupMap stashContainerSet = this.nodeSource.getStashes();
         // Stash lookups for the filter are limited to the commits that received path nodes.
         StashResolver stashContainer = StashResolver.forCommits(
            (Set)list.stream().map(node -> node.getCommitId()).filter(id -> id != null).collect(Collectors.toUnmodifiableSet()),
            stashContainerSet,
            this.executor,
            this.noteSource
         );
         FilterChain commitFilterChain = this.filter.createChain(
            storableFactory, (node, cancelToken) -> this.filter.accepts((GraphNode)node, stashContainer.getStashes(), this.repository, cancelToken), publishGraphNode
         );

         // Nodes are filtered one by one in list order. After each one, the scheduler gets a
         // supplier for an intermediate graph from the nodes collected so far.
         for (PathNode node : list) {
            List<CommitEntry> parents = node.getParents();
            CommitId[] parentIdArr = new CommitId[parents.size()];

            for (int i = 0; i < parents.size(); i++) {
               parentIdArr[i] = parents.get(i).getCommitId();
            }

            commitFilterChain.apply(node, parentIdArr, cancel);
            graphBuilderInit.accept(
               0,
               this.executor,
               () -> this.createGraph(
                  logCreator,
                  collector.getNodes(),
                  true,
                  false,
                  repoFilter,
                  null,
                  commitFilterChain.isFiltered(),
                  this.refStore,
                  stoppedCommitIds,
                  true,
                  modelBuilderEnv,
                  graphRowModified,
                  refState,
                  patchIdCache,
                  treeSync,
                  log,
                  idMapRangeBuilder.build(),
                  commitFilter,
                  nodeFactory,
                  treeAccess,
                  cancel
               )
            );
         }

         // Ids the chain asks about are resolved through the log result and the shared node map.
         commitFilterChain.setListener(true, idx -> getOrCreateNode(idx, resultCommitMap.get(idx).getIndex(), this.selectedCommit, stoppedCommitIds, commitMap, nodeFactory));
         return this.createGraph(
            logCreator,
            collector.getNodes(),
            true,
            true,
            repoFilter,
            null,
            commitFilterChain.isFiltered(),
            this.refStore,
            stoppedCommitIds,
            false,
            modelBuilderEnv,
            graphRowModified,
            refState,
            patchIdCache,
            treeSync,
            log,
            idMapRangeBuilder.build(),
            commitFilter,
            nodeFactory,
            treeAccess,
            cancel
         );
      } else {
         // Without a filter, every path node is published. The commit marker then receives the
         // head-to-node map before the graph is built.
         for (PathNode node : list) {
            publishGraphNode.consume(node);
         }

         this.cache.apply(overrideNodes);
         return this.createGraph(
            logCreator,
            collector.getNodes(),
            true,
            true,
            null,
            null,
            true,
            this.refStore,
            stoppedCommitIds,
            false,
            modelBuilderEnv,
            graphRowModified,
            refState,
            patchIdCache,
            treeSync,
            log,
            idMapRangeBuilder.build(),
            commitFilter,
            nodeFactory,
            treeAccess,
            cancel
         );
      }
   }

   /**
    * Builds the graph from a prepared filter cache. The cache walks the roots and returns the
    * nodes, their id range and an optional notice in one triple.
    */
   private GraphLayout2 buildWithFilter(
      @NotNull ObjectReader logCreator,
      @NotNull TreeStateProvider fileFilter,
      @NotNull FilterCache filterCache,
      @NotNull CommitGraphAccess treeAccess,
      @Nullable ProgressWatcher progressWatcher,
      @NotNull CommitFilter commitFilter,
      @NotNull LogUpdater changeBatchFilterProvider,
      @NotNull RowSizes graphRowModified,
      @NotNull CancelToken cancel
   ) throws RepositoryException {
      CommitNodeFactory nodeFactory = new CommitNodeFactory();
      StashRefs ours = this.nodeSource.getStashRefs();
      BranchStatus treeSync = this.selectedCommit != null ? treeAccess.treeSyncFor(this.selectedCommit) : BranchStatus.NONE;
      Set<CommitId> stoppedCommitIds = commitFilter.getStoppedIds();
      ColorPalette refState = createRefState(this.repository, this.refStore.getBranchRevisions());
      PatchIdCache patchIdCache = PatchIdCache.forRepo(this.repository);
      GroupMap stashGroups = GroupMap.createSorted();

      // One stash resolver is created per stash commit, keyed by that commit in a sorted group map
      // that is handed to the cache.
      for (CommitId oldId : this.nodeSource.getStashes().keySet()) {
         stashGroups.put(
            oldId,
            StashResolver.forStash(
               oldId,
               this.nodeSource.getStashes(),
               this.nodeSource.getParentMap(),
               this.nodeSource.getFollowMap(),
               ours,
               treeAccess.getRefStore(),
               null,
               treeAccess,
               this.noteSource
            )
         );
      }

      CommitInfoLoader commitLoader = new CommitInfoLoader(this.repository);
      // The model environment gets no selected commit, no marker and an empty timing array, so no
      // worktree timing is recorded on this path.
      ModelBuilderEnv modelBuilderEnv = new ModelBuilderEnv(null, NoCommitMarker.INSTANCE, null, changeBatchFilterProvider, progressWatcher, true, new long[0]);
      Dependencies dependencies = treeAccess.getDependencies();
      NotesLookup notesLoader = id -> this.noteCache.notesFor(id);
      ResultTriple result = filterCache.build(
         this.rootSet, this.selectedCommit, stashGroups, treeAccess, commitLoader, commitFilter, dependencies, notesLoader, nodeFactory
      );
      List stateNodes = (List)result.first;
      GraphSnapshot refStateProvider = (GraphSnapshot)result.second;
      String notice = (String)result.third;
      // The notice is shown with the server filter's label. Whether the filter counts as local is
      // taken from the cache.
      return this.createGraph(
         logCreator,
         stateNodes,
         false,
         true,
         fileFilter.getServerFilter(),
         notice,
         filterCache.isLocal(),
         treeAccess.getRefStore(),
         stoppedCommitIds,
         false,
         modelBuilderEnv,
         graphRowModified,
         refState,
         patchIdCache,
         treeSync,
         null,
         refStateProvider,
         commitFilter,
         nodeFactory,
         treeAccess,
         cancel
      );
   }

   /**
    * Turns a node list into a LogGraph. The steps are: optional copying, stash resolution, link
    * checks, layout reset, model preparation, stash grouping, sorting, stash re-insertion and the
    * preparer's transform. The order matters: stash nodes are removed before sorting and
    * reinserted afterwards in front of their base commit.
    */
   final GraphLayout2 createGraph(
      @NotNull ObjectReader logCreator,
      @NotNull List<GraphNode> commits,
      boolean parentOrderUnknown,
      boolean complete,
      @Nullable LogOptions serverFilter,
      @Nullable String serverFilterNotice,
      boolean localFilter,
      @Nullable RefStore refLookup,
      @NotNull Set<CommitId> stoppedIds,
      boolean preserveDecisions,
      @NotNull ModelBuilderEnv modelBuilderEnv,
      @NotNull RowSizes graphRowModified,
      @NotNull ColorPalette refState,
      @NotNull PatchIdCache patchIdCache,
      @NotNull BranchStatus treeSync,
      @Nullable PathLogResult log,
      @NotNull GraphSnapshot refStateProvider,
      @NotNull CommitFilter commitFilter,
      @NotNull NodeFactory nodeFactory,
      @NotNull CommitGraphAccess treeAccess,
      @NotNull CancelToken cancel
   ) throws RepositoryException {
      List<GraphNode> model = new ArrayList<>(commits);
      if (preserveDecisions) {
         // Replace the nodes and their parents by copies and link the copies among each other.
         Map<GraphNode, GraphNode> copyMap = new HashMap<>();
         List<GraphNode> initialModel = new ArrayList<>(model);
         model = new ArrayList<>();
         List<GraphNode> recentlyCopied = new ArrayList<>();

         // Parents are copied as well, so after copyLinks every copy links only to copies and the
         // caller's nodes stay unchanged. For example, model [A] with parent B yields model [A'],
         // where A' links to B'.
         for (GraphNode node : initialModel) {
            GraphNode result = copyMap.get(node);
            if (result == null) {
               result = nodeFactory.copy(node);
               copyMap.put(node, result);
               recentlyCopied.add(node);
            }

            model.add(result);

            for (GraphNode parent : node.getParents()) {
               if (copyMap.get(parent) == null) {
                  copyMap.put(parent, nodeFactory.copy(parent));
                  recentlyCopied.add(parent);
               }
            }
         }

         // Links are copied only after all copies exist, because copyLinks looks up each link
         // target in copyMap.
         for (GraphNode node : recentlyCopied) {
            nodeFactory.copyLinks(node, Check.assertNotNull(copyMap.get(node)), copyMap);
         }
      }

      Set<CommitId> rootRevIds;
      GroupMap stashContainerSet;
      // Stash ids are resolved only when a ref lookup is given; otherwise no stash roots are
      // reported and all stashes from nodeSource are passed on.
      if (refLookup != null) {
         StashResolver stashContainers = StashResolver.forCommits(
            (Set)model.stream().map(node -> node.getCommitId()).filter(id -> id != null).collect(Collectors.toUnmodifiableSet()),
            this.nodeSource.getStashes(),
            this.executor,
            this.noteSource
         );
         rootRevIds = StashResolver.collectStashIds(this.nodeSource, model, refLookup, this.executor, patchIdCache, stashContainers, parentOrderUnknown);
         stashContainerSet = stashContainers.getStashes();
      } else {
         rootRevIds = Collections.emptySet();
         stashContainerSet = this.nodeSource.getStashes();
      }

      GraphLayout2.assertUniqueRefs((List) model);
      if (graphLog.isTraceEnabled()) {
         graphLog.trace("Nodes:");

         for (GraphNode node : model) {
            graphLog.trace("  " + node.getCommitId());
         }
      }

      // Layout state from earlier builds is cleared, because intermediate graphs may reuse the
      // same nodes.
      for (GraphNode node : model) {
         node.resetLayout();
      }

      GraphLayout2.checkLinks(model, false);
      // The pair holds the working tree model and the change batch filter provider that the
      // LogGraph receives.
      ResultPair workingTreeBuild = modelBuilderEnv.prepare(model, cancel);
      PreparedGraph prepResult = this.preparer != null ? this.preparer.prepare((List) model, this.nodeSource) : PreparedGraph.EMPTY;
      GroupMap stashGroups = groupStashNodes(model);
      // With a server filter the incoming order is kept; otherwise nodes are sorted by the
      // configured order and the preparer's node order.
      if (serverFilter == null) {
         sortNodes(model, this.sortOrder, prepResult.getNodeOrder(), refStateProvider, this.stashFinder);
      }

      placeStashChildren(model, stashGroups);
      GraphLayout2.checkLinks(model, false);
      RefLabel refLabel = serverFilter != null ? new RefLabel(serverFilter, serverFilterNotice) : null;
      RepoFilter filter = RepoFilter.create(this.nodeSource.getStashes(), patchIdCache, PathLimit.of(Integer.MAX_VALUE));
      // Without a provider, the worktree state is NONE.
      WorkflowFactory worktreeNodes = this.worktreeState != null ? this.worktreeState.stateFor(this.repository.getWorkTree()) : WorktreeStateProvider.NONE;

      for (GraphNode node : model) {
         node.markStale();
      }

      // The count is taken before the preparer's transform, so it reflects the built model rather
      // than the transformed list.
      int finalCount = model.size();
      boolean mayBeSubset = complete || !GraphLayout2.isClosed((List) model);
      ParentMap parented = this.preparer != null ? ParentMap.fromList((List) model) : ParentMap.fromCommits((List) model);
      List<GraphNode> newModel = (List<GraphNode>)prepResult.getTransform().apply(model);
      GraphLayout2.assertUniqueRefs((List) newModel);
      GraphLayout2.checkLinks(newModel, false);
      return new GraphLayout2(
         logCreator,
         (List) newModel,
         parented,
         finalCount,
         this.rootSet,
         mayBeSubset,
         refLabel,
         localFilter,
         stashContainerSet,
         rootRevIds,
         this.nodeSource,
         (WorkingTreeProvider)workingTreeBuild.first,
         (LogUpdater)workingTreeBuild.second,
         graphRowModified,
         stoppedIds,
         refState,
         filter,
         treeSync,
         log,
         refStateProvider,
         commitFilter.getHighlights(),
         this.sortOrder,
         commitFilter.getSelection(),
         treeAccess.getDisplayOptions(),
         worktreeNodes
      );
   }

   /**
    * Asserts that the selected commit id occurs at most once in the graph's node set filter; a
    * graph without it passes.
    */
   private void verifyHeadIncluded(@NotNull GraphLayout2 graph) {
      Flag found = new Flag();
      graph.getNodeSetFilter().forEachValue((BiConsumer<CommitId, CommitChanges>)(id, changes) -> {
         if (id.equals(this.selectedCommit)) {
            Check.assertTrue(!found.isSet());
            found.set(true);
         }
      });
   }

   /**
    * Sorts the model in place. The start node is the sort order's start commit, the stash finder's
    * commit, or the first final node, checked in that order.
    */
   private static void sortNodes(
      @NotNull List<GraphNode> model, @NotNull GraphSortOrder sortOrder, @NotNull List<GraphNode> nodeOrder, @NotNull GraphSnapshot refStateProvider, @Nullable StashFinder stashFinder
   ) {
      NodeIndex sortable = NodeIndex.build(model, refStateProvider, (CommitEntry) findStartNode(model, stashFinder, sortOrder.getStartCommit()));
      List<GraphNode> sortedModel;
      if (sortOrder.getMode() == SortMode.NATURAL) {
         sortedModel = TopoSorter.sort(sortable, Comparator.naturalOrder());
      } else {
         sortedModel = GraphSortOrder.sort(sortable, sortOrder);
      }

      // Remapping must keep exactly the same nodes: the size is always checked, and set equality
      // is checked only in verify mode.
      List<GraphNode> remappedSortedModel = SortRemapper.remap(sortedModel, refStateProvider, nodeOrder);
      Check.assertTrue(model.size() == remappedSortedModel.size());
      Check.assertTrue(!DebugMode.isVerify() || new HashSet<>(model).equals(new HashSet<>(remappedSortedModel)));
      model.clear();
      model.addAll(remappedSortedModel);
   }

   // Removes the nodes of valid stash combinations from the model and returns them grouped by the commit they belong to.
   private static GroupMap groupStashNodes(List<GraphNode> model) {
      Map<CommitId, List<GraphNode>> stashIdMatches = new HashMap<>();
      Map<CommitId, CommitId> stashParentMap = new HashMap<>();
      Map<CommitId, GraphNode> nodeMap = new HashMap<>();

      // Dirty parents are indexed too, so a stash base that is outside the model but dirty is
      // still found and then rejected below.
      for (GraphNode node : model) {
         nodeMap.put(node.getCommitId(), node);

         for (GraphNode parent : node.getParents()) {
            if (parent.isDirty()) {
               nodeMap.put(parent.getCommitId(), parent);
            }
         }

         CommitId nodeStash = node.getStashId();
         if (nodeStash != null) {
            CommitId previousParent = stashParentMap.get(nodeStash);
            // The first node seen for a stash fixes its expected parent stash id. Later nodes with
            // a different parent stash id are left out of the group.
            if (previousParent == null || Objects.equals(previousParent, node.getParentStashId())) {
               stashIdMatches.computeIfAbsent(nodeStash, id -> new ArrayList<>()).add(node);
               stashParentMap.put(nodeStash, node.getParentStashId());
            }
         }
      }

      GroupMap stashContainer = GroupMap.create();
      Set<GraphNode> stashNodes = new HashSet<>();

      for (CommitId nodeStash : stashIdMatches.keySet()) {
         List<GraphNode> candidates = stashIdMatches.get(nodeStash);
         GraphNode matchedParent = nodeMap.get(stashParentMap.get(nodeStash));
         // A group is taken only when its base parent is known and not dirty, and the nodes fit a
         // known layout. Groups are keyed by their parent stash id.
         if (matchedParent != null && !matchedParent.isDirty()) {
            if (matchStashCombination(candidates, matchedParent) == null) {
               graphLog.warn("Invalid stash nodes combination: " + candidates);
            } else {
               stashContainer.put(Check.assertNotNull(candidates.getFirst().getParentStashId()), candidates);
               stashNodes.addAll(candidates);
            }
         }
      }

      // The model keeps its original order, minus the grouped stash nodes.
      List<GraphNode> originalModel = new ArrayList<>(model);
      model.clear();

      for (GraphNode node : originalModel) {
         if (!stashNodes.contains(node)) {
            model.add(node);
         }
      }

      return stashContainer;
   }

   // Inserts the stash groups in front of the node they belong to, newest first.
   private static void placeStashChildren(List<GraphNode> model, GroupMap stashContainerSet) {
      List<GraphNode> originalModel = new ArrayList<>(model);
      model.clear();

      for (GraphNode node : originalModel) {
         CommitId nodeId = node.getCommitId();
         // Nodes without a commit id never carry stash groups and keep their position.
         if (nodeId == null) {
            model.add(node);
         } else {
            Set<List> stashes = stashContainerSet.groupsOf(nodeId);
            if (stashes.size() > 0) {
               // Groups are ordered by the date of their first node, descending, so the newest
               // stash comes directly after the previous model entry.
               for (List stash : Joiner.sorted(
                  stashes,
                  (Comparator<List>)(first, second) -> -ColorOrder.compare(((GraphNode)first.getFirst()).getCommitterDate(), ((GraphNode)second.getFirst()).getCommitterDate())
               )) {
                  model.addAll(mergeStashGroup(stash));
               }
            }

            model.add(node);
         }
      }
   }

   @Nullable
   private static GraphNode findStartNode(@NotNull List<GraphNode> nodes, @Nullable StashFinder stashFinder, @Nullable CommitId diffBase) {
      // An explicit start commit wins even if it is missing, in which case the result is null. The
      // stash finder's commit is used only when no start commit is given, falling back to the
      // first final node.
      if (diffBase != null) {
         return nodes.stream().filter(node -> Objects.equals(node.getCommitId(), diffBase)).findFirst().orElse(null);
      } else if (stashFinder == null) {
         return findFirstFlagged(nodes);
      } else {
         CommitId currentStashHead = stashFinder.getCommitId();
         return nodes.stream().filter(node -> Objects.equals(node.getCommitId(), currentStashHead)).findFirst().orElseGet(() -> findFirstFlagged(nodes));
      }
   }

   @Nullable
   private static GraphNode findFirstFlagged(@NotNull List<GraphNode> nodes) {
      return nodes.stream().filter(node -> node.isFinal()).findFirst().orElse(null);
   }

   /**
    * Orders a stash group as merge node, single-parent node, then parentless node. For example, [C
    * (no parents), B (one), A (parents B, C)] becomes [A, B, C].
    */
   private static Collection<GraphNode> mergeStashGroup(List<GraphNode> stashDefinition) {
      GraphNode midParent = null;
      GraphNode headParent = null;
      GraphNode tailParent = null;

      for (GraphNode node : stashDefinition) {
         if (node.getParents().size() >= 2) {
            // Two nodes in the same parent-count class make the shape ambiguous, so the group is
            // returned unchanged.
            if (midParent != null) {
               return stashDefinition;
            }

            midParent = node;
         } else if (node.getParents().size() == 1) {
            if (headParent != null) {
               return stashDefinition;
            }

            headParent = node;
         } else {
            if (tailParent != null) {
               return stashDefinition;
            }

            tailParent = node;
         }
      }

      // Reordering happens only when the merge node's parents include the single-parent node and,
      // if present, the parentless one; otherwise the original list is kept.
      if (midParent != null && headParent != null && midParent.getParents().contains(headParent) && (tailParent == null || midParent.getParents().contains(tailParent))) {
         List<GraphNode> result = new ArrayList<>();
         result.add(midParent);
         result.add(headParent);
         if (tailParent != null) {
            result.add(tailParent);
         }

         return result;
      } else {
         return stashDefinition;
      }
   }

   // Tries every order of the candidates against the known stash commit layouts.
   @Nullable
   private static List<GraphNode> matchStashCombination(List<GraphNode> candidates, GraphNode baselineParent) {
      // One candidate must hang directly on the base parent; two or three candidates must form a
      // triple or quad with it. Any other count gives null.
      if (candidates.size() == 1) {
         return isLinearPair(candidates.getFirst(), baselineParent) ? candidates : null;
      } else {
         if (candidates.size() == 2) {
            for (GraphNode[] combination : new GraphNode[][]{{candidates.getFirst(), candidates.get(1)}, {candidates.get(1), candidates.getFirst()}}) {
               if (isLinearTriple(combination[0], combination[1], baselineParent)) {
                  return Arrays.asList(combination);
               }

               isLinearTriple(combination[0], combination[1], baselineParent);
            }
         }

         if (candidates.size() == 3) {
            for (GraphNode[] combination : new GraphNode[][]{
               {candidates.getFirst(), candidates.get(1), candidates.get(2)},
               {candidates.getFirst(), candidates.get(2), candidates.get(1)},
               {candidates.get(1), candidates.getFirst(), candidates.get(2)},
               {candidates.get(1), candidates.get(2), candidates.getFirst()},
               {candidates.get(2), candidates.getFirst(), candidates.get(1)},
               {candidates.get(2), candidates.get(1), candidates.getFirst()}
            }) {
               if (isLinearQuad(combination[0], combination[1], combination[2], baselineParent)) {
                  return Arrays.asList(combination);
               }
            }
         }

         return null;
      }
   }

   private static boolean isLinearPair(GraphNode head, GraphNode tail) {
      // The head must have no children and exactly the tail as its only parent.
      return head.getChildren().isEmpty() && head.getParents().equals(Collections.singletonList(tail));
   }

   /**
    * Parent order is significant: the head's parents must be exactly [tail, mid], and mid must
    * link only to head above and tail below.
    */
   private static boolean isLinearTriple(GraphNode head, GraphNode mid, GraphNode tail) {
      return head.getChildren().isEmpty()
         && head.getParents().equals(Arrays.asList(tail, mid))
         && mid.getChildren().equals(Collections.singletonList(head))
         && mid.getParents().equals(Collections.singletonList(tail));
   }

   /**
    * The head's parents must be exactly [tail, mid1, mid2]. mid1 sits on the tail, while mid2 has
    * no parents at all; both have only the head as child.
    */
   private static boolean isLinearQuad(GraphNode head, GraphNode mid1, GraphNode mid2, GraphNode tail) {
      return head.getChildren().isEmpty()
         && head.getParents().equals(Arrays.asList(tail, mid1, mid2))
         && mid1.getChildren().equals(Collections.singletonList(head))
         && mid1.getParents().equals(Collections.singletonList(tail))
         && mid2.getChildren().equals(Collections.singletonList(head))
         && mid2.getParents().isEmpty();
   }

   /**
    * A null filter differs unless the file is RepoPath.EMPTY. A single path differs unless equal,
    * and a set differs unless it holds exactly this file. Any other filter type throws.
    */
   private static boolean differsFromFilter(@Nullable Object filter, @Nullable RelativePath thisFile) {
      return switch (filter) {
         case null -> !RelativePath.ROOT.equals(thisFile);
         case RelativePath path -> !Objects.equals(thisFile, path);
         case Set<?> paths -> !Objects.equals(paths, Collections.singleton(thisFile));
         default -> throw new UnexpectedTypeException();
      };
   }

   @NotNull
   private static ColorPalette createRefState(Repository6 repository, BranchRevisions branchToRev) {
      return ColorPalette.create(repository, branchToRev, graphLog);
   }

   /**
    * Returns one node per commit id. The stopped and selected flags are fixed when the node is
    * created, and a later call with a different index returns the existing node unchanged.
    */
   @NotNull
   private static PathNode getOrCreateNode(
      @NotNull CommitId commitId,
      int index,
      @Nullable CommitId selectedCommitId,
      @NotNull Set<CommitId> stoppedIds,
      @NotNull Map<CommitId, PathNode> commitMap,
      @NotNull NodeFactory nodeFactory
   ) {
      PathNode node = commitMap.get(commitId);
      if (node == null) {
         node = (PathNode)nodeFactory.createNode(commitId, index, true, NodeKind.unknown, null, stoppedIds.contains(commitId), Objects.equals(selectedCommitId, commitId));
         commitMap.put(commitId, node);
      }

      return node;
   }

   /**
    * The parent is skipped if it is already linked, or if the new node can be reached from the
    * parent within scope, because that link would close a cycle.
    */
   private static void addParentIfAcyclic(GraphNode newNode, GraphNode parentNode, Set<?> scope) {
      if (!newNode.getParents().contains(parentNode)) {
         if (!isReachable(parentNode, newNode, scope)) {
            newNode.addParent(parentNode);
         }
      }
   }

   // Breadth-first search from startNode that only expands nodes contained in scope.
   static boolean isReachable(GraphNode startNode, GraphNode endNode, Set<?> scope) {
      // The end node is tested before the scope check, so it is found even when it lies outside
      // scope. Parents and extra children are both followed, and the visited set stops revisits.
      List<GraphNode> reachNodes = new LinkedList<>();
      reachNodes.add(startNode);
      Set<GraphNode> allNodes = new HashSet<>();

      while (reachNodes.size() > 0) {
         GraphNode node = reachNodes.removeFirst();
         if (allNodes.add(node)) {
            if (node == endNode) {
               return true;
            }

            if (scope.contains(node)) {
               List<? extends GraphNode> children = node.getParents();
               reachNodes.addAll(children);
               children = node.getPendingChildren();
               if (children != null) {
                  reachNodes.addAll(children);
               }
            }
         }
      }

      return false;
   }

   /**
    * "always" and "never" force the choice; "auto" or any unknown value, which is also logged,
    * uses the cache only below 100000 commits. For example, 99999 commits gives true and 100000
    * gives false.
    */
   private static boolean useCommitCache(int commitCount) {
      String globalFilter = filterCommitCacheProp.get();
      if ("always".equals(globalFilter)) {
         return true;
      } else if ("never".equals(globalFilter)) {
         return false;
      } else {
         if (!"auto".equals(globalFilter)) {
            graphLog.warn("Invalid value '" + globalFilter + "' for property 'log.graph.filterCommitCache'.");
         }

         return commitCount < 100000;
      }
   }
}
