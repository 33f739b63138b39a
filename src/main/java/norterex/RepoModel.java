/*
 * Holds one immutable snapshot of a repository's state: its path and settings, the loaded
 * repository info, refs, graph and log state, mini log, history, ref filters, tracking, provider
 * data, CI state and a scope. Changes never modify a snapshot. The static factories build a new
 * one, copying the fields they keep and stamping it with version.successor(), so each derived
 * model points to the version it came from; create starts a new chain with ModelVersion.next().
 * updateGraph differs: it decorates commit entries inside the current graph layout, which every
 * snapshot sharing that graph state sees.
 */
package norterex;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RepoModel {

    /**
     * Graph seeds for the local-and-main-branches ref scope in default mode.
     */
    public static final GraphSeeds defaultConfig = new GraphSeeds(RefSelection2.createForScope(
            RefScope.localAndMainBranches,
            null,
            null,
            null,
            Mode.DEFAULT));

    @NotNull
    private final Path path;

    @Nullable
    private final RepoPaths repoPaths;

    /**
     * When it is set through copyWith, its path must equal that of repoPaths.
     */
    @Nullable
    private final ConversationRef repoInfo;

    /**
     * Its first element holds the layout returned by getGraph. copyWith accepts a new one only
     * together with a new log state.
     */
    @Nullable
    private final RefSources graphState;

    /**
     * Source of the log model and of commit resolution for reveal expressions; the HEAD shown by
     * toString comes from it.
     */
    @Nullable
    private final RepositoryViewState logState;

    @Nullable
    private final BranchRef refs;

    @NotNull
    private final RepoSettings settings;

    @Nullable
    private final UiState uiState;

    @Nullable
    private final MiniLog miniLog;

    @Nullable
    private final Reflog history;

    @NotNull
    private final RefSelection filter;

    /**
     * Follows filter whenever refs are set through copyWith or withRefs, and becomes EMPTY when
     * refs are absent there.
     */
    @NotNull
    private final RefSelection defaultFilter;

    @NotNull
    private final TrackingInfo tracking;

    @NotNull
    private final ProviderMerge provider;

    @NotNull
    private final CiState ci;

    /**
     * Advanced by every factory that derives a model; toString prints it as sequence[parent].
     */
    @NotNull
    private final ModelVersion version;

    @NotNull
    private final RefFilter2 scope;

    /**
     * Commit ids of the model's refs, or an immutable empty set when refs is null.
     */
    public static Set collectRefs(@NotNull RepoModel workspace) {
        BranchRef refs = workspace.refs;
        return refs != null ? refs.getCommitIds() : Set.of();
    }

    /**
     * Starts a model with only the path, default settings, a provider built for the path and the
     * given scope. Every loaded part is null or empty, and the version opens a new chain.
     */
    public static RepoModel create(@NotNull Path path, @NotNull RefFilter2 scope) {

        return new RepoModel(path,
                null,
                null,
                null,
                null,
                null,
                new RepoSettings(),
                null,
                null,
                null,
                RefSelection.EMPTY,
                RefSelection.EMPTY,
                TrackingInfo.EMPTY,
                ProviderMerge.create(path),
                CiState.DEFAULT,
                ModelVersion.next(),
                scope);
    }

    /**
     * Sets repository paths and drops repo info, graph state and refs, while keeping log state, UI
     * state, mini log, history, filters, tracking, provider and CI.
     */
    public static RepoModel withRepoPaths(@NotNull RepoModel workspace,
                                          @NotNull RepoPaths repoPaths,
                                          @NotNull RefFilter2 scope) {

        return new RepoModel(workspace.path,
                repoPaths,
                null,
                null,
                workspace.logState,
                null,
                workspace.settings,
                workspace.uiState,
                workspace.miniLog,
                workspace.history,
                workspace.filter,
                workspace.defaultFilter,
                workspace.tracking,
                workspace.provider,
                workspace.ci,
                workspace.version.successor(),
                scope);
    }

    /**
     * Merges partial updates: each null argument keeps the current value. Scope is the exception
     * and is always taken as given, and repoPaths and settings are never changed here.
     */
    static RepoModel copyWith(@NotNull RepoModel workspace,
                              @Nullable ConversationRef repoInfo,
                              @Nullable BranchRef refs,
                              @Nullable RefSources graphState,
                              @Nullable RepositoryViewState logState,
                              @Nullable UiState uiState,
                              @Nullable RefSelection filter,
                              @Nullable TrackingInfo tracking,
                              @Nullable MiniLog miniLog,
                              @Nullable Reflog history,
                              @Nullable ProviderMerge provider,
                              @Nullable CiState ci,
                              RefFilter2 scope) {


        // A new graph state needs a new log state passed in the same call; a graph state alone
        // fails this check.
        Check.isTrue(graphState == null || logState != null);

        RepoPaths repoPaths = workspace.repoPaths;

        // Repo info can only be set once repo paths exist, and it must describe the same path. A
        // missing repoPaths raises ConsistencyException with the model in its message.
        if (repoInfo != null) {

            if (repoPaths == null) {
                throw new ConsistencyException("repoPaths.2", "model=" + workspace);
            }

            Check.isTrue(Objects.equals(repoInfo.getPath(), repoPaths.getPath()));
        }

        // The default filter follows the new filter only when refs arrive in the same call. Filter
        // F with refs R sets both to F, filter F without refs sets the default to EMPTY, and no
        // filter leaves the default alone.
        RefSelection newFilter = filter != null
                ? refs != null ? filter : RefSelection.EMPTY
                : null;

        return new RepoModel(workspace.path,
                repoPaths,
                repoInfo != null ? repoInfo : workspace.repoInfo,
                graphState != null ? graphState : workspace.graphState,
                logState != null ? logState : workspace.logState,
                refs != null ? refs : workspace.refs,
                workspace.settings,
                uiState != null ? uiState : workspace.uiState,
                miniLog != null ? miniLog : workspace.miniLog,
                history != null ? history : workspace.history,
                filter != null ? filter : workspace.filter,
                newFilter != null ? newFilter : workspace.defaultFilter,
                tracking != null ? tracking : workspace.tracking,
                provider != null ? provider : workspace.provider,
                ci != null ? ci : workspace.ci,
                workspace.version.successor(),
                scope);
    }

    /**
     * Clears every loaded part along with the filters, tracking, provider and CI, keeping the
     * path, repo paths and settings. The version still advances from the old one rather than
     * restarting.
     */
    static RepoModel reset(@NotNull RepoModel workspace, @NotNull RefFilter2 scope) {

        return new RepoModel(workspace.path,
                workspace.repoPaths,
                null,
                null,
                null,
                null,
                workspace.settings,
                null,
                null,
                null,
                RefSelection.EMPTY,
                RefSelection.EMPTY,
                TrackingInfo.EMPTY,
                ProviderMerge.create(workspace.path),
                CiState.DEFAULT,
                workspace.version.successor(),
                scope);
    }

    /**
     * Replaces refs, null included. The default filter becomes the current filter when refs are
     * given and EMPTY when they are null; filter itself stays.
     */
    static RepoModel withRefs(@NotNull RepoModel workspace, @Nullable BranchRef refs) {

        RefSelection newFilter = refs != null
                ? workspace.filter
                : RefSelection.EMPTY;

        return new RepoModel(workspace.path,
                workspace.repoPaths,
                workspace.repoInfo,
                workspace.graphState,
                workspace.logState,
                refs,
                workspace.settings,
                workspace.uiState,
                workspace.miniLog,
                workspace.history,
                workspace.filter,
                newFilter,
                workspace.tracking,
                workspace.provider,
                workspace.ci,
                workspace.version.successor(),
                workspace.scope);
    }

    /**
     * A null graph or UI state keeps the current one; the scope is replaced by the argument.
     */
    static RepoModel withGraph(@NotNull RepoModel workspace, @Nullable RefSources graph, @Nullable UiState uiState, @NotNull RefFilter2 scope) {
        return new RepoModel(workspace.path,
                workspace.repoPaths,
                workspace.repoInfo,
                graph != null ? graph : workspace.graphState,
                workspace.logState,
                workspace.refs,
                workspace.settings,
                uiState != null ? uiState : workspace.uiState,
                workspace.miniLog,
                workspace.history,
                workspace.filter,
                workspace.defaultFilter,
                workspace.tracking,
                workspace.provider,
                workspace.ci,
                workspace.version.successor(),
                scope);
    }

    /**
     * Sets repo info as given, null included, without the path check that copyWith makes.
     */
    static RepoModel withRepo(@NotNull RepoModel workspace, @Nullable ConversationRef repoInfo) {
        return new RepoModel(workspace.path,
                workspace.repoPaths,
                repoInfo,
                workspace.graphState,
                workspace.logState,
                workspace.refs,
                workspace.settings,
                workspace.uiState,
                workspace.miniLog,
                workspace.history,
                workspace.filter,
                workspace.defaultFilter,
                workspace.tracking,
                workspace.provider,
                workspace.ci,
                workspace.version.successor(),
                workspace.scope);
    }

    /**
     * Replaces only the provider, keeping everything else and advancing the version.
     */
    static RepoModel withProvider(@NotNull RepoModel workspace, @NotNull ProviderMerge provider) {
        return new RepoModel(workspace.path,
                workspace.repoPaths,
                workspace.repoInfo,
                workspace.graphState,
                workspace.logState,
                workspace.refs,
                workspace.settings,
                workspace.uiState,
                workspace.miniLog,
                workspace.history,
                workspace.filter,
                workspace.defaultFilter,
                workspace.tracking,
                provider,
                workspace.ci,
                workspace.version.successor(),
                workspace.scope);
    }

    /**
     * Replaces only the CI state; like every factory here, it advances the version.
     */
    static RepoModel withCi(@NotNull RepoModel workspace, @NotNull CiState ci) {
        return new RepoModel(workspace.path,
                workspace.repoPaths,
                workspace.repoInfo,
                workspace.graphState,
                workspace.logState,
                workspace.refs,
                workspace.settings,
                workspace.uiState,
                workspace.miniLog,
                workspace.history,
                workspace.filter,
                workspace.defaultFilter,
                workspace.tracking,
                workspace.provider,
                ci,
                workspace.version.successor(),
                workspace.scope);
    }

    /**
     * Attaches an EntryDecorator to the layout node of each working-status entry whose ref names a
     * commit present in the graph. Entries without a ref, or whose commit the layout lacks, are
     * skipped. It changes the layout in place and expects a loaded graph, passing it through
     * Check.check first. Because the entries come from getStatus, nothing is decorated when the
     * provider is neither mergeable nor empty.
     */
    static void updateGraph(@NotNull RepoModel workspace,
                            boolean mergedEnabled) {

        GraphLayout2 layout = Check.check(workspace.getGraph());
        WorkingStatus status = workspace.getStatus();
        status.getEntries().forEach((entry) -> {
            CommitRef ref = entry.getRef();
            if (ref == null) {
                return;
            }
            CommitEntry commit = layout.getNode(ref.getCommitId());
            if (commit == null) {
                return;
            }
            commit.setExt(new EntryDecorator(entry));
        });
    }

    /**
     * Stores each part as given, with no checks of its own; among the factories, only copyWith
     * checks its arguments.
     */
    private RepoModel(@NotNull Path path,
                      @Nullable RepoPaths repoPaths,
                      @Nullable ConversationRef repoInfo,
                      @Nullable RefSources graphState,
                      @Nullable RepositoryViewState logState,
                      @Nullable BranchRef refs,
                      @NotNull RepoSettings settings,
                      @Nullable UiState uiState,
                      @Nullable MiniLog miniLog,
                      @Nullable Reflog history,
                      @NotNull RefSelection filter,
                      @NotNull RefSelection defaultFilter,
                      @NotNull TrackingInfo tracking,
                      @NotNull ProviderMerge provider,
                      @NotNull CiState ci,
                      @NotNull ModelVersion version,
                      @NotNull RefFilter2 scope) {

        this.path = path;
        this.repoPaths = repoPaths;
        this.repoInfo = repoInfo;
        this.graphState = graphState;
        this.logState = logState;
        this.refs = refs;
        this.settings = settings;
        this.uiState = uiState;
        this.miniLog = miniLog;
        this.history = history;
        this.filter = filter;
        this.defaultFilter = defaultFilter;
        this.tracking = tracking;
        this.provider = provider;
        this.ci = ci;
        this.version = version;
        this.scope = scope;
    }

    /**
     * Shows the path, a debug name, the version, the HEAD of the current branch, the provider and
     * CI descriptions, and whether the graph has a layout. A missing log or graph state prints
     * <null>.
     */
    @Override
    public String toString() {

        CommitId head = logState != null ? logState.currentBranch.getHead() : null;
        GraphLayout2 layout = graphState != null ? graphState.getFirst().ref : null;
        StringBuilder builder = new StringBuilder();
        builder.append(path);
        builder.append(DebugNames.describe(this));
        builder.append("(version=");
        builder.append(version);
        builder.append(";HEAD=");
        builder.append(head != null ? CommitLabels.format(head) : "<null>");
        builder.append(";provider=");
        builder.append(provider.describe());
        builder.append(";ci=");
        builder.append(ci.describe());
        builder.append(";graph=");
        builder.append(layout != null
                ? layout.hasLayout()
                ? "<layouted>"
                : "<uninitialized>"
                : "<null>");
        return builder.toString();
    }

    @NotNull
    public Path getPath() {
        return path;
    }

    @Nullable
    public RepoPaths getRepoPaths() {
        return repoPaths;
    }

    @Nullable
    public ConversationRef getRepoInfo() {
        return repoInfo;
    }

    /**
     * The layout held by the first element of the graph state, or null when there is no graph
     * state.
     */
    @Nullable
    public GraphLayout2 getGraph() {
        return graphState != null ? graphState.getFirst().ref : null;
    }

    /** The graph as the commit file list and details read it; null while no graph is loaded. */
    @Nullable
    CommitIndex getRefreshState() {
        GraphLayout2 graph = getGraph();
        return graph != null ? new CommitIndex(graph) : null;
    }

    @Nullable
    public BranchRef getRefs() {
        return refs;
    }

    @Nullable
    public UiState getUiState() {
        return uiState;
    }

    @Nullable
    public LogModel getLogModel() {
        return logState != null ? logState.graphLoader : null;
    }

    @Nullable
    public MiniLog getMiniLog() {
        return miniLog;
    }

    @Nullable
    public Reflog getHistory() {
        return history;
    }

    @NotNull
    public RefSelection getFilter() {
        return filter;
    }

    @NotNull
    public RefSelection getDefaultFilter() {
        return defaultFilter;
    }

    @NotNull
    public TrackingInfo getTracking() {
        return tracking;
    }

    /**
     * The provider serves as the working status only when it is mergeable or empty; in every other
     * case WorkingStatus.EMPTY is returned.
     */
    @NotNull
    public WorkingStatus getStatus() {

        if (provider.isMergeable() || provider.isEmpty()) {
            return provider;
        } else {
            return WorkingStatus.EMPTY;
        }
    }

    /** The pull requests of the repository's hosting provider, by their refs. */
    @NotNull
    public PullRequestIndex getPullRequests() {
        return new PullRequestIndex(getStatus().getPullRequests());
    }

    @NotNull
    ProviderMerge getProvider() {
        return provider;
    }

    @NotNull
    public CiState getCi() {
        return ci;
    }

    /** The order of the refs in the branch panes; no base branches or ungrouped refs are known to the model yet. */
    @NotNull
    public RefComparator getRefComparator() {
        return RefComparator.DEFAULT;
    }

    /**
     * Without a log state nothing can be resolved, so the result is an immutable empty set.
     */
    @NotNull
    public Set resolveCommits(@NotNull Reveal expression) {
        return logState != null ? expression.resolveRefs(logState) : Collections.emptySet();
    }

    /**
     * The seeds the current graph state was built from, or null when there is no graph state.
     */
    @Nullable
    public GraphSeeds getConfig() {
        return graphState != null ? graphState.getSource() : null;
    }

    @NotNull
    public RefFilter2 getScope() {
        return scope;
    }

    /**
     * Loaded means a graph state exists and does not report itself incomplete.
     */
    public boolean isLoaded() {
        return graphState != null && !graphState.isIncomplete();
    }

    @Nullable
    RefSources getGraphState() {
        return graphState;
    }

    @Nullable
    RepositoryViewState getLogState() {
        return logState;
    }

    @NotNull
    RepoSettings getSettings() {
        return settings;
    }
}
