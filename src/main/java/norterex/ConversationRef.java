package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An opened repository as views and agents see it: its work tree, its common git directory, and the branch and
 * commit HEAD pointed to when it was read.
 */
public class ConversationRef implements ObjectReader {
    private static final Logger LOG = LoggerFactory.getLogger("norterex.core.repository");

    private final @NotNull Path path;
    private final @NotNull Path repoDir;
    private final @NotNull FileSystemAccess context;
    private final @Nullable BranchRef2 branch;
    private final @Nullable CommitId headCommit;
    private final @NotNull Remotes remotes;

    protected ConversationRef(@NotNull ConversationRef source) {
        this(source.path, source.repoDir, source.context, source.branch, source.headCommit, source.remotes);
    }

    private ConversationRef(@NotNull Path path, @NotNull Path repoDir, @NotNull FileSystemAccess context,
                            @Nullable BranchRef2 branch, @Nullable CommitId headCommit, @NotNull Remotes remotes) {
        this.path = path;
        this.repoDir = repoDir;
        this.context = context;
        this.branch = branch;
        this.headCommit = headCommit;
        this.remotes = remotes;
    }

    /** Reads the repository whose work tree is the given directory. */
    public static @NotNull ConversationRef rootFor(@NotNull Path mainDir, @NotNull FileSystemAccess context, @NotNull OpenMode2 policy) {
        try (Repository6 repository = Repository6.openWithPolicy(mainDir, null, context, policy)) {
            BranchRef2 branch = null;
            CommitId head = null;
            try {
                ChangeBatch<?, ?> headRef = repository.getHeadRef(true);
                branch = (BranchRef2) headRef.first;
                head = (CommitId) headRef.second;
            } catch (StorageException e) {
                LOG.warn("Could not read HEAD of " + mainDir + ": " + e.getMessage());
            }
            Remotes remotes = Remotes.NONE;
            try {
                remotes = Remotes.of(repository.getConfig());
            } catch (RepositoryException e) {
                LOG.warn("Could not read the remotes of " + mainDir + ": " + e.getMessage());
            }
            Path workTree = repository.getWorkTree();
            return new ConversationRef(workTree != null ? workTree : mainDir, repository.getCommonDir(), context, branch, head, remotes);
        }
    }

    /** The work tree. */
    public @NotNull Path getPath() {
        return path;
    }

    /** The common git directory, shared by all work trees of the repository. */
    public @NotNull ResolverKey getDetailsFeed() {
        return new RepositoryResolverKey(getRepoDir());
    }

    public @NotNull Path getRepoDir() {
        return repoDir;
    }

    /** The repository's Git config, over the global and system configs it falls back to. */
    public @NotNull Repository getConfigFile() {
        return Repository.openAt(path, context);
    }

    /** The order of branch kinds the details pane lists branches in: Git-Flow's, when the repository uses it; else null. */
    public @Nullable GitFlowSettings getRefOrder() {
        return GitFlowSettings.of(getConfigFile());
    }

    public @NotNull FileSystemAccess getContext() {
        return context;
    }

    /** The repository handle itself: the "conversation" the graph's markers are computed for. */
    public @NotNull ConversationRef getConversation() {
        return this;
    }

    /** The branch HEAD points to, or {@code null} if HEAD is detached. */
    public @Nullable BranchRef2 getBranch() {
        return branch;
    }

    /** The remotes of the repository's config as it was read. */
    public @NotNull Remotes getRemotes() {
        return remotes;
    }

    public @Nullable CommitId getHeadCommit() {
        return headCommit;
    }

    /** The commit HEAD pointed to when the repository was read (getHeadCommit under the mini log's name). */
    public @Nullable CommitId getCommitId() {
        return headCommit;
    }

    /** The upstream of the current branch as the repository's config names it; null when it has none or HEAD is detached. */
    public @Nullable BranchRef2 getTrackedBranch() throws RepositoryException {
        if (branch == null) {
            return null;
        }
        try (Repository6 repository = Repository6.open(path, null, context)) {
            return BranchTrackingLoader.readBranchTracking(repository).getRelatedRef(branch);
        }
    }

    /** Resolves refs to the commits they point at in the repository now. */
    @NotNull RefResolver getResolver() {
        return ref -> {
            try (Repository6 repository = Repository6.open(path, null, context)) {
                return repository.resolveRevision(ref);
            }
        };
    }

    /** Whether a log can be made of the repository: its config reads and HEAD is at a commit (or not born yet). */
    public @NotNull RepoState getState() {
        return getConfigError() != null ? RepoState.BROKEN : headCommit != null ? RepoState.READY : RepoState.UNBORN;
    }

    /** The refs and the current branch a log of the repository is built from. */
    public @NotNull LogData getLog() throws RepositoryException {
        try (Repository6 repository = Repository6.open(path, null, context)) {
            return new LogData(GraphData.load(repository), branch);
        }
    }

    /** The commits a log of the repository is rooted at: its head. */
    public @NotNull LogStore getLogStore() {
        return LogStore.of(headCommit);
    }

    /** The repository as an opened config reads it now, with the given current branch (a log's own snapshot). */
    public static @NotNull ConversationRef of(@NotNull Path workTree, @NotNull Config2 config, @Nullable BranchRef2 branch) throws RepositoryException {
        Repository6 repository = config.getRepository();
        CommitId head = (CommitId) repository.getHeadRef(true).second;
        return new ConversationRef(workTree, config.getCommonDir(), config.getFileSystem(), branch, head, Remotes.of(repository.getConfig()));
    }

    /** The same repository read again through its opened config. */
    public static @NotNull ConversationRef update(@NotNull ConversationRef repository, @NotNull Config2 config) throws RepositoryException {
        return of(repository.getPath(), config, config.getHeadRef());
    }

    /** The repository as hosting and CI servers know it: its work tree and its remotes' URLs. */
    public @NotNull RepositoryHandle getRepository() {
        return new RepositoryHandle(path, remotes);
    }

    /** The object id format the repository's config declares. */
    public @NotNull CommitLabels getCommitLabels() {
        return RepositoryLayout.discover(path, context.getBaseDir(), true).getIdParser();
    }

    /** The repository's AI configuration (the LLMs and prompts of its git config); empty if it can't be read. */
    public @NotNull AiConfigEntry getAiConfig() {
        try {
            return AiConfigEntry.read(getConfigFile(), context);
        } catch (AiConfigException e) {
            return AiConfigEntry.EMPTY;
        }
    }

    /** Why the repository's AI configuration can't be read, or null if it can. */
    public @Nullable String getConfigError() {
        try {
            AiConfigEntry.read(getConfigFile(), context);
            return null;
        } catch (AiConfigException e) {
            return e.getMessage();
        }
    }

    /** The repository's Codex cloud environment (its git config's norterex-codex-agent.environment), or null if it names none. */
    public @Nullable CodexLinks getCodexLinks() {
        return CodexLinks.fromSettings(getConfigFile());
    }

    /** Whether the repository has a work tree whose HEAD can be checked out elsewhere, or is bare. */
    public @NotNull ConversationKind getKind() {
        return path.equals(repoDir) ? ConversationKind.BARE : ConversationKind.BRANCH;
    }

    /** The repository's own properties (PropertyKeys), kept in its git config. */
    @NotNull StoredProps getStoredProps() {
        return new StoredProps(getConfigFile());
    }

    /** The key git tasks lock the repository under: its common git directory, shared by all its work trees. */
    public @NotNull Object getLockKey() {
        return repoDir;
    }

    /** What tells this repository from others: its work tree. */
    public @NotNull Path getId() {
        return path;
    }

    public @NotNull String getName() {
        Path name = path.getFileName();
        return name != null ? name.toString() : path.toString();
    }
}
