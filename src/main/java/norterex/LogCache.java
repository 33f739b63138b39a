/*
 * Keeps the commit graph of one repository's log and rebuilds it on request. The current
 * LogContextImpl sits in `state`. It holds the repository snapshot (`layout`), the active
 * GraphSettings2 request (`error`), the built graph (`selection`) and the loaded branch data
 * (`commitList`). `create` builds the first context. `prepareRefresh` followed by `refresh` builds
 * a fresh context and then swaps it in, while `prepareLog` followed by `runLog` rebuilds the graph
 * inside the current context. Both paths go through `runLocked`, so only one build runs at a time.
 * Both end in `refreshGraph`, which snapshots the settings under the context monitor, builds the
 * graph on the executor and publishes it through `refreshGraphFallback`. A generation counter
 * drops log requests made before the latest refresh.
 */
package norterex;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import com.miratra.q.core.prop.BooleanProp;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LogCache {

    /**
     * Status text passed to the text setter when a refresh starts, until the build reports its own
     * progress text.
     */
    public static final String loadingText = DisplayHelper.format("Loading");

    /**
     * Package-visible so other classes in this package can log under the same cache category.
     */
    static final Logger cacheLog = LoggerFactory.getLogger("norterex.log.graph.cache");

    // the commit order the log's graphs are built in (the controller's Sort items)
    @NotNull
    private volatile GraphSortOrder sortOrder = GraphSortOrder.DEFAULT;

    /** The commit order of the graphs built from now on. */
    public void setSortOrder(@NotNull GraphSortOrder sortOrder) {
        // The field is volatile and read once per graph build in `refreshGraph`, so a new order
        // applies to the next refresh or log run, not to one already running.
        this.sortOrder = sortOrder;
    }
    private static final Logger refreshLog = LoggerFactory.getLogger("norterex.log.refreshInvocation");
    private static final Logger statisticsLog = LoggerFactory.getLogger("norterex.statistics.log.graph");

    /**
     * Read once at class load; when true, `createLimit` lifts the node limit for every path, not
     * only for the repository root.
     */
    private static final boolean forceEntireRepository = Settings.getBoolean("debug.log.forceEntireRepository", false);
    /**
     * Both properties are read on each `refreshGraph` call, so a changed value takes effect on the
     * next build.
     */
    private static final BooleanProp stopAtAdditionsProp = new StopAtAdditionsProp();
    private static final BooleanProp iterateRenamesProp = new LogFileRenameIterateProp();

    /**
     * Builds a commit source for the config's repository limited to the given path, the same way
     * `createState` does.
     */
    public static CommitSource createGraph(RelativePath settings, Config2 config) throws LayoutException {
        return CommitSourceImpl.of(config.getRepository(), settings);
    }

    public static LogCache create(@NotNull ConversationRef repository, boolean partial, @NotNull LogMode mode,
                                  @NotNull CacheUpdater updater, @NotNull RelativePath settings,
                                  @Nullable CommitId referenceNode, boolean verifyState,
                                  @NotNull Repository7 environment, @NotNull GraphConfig graphConfig,
                                  @NotNull LogUpdater nodeFilter, @NotNull StatLogger statLogger,
                                  @NotNull ThreadExecutor executor, @NotNull NoteSource lookup,
                                  @NotNull CancelToken cancelToken)
            throws RepositoryException {
        // The debug guard keeps the message from being built when debug logging is off.
        if (cacheLog.isDebugEnabled()) {
            cacheLog.debug("Initialize");
        }

        // The context is created with `initial` set to true, which `createState` passes on to the
        // updater for non-root paths; it is stored before the instance is returned, so `getLog`
        // never sees a null state on a cache made here.
        LogCache logCache = new LogCache(repository, settings, referenceNode, mode, partial, updater, nodeFilter,
                statLogger, executor, lookup);
        LogContextImpl context = logCache.createState(true, environment.getConfig(), environment, graphConfig, cancelToken);
        logCache.state = context;

        // Only the repository state is checked here; a repository that is not loadable still has
        // its context fully built before the exception is thrown.
        if (verifyState) {
            // Taken under the context monitor so the check reads `layout` the same way other
            // readers of the context do.
            synchronized (context) {
                checkState(context.layout);
            }
        }

        return logCache;
    }

    /**
     * Throws RepositoryException naming the repository and its current state unless `isLoadable`
     * accepts it.
     */
    private static void checkState(@NotNull ConversationRef conversation) throws RepositoryException {
        RepoState state = conversation.getState();

        if (isLoadable(conversation)) {
            return;
        }

        throw new RepositoryException("Can't create Log for repository.",
                "The repository at '" + conversation.getName() + "' is in '" + state + "' state.");
    }

    /**
     * Only READY and UNBORN count as loadable; any other state, such as one left by an unfinished
     * operation, makes `checkState` throw.
     */
    public static boolean isLoadable(@NotNull ConversationRef conversation) {
        RepoState state = conversation.getState();
        return state == RepoState.READY || state == RepoState.UNBORN;
    }

    /**
     * At trace level a fresh Exception is attached, so the debug line carries the caller's stack
     * trace; at plain debug level only the message is logged.
     */
    public static void logTrace(String message) {
        if (refreshLog.isDebugEnabled()) {
            if (refreshLog.isTraceEnabled()) {
                refreshLog.debug(message, new Exception());
            }
            else {
                refreshLog.debug(message);
            }
        }
    }

    /**
     * Builds the placeholder load result used before any graph exists and when there are no shown
     * refs. Every ref gets BranchStatus.DEFAULT, all commit-info and status maps are empty, the
     * branch ref is null and `partial` is false.
     */
    @NotNull
    private static LogLoadResult createLogData(@NotNull ObjectReader repository, @NotNull LogData logData,
                                               @Nullable GitFlowSettings gitFlow, @NotNull RepoLogOptions logOptions) {
        HashMap map = new HashMap<>();
        logData.getRefs().forEach(ref -> map.put(ref, BranchStatus.DEFAULT));

        BranchInfoMap branchInfos = BranchInfoMap.of(logData, map);
        LogNodes nodes = LogNodes.of(logData, Collections.emptyMap(),
                Collections.emptyMap(), Collections.emptyMap(), branchInfos, gitFlow, logOptions);
        return new LogLoadResult(repository, null, Collections.emptySet(), logData.getHeads(), gitFlow,
                Collections.emptyMap(), Collections.emptySet(), false, nodes);
    }

    /**
     * Returns the commits of the current graph where visibility ends. For an example, with shown
     * branches plus `refs` as roots, a root A whose children are B (reachable) and C (not
     * reachable) yields {B}. A is dropped once a reachable child replaces it, and C is never
     * added. Visibility spreads only to entries that `forEachEntry` visits after their parent.
     * With no graph yet, the result is empty.
     */
    private static Set findVisibleNodes(@NotNull LogContextImpl context, @NotNull ShownRefs shownRefs, @NotNull Set refs) {
        GraphLayout2 selection = context.selection;
        if (selection == null) {
            return Collections.emptySet();
        }

        final NodeGraph layout = selection.getNodes();
        final Set reachable = layout.getReachable();
        final HashSet visible = new HashSet<>();

        // Roots are the shown branches joined with the caller's refs.
        final Set roots = Joiner.join(new Collection[]{shownRefs.getBranches(), refs});

        layout.forEachEntry(new BiConsumer<CommitId, List>() {
            @Override
            public void accept(CommitId commitId, List children) {
                if (roots.contains(commitId)) {
                    visible.add(commitId);
                }

                // A commit marked visible hands its mark on to each reachable child and loses its
                // own mark.
                if (visible.contains(commitId)) {
                    for (CommitId child : (List<CommitId>) children) {
                        if (reachable.contains(child)) {
                            visible.add(child);
                            visible.remove(commitId);
                        }
                    }
                }
            }
        });

        return visible;
    }

    /**
     * Serializes the graph builds of `refresh` and `runLog`; see `runLocked`.
     */
    private final ReentrantLock nodeCacheLock = new ReentrantLock();

    private final ConversationRef repository;
    private final RelativePath settings;
    private final CommitId referenceNode;
    private final LogMode mode;

    private final CacheUpdater updater;
    private final LogUpdater nodeFilter;
    private final StatLogger statLogger;
    private final ThreadExecutor executor;

    @NotNull
    private final NoteSource lookup;
    /**
     * Commit info cache shared by every build of this log; it outlives each context.
     */
    private final TopoCommitCache registry;
    /**
     * Commit net loader shared across builds and passed to both `LogGraphBuilder.create` and
     * `build`.
     */
    private final CommitNetLoader commitNet = new CommitNetLoader();
    private final boolean partial;

    /**
     * Bumped by `prepareRefresh`; log requests carry the value at the time they were made, and
     * `runLog` drops any request older than the current value.
     */
    private final AtomicInteger generation = new AtomicInteger();
    /**
     * Counts `prepareRefresh` calls not yet matched by a `refresh`; `refresh` requires the count
     * to stay at or above zero after decrementing it.
     */
    private final AtomicInteger pendingRefreshes = new AtomicInteger();

    /**
     * The current context; replaced under this object's monitor, and its fields are read and
     * written under the context's own monitor. Code that needs both always takes this object first
     * and then the context.
     */
    LogContextImpl state;

    private LogCache(@NotNull ConversationRef repository, @NotNull RelativePath settings, @Nullable CommitId referenceNode,
                     @NotNull LogMode mode, boolean partial, @NotNull CacheUpdater updater,
                     @NotNull LogUpdater nodeFilter, @NotNull StatLogger statLogger,
                     @NotNull ThreadExecutor executor, @NotNull NoteSource lookup) {
        this.repository = repository;
        this.settings = settings;
        this.referenceNode = referenceNode;
        this.mode = mode;
        this.updater = updater;
        this.nodeFilter = nodeFilter;
        this.statLogger = statLogger;
        this.executor = executor;
        this.lookup = lookup;
        // Each cache starts with its own empty commit cache.
        this.registry = TopoCommitCache.create();
        this.partial = partial;
    }

    @NotNull
    public ConversationRef getReader() {
        return repository;
    }

    @NotNull
    public synchronized LogContext getLog() {
        // Fails the non-null check if called before a state was set.
        return Check.requireNonNull(state);
    }

    @NotNull
    public synchronized GraphLayout2 getGraph() {
        LogContextImpl context = Check.requireNonNull(state);
        synchronized (context) {
            return context.selection;
        }
    }

    @NotNull
    public RelativePath getSettings() {
        return settings;
    }

    @NotNull
    public LogMode getMode() {
        return mode;
    }

    public boolean isPartial() {
        return partial;
    }

    public ThreadExecutor getExecutor() {
        return executor;
    }

    /**
     * Must be called once before each `refresh`. For an example, if the generation goes from 3 to
     * 4, any log request already prepared with generation 3 is then ignored by `runLog`.
     */
    public void prepareRefresh() {
        logTrace("refreshPrepare");
        generation.incrementAndGet();
        pendingRefreshes.incrementAndGet();
    }

    /**
     * Builds a whole new context from a freshly opened client environment and swaps it into
     * `state` when done. Visible nodes come from the old state's graph, and the new request
     * carries the current generation. The timer from settings preparation is handed on, so the
     * statistics line includes the state time.
     */
    public void refresh(@NotNull ClientEnvironmentFactory opener, @NotNull AbstractGraphSource graphSource,
                        @NotNull GraphConfig graphConfig, @NotNull NodeProcessor nodeProcessor,
                        @Nullable RefUpdater refUpdater, @Nullable WorkflowManager workflowManager,
                        @NotNull TextSetter textSetter, @NotNull CancelToken cancelToken) throws RepositoryException {
        logTrace("refreshRun");

        // With one `prepareRefresh` the counter goes from 1 to 0 and the check passes; a second
        // `refresh` without a matching prepare would drive it to -1 and fail here.
        Check.require(pendingRefreshes.decrementAndGet() >= 0);
        runLocked(new Task() {
            @Override
            public void run() throws RepositoryException {
                textSetter.setText(LogCache.this, loadingText);
                LogContextImpl context;

                // The environment is closed before the new context is published, so `state`
                // changes only after the build and timing log have finished.
                try (Repository7 environment = opener.createClientEnvironment(repository)) {
                    long start = Clock.now();
                    Config2 config = environment.getConfig();
                    Timer timer = new Timer();
                    context = createState(false, config, environment, graphConfig, cancelToken);
                    ShownRefs shownRefs = graphSource.createRepoConfig(context);
                    Set excluded = new HashSet<>(graphSource.getExcluded());
                    Set visible;

                    synchronized (LogCache.this) {
                        // Both monitors are taken in the same order as everywhere else: the cache
                        // first, then the context.
                        synchronized (state) {
                            visible = graphSource.isIncludeMeta() ? findVisibleNodes(state, shownRefs, excluded) : Collections.emptySet();
                        }
                    }

                    RebaseStatus rebase = RebaseStatus.fromRepository(config.getRepository());
                    // Only when both the onto and original heads are known is a merge base
                    // searched; a missing merge base adds nothing.
                    if (rebase != null) {
                        CommitId ontoHead = rebase.getOntoHead();
                        CommitId origHead = rebase.getOrigHead();
                        if (ontoHead != null && origHead != null) {
                            // while rebasing, the merge base of both heads is added as well
                            CommitId mergeBase = CommitResolver.findMergeBase(origHead, ontoHead, config.getRepository(), cancelToken);
                            if (mergeBase != null) {
                                excluded.add(mergeBase);
                            }
                        }
                    }

                    RenameTracking sortOrder = graphSource.createSortOrder(context);

                    // The request is stored in the new context's `error` field, which
                    // `refreshGraph` reads as the settings to build from. The node limit is the
                    // default maximum, lifted by `createLimit` for the repository root.
                    context.error = new GraphSettings2(shownRefs, excluded, new HashSet<>(graphSource.getRefs()), visible,
                            graphConfig.getRefFilter(), graphConfig.getLayout(), sortOrder, graphConfig.isShowHidden(),
                            graphConfig.getNodeFilter(), graphConfig.getLabelStyle(), graphConfig.getMode(),
                            graphConfig.getHiddenRefs(), createLimit(GraphLayout2.defaultMaxNodes()), generation.get());
                    // Stopping here marks the end of settings preparation; `refreshGraph` reports
                    // that elapsed time as the "state" part.
                    timer.stop();

                    RepositoryLayout adminLayout = config.getRepository().getAdminLayout();
                    refreshGraph(context, config, NodeFactories.defaults().nodeStore(adminLayout),
                                 config.getRepository().getRefStore(),
                                 nodeProcessor, refUpdater, workflowManager, textSetter, cancelToken, timer);
                    long end = Clock.now();
                    cacheLog.info("Refreshing log for " + repository + " took " + (end - start) + "ms.");
                }

                // The swap happens even if the build was cancelled; in that case the new context
                // keeps the empty graph it was created with.
                synchronized (LogCache.this) {
                    cacheLog.debug(() -> "Updating current state for " + repository + " to " + context.layout + Diagnostics.describe(state));
                    state = context;
                }
            }
        });
    }

    /**
     * Builds a log request from the caller's refs and config, stamped with the current generation.
     * Returns null when `isSameLayout` finds it matches the request already active in the state,
     * so the caller has nothing to run.
     */
    @Nullable
    public GraphSettings2 prepareLog(@NotNull ShownRefs shownRefs, @NotNull Collection excludedRefs, @NotNull Set refs,
                                 @NotNull GraphConfig graphConfig, int limit) {
        logTrace("logPrepare");

        GraphSettings2 current;
        Set visible;
        synchronized (this) {
            // The current request and the visible nodes are taken together under both monitors, so
            // they come from the same graph.
            synchronized (this.state) {
                current = this.state.error;
                visible = findVisibleNodes(this.state, shownRefs, refs);
            }
        }

        TreeStateProvider nodeFilterState = graphConfig.getNodeFilter();
        GraphSettings2 request = new GraphSettings2(shownRefs, new HashSet<>(excludedRefs), new HashSet<>(refs),
                visible, graphConfig.getRefFilter(), graphConfig.getLayout(), graphConfig.getOrder(),
                graphConfig.isShowHidden(), nodeFilterState, graphConfig.getLabelStyle(), graphConfig.getMode(),
                graphConfig.getHiddenRefs(), createLimit(limit), generation.get());

        // `current` can be the request from the state; the comparison decides whether a rebuild is
        // needed.
        if (GraphSettings2.isSameLayout(current, request)) {
            return null;
        }

        return request;
    }

    /**
     * Replaces the state's repository snapshot with one updated from the given config and returns
     * it; later builds in `runLog` open their environment from this snapshot.
     */
    public synchronized ConversationRef updateState(@NotNull Config2 config) throws RepositoryException {
        synchronized (this.state) {
            this.state.layout = ConversationRef.update(this.state.layout, config);
            return this.state.layout;
        }
    }

    /**
     * For a subpath the caller's limit stays, unless the debug flag is set. For the repository
     * root the limit becomes Integer.MAX_VALUE. For example, 1000 stays 1000 for a subpath but
     * becomes unlimited at the root.
     */
    private int createLimit(int limit) {
        if (!settings.isRoot() && !forceEntireRepository) {
            return limit;
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Applies a request from `prepareLog` to the current context and rebuilds its graph. No ref
     * updater or running timer is passed, so the statistics line has no state part.
     */
    public void runLog(@NotNull GraphSettings2 request, @NotNull NodeProcessor nodeProcessor,
                       @Nullable WorkflowManager workflowManager, @NotNull ClientEnvironmentFactory opener,
                       TextSetter textSetter, CancelToken cancelToken) throws RepositoryException {
        logTrace("logRun");

        // The check runs before waiting for the lock; a refresh prepared later makes the request
        // obsolete, and nothing is built.
        if (request.getGeneration() < generation.get()) {
            cacheLog.warn("Ignoring obsolete log for " + repository);
            return;
        }

        runLocked(new Task() {
            @Override
            public void run() throws RepositoryException {
                LogContextImpl context;
                ConversationRef conversation;

                // The request is installed before the build starts, so a `prepareLog` made during
                // the build compares against it.
                synchronized (LogCache.this) {
                    context = Check.requireNonNull(state);

                    synchronized (state) {
                        conversation = context.layout;
                        context.error = request;
                    }
                }

                try (Repository7 environment = opener.createClientEnvironment(conversation)) {
                    Config2 config = environment.getConfig();
                    RepositoryLayout adminLayout = config.getRepository().getAdminLayout();
                    refreshGraph(context, config, NodeFactories.defaults().nodeStore(adminLayout),
                                 config.getRepository().getRefStore(),
                                 nodeProcessor, null, workflowManager, textSetter, cancelToken, null);
                }
            }
        });
    }

    /**
     * Tries the lock first so the waiting message is logged only when another build holds it. The
     * lock is released in `finally`, even when the task throws.
     */
    private void runLocked(Task task) throws RepositoryException {
        if (!nodeCacheLock.tryLock()) {
            cacheLog.info("Waiting for NodeCache-task to complete at " + repository.getPath());
            nodeCacheLock.lock();
        }

        try {
            task.run();
        }
        finally {
            nodeCacheLock.unlock();
        }
    }

    /**
     * Shared build step: snapshots everything it needs from the context under its monitor. It then
     * builds the graph on the executor, logs timings and publishes the result unless cancelled. A
     * missing repo config publishes an empty graph with placeholder branch data instead.
     */
    private void refreshGraph(@NotNull final LogContextImpl context, @NotNull final Config2 config,
                              NodeCacheStore nodeStore, RefStore refStore, NodeProcessor nodeProcessor,
                              @Nullable RefUpdater refUpdater, @Nullable WorkflowManager workflowManager,
                              TextSetter textSetter, CancelToken cancelToken, @Nullable Timer runningTimer)
            throws RepositoryException {
        // Set by the limit checker when the build stops at the node limit; published as the
        // context's `partial` flag.
        final AtomicBoolean truncated = new AtomicBoolean();

        final CommitSource commitInfos;
        final LimitPredicate limit;
        final Set branches;
        final Set tags;
        final HashSet remotes;
        final HashSet ignoredRefs;
        final GitFlowSettings gitFlow;
        final RepoLogOptions logOptions;
        final CommitId headCommit;
        final ConversationRef conversation;
        final LogData logData;
        final BranchRef2 branchRef;
        final TreeStateProvider nodeFilterState;
        final RenameTracking sortOrder;
        final SubtreeMode layoutMode;

        synchronized (context) {
            GraphSettings2 logState = context.error;
            ShownRefs shownRefs = logState.getRepoConfig();
            Set hidden = logState.getHiddenRefs();
            Set excludedSet = new HashSet<>(logState.getExcludedRefs());

            // Without shown refs there is nothing to lay out, so an empty graph and placeholder
            // data replace the current ones and no build runs.
            if (shownRefs == null) {
                refreshGraphFallback(context, GraphLayout2.createEmpty(context.layout), false, createLogData(context.layout,
                                     context.options, context.filter, context.logOptions), null);
                return;
            }

            commitInfos = context.commitSource;

            // Each hidden id that has commit info adds every commit of its node to the excluded
            // set; ids without info add nothing.
            for (CommitId hiddenId : (Set<CommitId>) hidden) {
                CommitNodeInfo info = commitInfos.getInfo(hiddenId);
                if (info != null) {
                    excludedSet.addAll(info.getNode().getCommits());
                }
            }

            // A node is left out if it is in the excluded set, or through a reachability check
            // built from the hidden refs and the request's layout limit.
            ExcludedNodes nodeSet = new ExcludedNodes(
                    new SetPredicate(excludedSet),
                    new ReachabilityPredicate(
                            new SetPredicate(hidden),
                            new LayoutPredicate(logState.getLimit())));

            limit = new LimitPredicate(LogGraphBuilder.createLimitChecker(truncated), nodeSet);
            // Hidden refs are added to the branch set, so they are still walked even though their
            // node commits are excluded.
            branches = Joiner.join(new Collection[]{shownRefs.getBranches(), hidden});
            tags = shownRefs.getTags();
            remotes = new HashSet<>(shownRefs.getRemotes());
            ignoredRefs = new HashSet<>(logState.getIgnoredRefs());
            gitFlow = context.filter;
            logOptions = context.logOptions;
            headCommit = context.getBranchRef();
            conversation = context.layout;
            logData = context.options;
            branchRef = context.graphData.getHead();
            nodeFilterState = logState.getNodeFilter();
            sortOrder = logState.getSortOrder();
            layoutMode = logState.getLayoutMode();
        }

        final long stateMillis;
        // Without a running timer, a new one starts here and `stateMillis` is -1, which leaves the
        // "state" part out of the statistics line.
        if (runningTimer == null) {
            runningTimer = new Timer();
            stateMillis = -1;
        }
        else {
            stateMillis = runningTimer.elapsed();
        }

        final Timer timer = runningTimer;

        Set commitIds = context.logStore.getCommitIds();
        final NodeUpdater nodeUpdater = executor.updateNodes(nodeStore, NodeRoots.of(commitIds));
        FollowOptions followOptions = new FollowOptions(sortOrder, stopAtAdditionsProp.getValue(), layoutMode,
                iterateRenamesProp.getValue());

        // The head counts as included when the remotes set holds HEAD itself or the current head
        // branch.
        boolean headIncluded = isHeadIncluded(new ShownRefs(branches, tags, remotes), context);

        final Progress textCallback = new Progress() {
            @Override
            public void setText(String text) {
                textSetter.setText(LogCache.this, text);
            }
        };

        // The builder uses the current `sortOrder` field and the limit, ref filter and filter of
        // the context's active request; these are read from `context.error` outside the monitor.
        final LogGraphBuilder traceLog = LogGraphBuilder.create(new ShownRefs(branches, tags, remotes), context.graphData.getGraphData(), nodeFilterState, lookup,
                refStore, NotesConfig.load(config.getConfig(), refStore), registry, config.getRepository(), headIncluded, executor,
                new LoadOptions(context.error.getLimit()), commitNet, context.error.getRefFilter(), context.error.createFilter(),
                this.sortOrder, null, textCallback, null);

        // Everything below runs through the executor. The timer readings are taken after tracking
        // setup, branch data and the graph build, and each is checked for a positive value before
        // it joins the message.
        executor.run(logSource -> {
            CommitInfoLoader loader = new CommitInfoLoader(registry, config.getRepository());
            BranchRef2 head = context.options.getHead();
            BranchTracker branchTracker = head != null ? BranchTracker.create(head, executor) : null;
            long trackingMillis = timer.elapsed();

            LogLoadResult logResult = buildLogData(loader, logData, partial, ignoredRefs, gitFlow, logOptions, branchRef,
                    headCommit, conversation, commitInfos, logSource);
            long branchMillis = timer.elapsed();

            RowSizes rowSizes = createRowSizes(context.filter);

            // Bare repositories get no log updater.
            LogUpdater logUpdater = config.isBare() ? LogUpdater.NONE : nodeFilter;
            GraphLayout2 graph = traceLog.build(conversation, settings, limit, null, followOptions, commitNet,
                                          new LogRef(conversation, config, refUpdater), context.logStore, logUpdater, rowSizes,
                                          new LogCallback(LogCache.this, nodeProcessor, context, cancelToken, truncated, logResult,
                                                          branchTracker, conversation), textCallback, cancelToken);
            timer.elapsed();

            long logMillis = traceLog.getBuildMillis();
            long workingTreeMillis = traceLog.getWorktreeMillis();
            long totalMillis = timer.getTotalMillis();
            long nodeCacheMillis = traceLog.getNodeCacheMillis();
            long commitNetMillis = traceLog.getCommitNetMillis();

            // Only positive parts are appended. For example, a build with a 12 ms state, 40 ms log
            // time and 3000 nodes gives "log refresh for repo: 12ms state, 40ms log, 3000 nodes".
            StringBuilder builder = new StringBuilder();
            builder.append("log refresh for ");
            builder.append(conversation.getName());
            builder.append(": ");

            if (stateMillis >= 0) {
                builder.append(stateMillis);
                builder.append("ms state, ");
            }

            if (nodeCacheMillis > 0) {
                builder.append(nodeCacheMillis);
                builder.append("ms node cache, ");
            }

            if (commitNetMillis > 0) {
                builder.append(commitNetMillis);
                builder.append("ms commit net, ");
            }

            if (logMillis > 0) {
                builder.append(logMillis);
                builder.append("ms log, ");
            }

            if (workingTreeMillis > 0) {
                builder.append(workingTreeMillis);
                builder.append("ms WT, ");
            }

            if (trackingMillis > 0) {
                builder.append(trackingMillis);
                builder.append("ms tracking state, ");
            }

            if (branchMillis > 0) {
                builder.append(branchMillis);
                builder.append("ms branch data, ");
            }

            builder.append(graph.getNodeCount());
            builder.append(" nodes");

            Timer.logTiming(totalMillis, builder.toString(), LogCache.statisticsLog);
            statLogger.logStat(totalMillis + " ms: " + builder.toString());

            // A cancelled build is logged but not published; the context keeps its previous graph.
            if (cancelToken.isCancelled()) {
                return;
            }

            refreshGraphFallback(context, graph, truncated.get(), logResult, branchTracker);
        });
    }

    /**
     * Builds a new context from the config. In STANDARD mode the graph order comes from the
     * config, otherwise the default is used. For the repository root with the executor off, the
     * node cache is updated synchronously before roots are resolved. Head and reference commits
     * are resolved through `resolveRoot`. The context starts with an empty graph and placeholder
     * branch data.
     */
    private LogContextImpl createState(boolean initial, @NotNull Config2 config,
                                       @NotNull Repository7 environment, @NotNull GraphConfig graphConfig,
                                       @NotNull CancelToken cancelToken)
            throws RepositoryException {
        RenameTracking sortOrder = mode == LogMode.STANDARD ? graphConfig.getOrder() : RenameTracking.DEFAULT;
        ConversationRef conversation = ConversationRef.of(config.getWorkTree(), config, config.getHeadRef());

        LogData logData = conversation.getLog();
        CommitId headCommit = conversation.getHeadCommit();
        CommitSourceImpl repoLayout = CommitSourceImpl.of(config.getRepository(), settings);
        LogStore nodeTracker = LogStore.of(repoLayout, conversation.getHeadCommit(), config.getRepository());

        if (settings.isRoot() && !executor.isOn()) {
            final Repository6 gitRepository = config.getRepository();
            RepositoryLayout adminLayout = gitRepository.getAdminLayout();
            NodeCacheStore nodeStore = NodeFactories.defaults().nodeStore(adminLayout);
            RefStore refStore = gitRepository.getRefStore();
            Set nodes = nodeTracker.getCommitIds();
            NodeUpdater nodeUpdater = executor.updateNodes(nodeStore, NodeRoots.of(nodes));
            executor.updateNodeCache(logData, Collections.emptySet(), false, nodeUpdater,
                                     new CommitInfoProvider() {
                                         @Override
                                         public Repository6 getLayout() {
                                             return gitRepository;
                                         }
                                     }, refStore, NodeFilter.NOOP, TextCallback.NOOP);
        }

        // A missing head or reference commit stays null instead of being resolved.
        CommitId resolvedHead = headCommit != null
                ? resolveRoot(config.getRepository(), new Translator(headCommit, settings), cancelToken) : null;
        CommitId resolvedReference = referenceNode != null
                ? resolveRoot(config.getRepository(), new Translator(referenceNode, settings), cancelToken) : null;
        GitFlowSettings gitFlow = GitFlowSettings.of(config);
        RepoLogOptions logOptions = RepoLogOptions.of(config.getRepository());
        LogLayout graphData = LogLayout.of(logData, resolvedHead, graphConfig.isShowMetaRefs(), partial);
        boolean showHidden = graphConfig.isShowHidden();

        // The resolved head is resolved once more. For a subpath, the result must equal the head
        // already resolved; only at the root may it differ.
        CommitId root = resolvedHead;
        if (root != null) {
            CommitId resolved = resolveRoot(config.getRepository(), new Translator(root, settings), cancelToken);
            if (resolved != null) {
                Check.require(settings.isRoot() || resolved.equals(root));
                root = resolved;
            }
        }

        LogContextImpl context = new LogContextImpl(conversation, settings, root, headCommit, resolvedReference, logData,
                graphData, graphConfig, conversation.getLogStore().getRoot(), sortOrder, nodeTracker, repoLayout, gitFlow,
                logOptions);

        context.selection = GraphLayout2.createEmpty(conversation);
        context.commitList = createLogData(conversation, logData, gitFlow, logOptions);

        // Only when hidden refs are shown is the context's state object given the config.
        if (showHidden) {
            context.state.apply(config);
        }

        // The updater runs only for subpaths and receives the `initial` flag: true from `create`,
        // false from `refresh`.
        if (!settings.isRoot()) {
            updater.update(context, config, initial, true);
        }

        return context;
    }

    /**
     * For a subpath the commit id is returned unchanged. For the root, the node cache is first
     * checked for the commit, and if the commit is absent only that one commit is added. The root
     * is then resolved from the built nodes, with progress tied to the cancel token.
     */
    @Nullable
    private CommitId resolveRoot(Repository6 gitRepository, Translator translator, CancelToken cancelToken)
            throws RepositoryException {
        if (!translator.getPath().isRoot()) {
            return translator.getCommitId();
        }

        NodeUpdater nodeUpdater = new NodeUpdater(NodeFactories.defaults().nodeStore(gitRepository.getAdminLayout()),
                NodeRoots.of(gitRepository));
        final Flag found = new Flag();

        CommitId commitId = translator.getCommitId();
        nodeUpdater.visit(new NodeVisitor() {
            @Override
            public void visit(Nodes nodes) {
                // The flag ends up holding the result of the last visit call.
                found.set(nodes.getNode(commitId) != null);
            }
        });

        if (!found.isSet()) {
            cacheLog.info("Updating node cache for missing root '" + commitId + "'");
            nodeUpdater.updateNodes(Collections.singleton(commitId), new CommitInfoProvider() {
                @Override
                public Repository6 getLayout() {
                    return gitRepository;
                }
            }, NodeFilter.NOOP);
        }

        return new RootResolver(nodeUpdater.build()).resolve(translator, gitRepository, new CancelCheckProgress(cancelToken));
    }

    @NotNull
    private static LogLoadResult buildLogData(CommitInfoLoader loader, LogData logData, boolean partial,
                                              @NotNull Set ignoredRefs, @Nullable GitFlowSettings gitFlow,
                                              RepoLogOptions logOptions, @Nullable BranchRef2 branchRef,
                                              @Nullable CommitId headCommit, ConversationRef conversation,
                                              @NotNull CommitSource commitInfos, @NotNull ThreadExecutor logSource)
            throws RepositoryException {
        // Commit infos are loaded for the head commit plus every ignored ref, against the log's
        // branches.
        Set commits = new HashSet<>();

        if (headCommit != null) {
            commits.add(headCommit);
        }

        commits.addAll(ignoredRefs);

        LogNodes nodes = LogNodes.of(logData, gitFlow, logOptions);
        // The node set must wrap the very same LogData object, not an equal copy.
        Check.require(logData == nodes.getLogData());

        Map map = CommitInfoLoader.loadInfos(logData.getBranches(), commits, loader);
        Set infos = new HashSet<>();
        // Each commit of the commit source adds its info; a null info is kept as a null entry.
        for (CommitId commitId : commitInfos.getCommits()) {
            infos.add(commitInfos.getInfo(commitId));
        }

        return new LogLoadResult(conversation, branchRef, ignoredRefs, logData.getHeads(), gitFlow, map, infos, partial, nodes);
    }

    /**
     * Row sizes are traced according to the trace option, and ordered through the git-flow
     * comparator only when git-flow settings exist.
     */
    private static RowSizes createRowSizes(@Nullable GitFlowSettings gitFlow) {
        DelegatingRowSizes rowSizes = new TracedRowSizes(RowSizes.create(), TraceLog.ROW_SIZE_OPTION.getValue());
        if (gitFlow != null) {
            rowSizes = new BranchOrderComparator(rowSizes, gitFlow);
        }
        return rowSizes;
    }

    /**
     * Publishes a build result into the context. The debug message is built lazily through the
     * supplier.
     */
    static void refreshGraphFallback(@NotNull LogContextImpl context, @NotNull final GraphLayout2 graph,
                                             boolean partial, @NotNull LogLoadResult logResult,
                                             @Nullable BranchTracker branchTracker) {
        cacheLog.debug(new Supplier<String>() {
            @Override
            public String get() {
                return "Updating graph " + graph.describe() + Diagnostics.describe(graph) + " for " + context.layout
                       + Diagnostics.describe(context);
            }
        });

        // All four fields change in one block under the context monitor, so readers that also lock
        // the context never see a graph paired with another build's branch data.
        synchronized (context) {
            context.selection = graph;
            context.partial = partial;
            context.commitList = logResult;
            context.branchTracker = branchTracker;
        }
    }

    /**
     * Looks only in the remotes set of the given refs.
     */
    private static boolean isHeadIncluded(@NotNull ShownRefs shownRefs, @NotNull LogContextImpl context) {
        BranchRef2 head = context.getOptions().getHead();
        return shownRefs.getRemotes().contains(BranchRef2.HEAD) || head != null && shownRefs.getRemotes().contains(head);
    }
}
