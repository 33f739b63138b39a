package norterex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One refresh of a ModelRepository's model, read from the repository with the pure-Java store. It reads, in this order, the
 * repository (its work tree and HEAD), its refs (branches, tags, stashes, HEAD reflog), the commit graph of the refs the seeds
 * select, and whether the work tree has local changes; then it hands the new model to the refresh's callback.
 */
final class RefreshContext {
    private static final Logger log = LoggerFactory.getLogger("norterex.std.model.refresh");

    /** Takes the refreshed model; {@code finished} when nothing of the refresh is left. */
    interface Done {
        void accept(@NotNull RepoModel model, boolean finished);
    }

    /** Reads the config of a repository the refresh opened. */
    interface ConfigLoader {
        @NotNull
        Repository load(@NotNull Repository6 repository) throws RepositoryException;
    }

    private final @NotNull NodeCacheRegistry nodeCaches;
    private final @NotNull WorkflowManager workflowManager;
    private final @NotNull FileSystemAccess fileSystem;
    private final @NotNull ConfigLoader configLoader;
    // how many more commits the graph is to be extended by (ModelRepository.extendGraph), whichever way it is reloaded
    private final int pending;
    private boolean revealFailed;

    /**
     * The inputs of ModelRepository.createContext: repositories are opened through {@code fileSystem} and their configs read by
     * {@code configLoader}. The others have no use here: WorkTreeChanges already leaves untracked files out, as the filter set
     * says, and the commit and CI loaders, file operations and work trees are ModelRepository's own refresh steps.
     */
    RefreshContext(@NotNull FilterSet filterSet, @NotNull ConfigStore settingsStore, @NotNull ConfigLoader configLoader, @NotNull FileSystemAccess fileSystem,
                   @NotNull Executor executor, boolean withChanges, @NotNull CommitLoader commitLoader, boolean withCi, @NotNull CiService ciLoader,
                   @NotNull FileOperations fileOperations, @NotNull WorktreeManager worktreeManager, @NotNull WorkflowManager workflowManager,
                   @NotNull NodeCacheRegistry nodeCaches, int pending) {
        this(nodeCaches, workflowManager, pending, fileSystem, configLoader);
    }

    RefreshContext(@NotNull NodeCacheRegistry nodeCaches, @NotNull WorkflowManager workflowManager, int pending) {
        this(nodeCaches, workflowManager, pending, FileSystemAccess.create(null, null), Repository6::getConfig);
    }

    private RefreshContext(@NotNull NodeCacheRegistry nodeCaches, @NotNull WorkflowManager workflowManager, int pending,
                           @NotNull FileSystemAccess fileSystem, @NotNull ConfigLoader configLoader) {
        this.nodeCaches = nodeCaches;
        this.workflowManager = workflowManager;
        this.pending = pending;
        this.fileSystem = fileSystem;
        this.configLoader = configLoader;
    }

    /** The branches of the repository as they are now (PullOperation compares them before and after a fetch or pull). */
    static @NotNull ChangeLogEntry create(@NotNull Repository6 repository) throws RepositoryException {
        return ChangeLogEntry.read(repository);
    }

    /** Whether the model's graph was loaded for the same refs as the seeds select (the focus aside). */
    static boolean sameRefs(@NotNull RepoModel model, @NotNull GraphSeeds seeds) {
        GraphSeeds config = model.getConfig();
        return config != null && RefSelection2.sameSelection(config.getSelection(), seeds.getSelection());
    }

    /** Whether the model's CI states were loaded for exactly the selection of the seeds. */
    static boolean sameCi(@NotNull RepoModel model, @NotNull GraphSeeds seeds) {
        GraphSeeds config = model.getConfig();
        return config != null && config.getSelection().equals(seeds.getSelection());
    }

    /** Whether the commit the refresh was to reveal is not in the refreshed graph. */
    boolean revealRequested() {
        return revealFailed;
    }

    /**
     * Reads the repository, its refs and its work tree's changes; the graph is loaded again for the seeds, or when there are
     * none, only if the refs changed under the model's graph.
     */
    void refresh(@NotNull RepoModel model, @Nullable GraphSeeds seeds, @NotNull RefreshTarget target, boolean ciChanged,
                 @NotNull Collection<ScopedPath> paths, @NotNull CancelToken token, @NotNull Done done) throws RepositoryException {
        log.debug("refresh " + target + " with " + paths.size() + " paths" + (ciChanged ? ", CI changed" : ""));
        load(model, seeds, target, true, pending, token, done);
    }

    /** Reads the repository and its refs and loads the graph for the seeds; the work tree's changes stay as they were. */
    void refresh(@NotNull RepoModel model, @NotNull GraphSeeds seeds, @NotNull RefreshTarget target, boolean refsChanged,
                 @NotNull CancelToken token, @NotNull Done done) throws RepositoryException {
        log.debug("refresh " + target + (refsChanged ? ", refs changed" : ""));
        load(model, seeds, target, false, this.pending, token, done);
    }

    /** Extends the model's graph by {@code pending} more commits; without any the model stays as it is. */
    void refresh(@NotNull RepoModel model, @NotNull RefreshTarget target, int pending, @NotNull CancelToken token,
                 @NotNull Done done) throws RepositoryException {
        if (pending <= 0 && model.getRepoInfo() != null) {
            done.accept(RepoModel.copyWith(model, model.getRepoInfo(), null, null, null, null, null, null, null, null, null, null, target),
                        true);
            return;
        }
        GraphSeeds seeds = model.getConfig();
        load(model, seeds != null ? seeds : RepoModel.defaultConfig, target, false, pending, token, done);
    }

    private void load(@NotNull RepoModel model, @Nullable GraphSeeds seeds, @NotNull RefreshTarget target, boolean readChanges,
                      int extend, @NotNull CancelToken token, @NotNull Done done) throws RepositoryException {
        RepoPaths roots = Check.notNull(model.getRepoPaths());
        Path path = roots.getPath();

        // 1. the repository: its work tree and HEAD
        ConversationRef root = ConversationRef.rootFor(path, fileSystem, OpenMode2.DEFAULT);
        GraphException.checkCancelled(token);

        try (Repository6 repository = Repository6.openWithPolicy(path, null, fileSystem, OpenMode2.DEFAULT)) {
            // 2. the refs
            GraphData refs = GraphData.load(repository);
            List<StashItem> stashes = StashItem.readAll(repository);
            List<ReflogEntry> reflog = List.copyOf((List<ReflogEntry>) repository.getReflog("HEAD", true));
            GraphException.checkCancelled(token);

            // 3. the graph of the refs the seeds select
            GraphLayout2 previousGraph = model.getGraph();
            boolean graphOutdated = previousGraph == null || !Objects.equals(previousGraph.getRefSource().getMap(), refs.getMap());
            GraphSeeds graphSeeds = seeds != null ? seeds : graphOutdated ? Objects.requireNonNullElse(model.getConfig(), RepoModel.defaultConfig) : null;

            RepositoryViewState logState = RepositoryViewState.create(root, graphSeeds != null ? graphSeeds : model.getConfig(), repository,
                                                                      nodeCaches, model.getLogState(), ThreadExecutor.DIRECT, workflowManager);
            UiState uiState = readUiState(root, repository, refs, stashes, logState.nodes);
            TrackingInfo tracking = readTracking(uiState);
            GraphException.checkCancelled(token);

            RefSources graphState = null;
            revealFailed = false;
            if (graphSeeds != null) {
                // an extended graph stays as long on later refreshes
                int shown = previousGraph != null && previousGraph.hasLayout() ? previousGraph.getSortedCount() : 0;
                Integer limit = extend > 0 ? Integer.valueOf(shown + extend) : shown > GraphLayout2.defaultMaxNodes() ? Integer.valueOf(shown) : null;
                graphState = loadGraph(root, repository, refs, graphSeeds, tracking, uiState, logState, limit, token);
                revealFailed = target.commitId != null && graphState.getFirst().ref.getNode(target.commitId) == null;
            }
            MiniLog miniLog = MiniLog.create(root, logState, tracking, repository);

            // 4. the work tree's changes
            BranchRef previousRefs = model.getRefs();
            boolean localChanges = readChanges ? WorkTreeChanges.hasChanges(repository, token)
                                               : previousRefs != null && previousRefs.hasLocalChanges();
            GraphException.checkCancelled(token);

            Set<CommitId> commitIds = new HashSet<>(refs.getCommits());
            for (StashItem stash : stashes) {
                commitIds.add(stash.getCommitId());
            }
            // the stamp changes with HEAD and the refs only, so other work trees of the repository hear of real changes
            int stamp = Objects.hash(root.getBranch(), root.getHeadCommit(), refs.getMap());
            BranchRef branchRef = new BranchRef(root, commitIds, stashes.size(), !refs.getTags().isEmpty(), reflog.size(), stamp,
                                                localChanges);

            RepoModel refreshed = RepoModel.copyWith(model, root, branchRef, graphState, logState, uiState, null, tracking, miniLog,
                                                     new Reflog(reflog), model.getProvider().withBranches(uiState), null, target);
            log.debug("refreshed " + refreshed + (localChanges ? " with local changes" : ""));
            done.accept(refreshed, true);
        }
    }

    @NotNull
    private RefSources loadGraph(@NotNull ConversationRef root, @NotNull Repository6 repository, @NotNull GraphData refs,
                                        @NotNull GraphSeeds seeds, @NotNull TrackingInfo tracking, @NotNull UiState uiState,
                                        @NotNull RepositoryViewState logState, @Nullable Integer limit, @NotNull CancelToken token)
            throws RepositoryException {
        RefSelection2 selection = seeds.getSelection();
        Set<BranchRef2> shown = new HashSet<>((Set<BranchRef2>) selection.computeRefs(root, refs, tracking, uiState));

        Set<CommitId> branchIds = new HashSet<>();
        Set<CommitId> tagIds = new HashSet<>();
        for (BranchRef2 ref : shown) {
            CommitId id = refs.getMap().get(ref);
            if (id != null) {
                (ref.isTag() ? tagIds : branchIds).add(repository.peelToCommit(id));
            }
        }
        for (CommitId id : CommitRef.commitIds(seeds.getSeedIds())) {
            if (repository.hasCommit(id)) {
                branchIds.add(id);
            }
        }
        // each stash of the repository is a row beside the commit it was made on (not only the newest, the stash finder's)
        if (LogGraphBuilder.PROP_SHOW_STASH_BOOL.getValue()) {
            branchIds.addAll(refs.getFollowMap().keySet());
        }

        Progress progress = text -> log.debug(root.getName() + ": " + text);
        CommitNetLoader commitNet = nodeCaches.getNodeCache(repository.getAdminLayout());
        GraphLayout2 graph;
        if (refs.getHead() == null && branchIds.isEmpty()) {
            // nothing committed yet
            graph = GraphLayout2.createEmpty(root);
        } else {
            RefStore refStore = repository.getRefStore();
            LogGraphBuilder builder = LogGraphBuilder.create(new ShownRefs(branchIds, tagIds, shown), refs, selection.getFilter(), null, refStore,
                                                             NotesConfig.load(configLoader.load(repository), refStore), logState.store, repository,
                                                             true, ThreadExecutor.DIRECT,
                                                             new LoadOptions(limit != null ? limit : GraphLayout2.defaultMaxNodes()), commitNet,
                                                             selection.getAncestors(), null, GraphSortOrder.DEFAULT, null, progress, null);
            // the model takes the finished graph only, so intermediate graphs are not shown
            graph = builder.build(root, RelativePath.ROOT, null, limit, null, commitNet, null, CommitFilter.NONE, LogUpdater.NONE,
                                  RowSizes.create(), (count, executor, factory) -> {
                                  }, progress, token);
            graph.layout(LayoutSpec.defaults(), false, log::debug);
        }

        RefEntry entry = new RefEntry(graph, new RefState(shown, branchIds, tagIds, graph.getLimit(), Set.of(), 0));
        return new RefSources(seeds, entry, entry, entry, selection.getAncestors(), selection.getFilter(), logState);
    }

    /**
     * The refs as the branch lists show them: local branches with their upstream, how far they are ahead and behind and the
     * work tree they are checked out in; remote branches, tags with their message, and HEAD when it is detached.
     */
    @NotNull
    private static UiState readUiState(@NotNull ConversationRef root, @NotNull Repository6 repository, @NotNull GraphData refs,
                                       @NotNull List<StashItem> stashes, @NotNull GraphNodes nodes) {
        BranchRef2 current = refs.getCurrentRef();
        BranchTrackingMap upstreams = refs.getRefRelations();
        Map<BranchRef2, WorktreeInfo> worktrees = readCheckedOut(root, current);

        Set<RefItem> local = new HashSet<>();
        Set<RefItem> remote = new HashSet<>();
        Set<RefItem> tags = new HashSet<>();
        CurrentBranchItem currentItem = null;
        for (Map.Entry<BranchRef2, CommitId> entry : refs.getMap().entrySet()) {
            BranchRef2 ref = entry.getKey();
            CommitInfo commit = readCommit(entry.getValue(), repository);
            if (ref.isLocalBranch()) {
                BranchRef2 upstream = upstreams.getRelatedRef(ref);
                CommitId upstreamId = upstream != null ? refs.getMap().get(upstream) : null;
                TrackingStatus status = trackingStatus(ref, upstream, upstreamId, refs);
                int ahead = 0;
                int behind = 0;
                if (upstreamId != null && commit != null) {
                    ahead = nodes.between(Set.of(commit.getId()), Set.of(upstreamId)).size();
                    behind = nodes.between(Set.of(upstreamId), Set.of(commit.getId())).size();
                }
                CurrentBranchItem item = new CurrentBranchItem(ref, commit, upstream, status, ahead, behind, ref.equals(current),
                                                               worktrees.get(ref));
                local.add(item);
                if (ref.equals(current)) {
                    currentItem = item;
                }
            } else if (ref.isRemoteBranch()) {
                remote.add(new TrackedBranch(ref, commit));
            } else if (ref.isTag()) {
                tags.add(new TaggedItem(ref, commit, readTagMessage(entry.getValue(), commit, repository)));
            }
        }

        CommitId headId = refs.getHead();
        RefItem head = headId != null && BranchRef2.NONE.equals(current) ? new HeadRef(readCommit(headId, repository)) : null;
        return new UiState(head, currentItem, local, remote, tags, new LinkedHashSet<>(stashes));
    }

    /** The message of an annotated tag; null for a lightweight one. */
    @Nullable
    private static String readTagMessage(@NotNull CommitId id, @Nullable CommitInfo commit, @NotNull Repository6 repository) {
        if (commit == null || commit.getId().equals(id)) {
            return null;
        }
        try {
            return repository.readTagObject(id).getMessage();
        } catch (RepositoryException e) {
            log.debug("Could not read tag " + id + ": " + e.getMessage());
            return null;
        }
    }

    /** The local branches checked out in the repository's work trees: HEAD's branch here, and those of the linked work trees. */
    @NotNull
    private static Map<BranchRef2, WorktreeInfo> readCheckedOut(@NotNull ConversationRef root, @NotNull BranchRef2 current) {
        Map<BranchRef2, WorktreeInfo> result = new HashMap<>();
        WorktreeState state = WorktreeState.read(root.getRepoDir(), root.getPath());
        if (!BranchRef2.NONE.equals(current)) {
            result.put(current, new WorktreeInfo(root.getPath(), root.getPath().equals(state.getMainDir()), null));
        }
        Path admin = root.getRepoDir().resolve("worktrees");
        for (Path worktree : state.getRegisteredWorktrees()) {
            if (worktree.equals(root.getPath())) {
                continue;
            }
            try (var entries = Files.newDirectoryStream(admin)) {
                for (Path entry : entries) {
                    Path gitdir = entry.resolve("gitdir");
                    Path head = entry.resolve("HEAD");
                    if (!Files.isRegularFile(gitdir) || !Files.isRegularFile(head)
                        || !worktree.equals(Path.of(Files.readString(gitdir).strip()).getParent())) {
                        continue;
                    }
                    String target = Files.readString(head).strip();
                    if (target.startsWith("ref: refs/heads/")) {
                        result.putIfAbsent(BranchRef2.of(target.substring("ref: ".length())), new WorktreeInfo(worktree, false, null));
                    }
                }
            } catch (IOException e) {
                log.debug("Could not read the work trees of " + root.getRepoDir() + ": " + e.getMessage());
            }
        }
        return result;
    }

    @NotNull
    private static TrackingStatus trackingStatus(@NotNull BranchRef2 ref, @Nullable BranchRef2 upstream, @Nullable CommitId upstreamId,
                                                 @NotNull GraphData refs) {
        if (upstream == null) {
            for (BranchRef2 other : refs.getMap().keySet()) {
                if (other.isRemoteBranch() && other.getShortName().endsWith("/" + ref.getShortName())) {
                    return TrackingStatus.CONFIG_MISSING;
                }
            }
            return TrackingStatus.NONE;
        }
        if (upstreamId == null) {
            return TrackingStatus.BROKEN;
        }
        return upstream.getShortName().endsWith("/" + ref.getShortName()) ? TrackingStatus.TRACKING : TrackingStatus.NAME_MISMATCH;
    }

    /** The rows of the branch list: the local branches, and HEAD when it is detached. */
    @NotNull
    private static TrackingInfo readTracking(@NotNull UiState uiState) {
        Set<RefItem> followed = new HashSet<>(uiState.getLocalBranches());
        if (uiState.getHead() != null) {
            followed.add(uiState.getHead());
        }
        return new TrackingInfo(followed);
    }

    @Nullable
    private static CommitInfo readCommit(@NotNull CommitId id, @NotNull Repository6 repository) {
        CommitId commit = Repository6.peelToCommitOrNull(id, repository);
        return commit != null ? repository.readCommitOrNull(commit) : null;
    }
}
