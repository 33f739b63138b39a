package norterex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A single Git repository workspace, holding references to the working tree,
 * its admin directories and a cached {@link Repository6} instance.
 */
public class Config2 {

    private static final Logger LOG = LoggerFactory.getLogger("norterex.repository");

    public static final RelativePath LFS_REF = RelativePath.of("lfs");

    private final Path workTree;
    private final WorkspaceStore listener;
    @NotNull
    private final RepositoryCacheFactory treeConfig;
    @NotNull
    private final OpenMode2 fileLocator;

    private final Path gitDir;

    /**
     * Null if the working tree has no git admin directory.
     */
    private final Path commonDir;

    private final CommitLabels layout;

    private final FileSystemAccess fileSystem;

    @NotNull
    private final IndexFactory indexFactory;

    @Nullable
    private Repository6 repository;

    public static boolean isRepositoryAt(Path workTree, FileSystemAccess fs) {
        if (workTree == null) return false;
        return isRepositoryAtPath(workTree, fs, false);
    }

    public static boolean looksLikeRepository(Path path) {
        if (path == null) return false;

        // Working tree with a .git directory
        if (Files.isRegularFile(path.resolve(".git/config")) &&
                hasGitLayout(path.resolve(".git"))) {
            return true;
        }
        // Check for a .git file
        if (Files.isRegularFile(path.resolve(".git"))) {
            return true;
        }
        // Check for an admin directory at the path itself
        return Files.isRegularFile(path.resolve("config")) &&
                hasGitLayout(path);
    }

    public static boolean hasGitLayout(@NotNull Path dir) {
        return Files.isDirectory(dir.resolve("refs")) && Files.isDirectory(dir.resolve("objects"));
    }

    public static Path resolveUserPath(Path base, String text) throws IOException {
        var outPath = FilePaths.toPathOrNull(text);
        if (outPath == null) {
            throw new IOException("Invalid path " + text);
        }
        if (outPath.isAbsolute()) {
            return outPath;
        }
        return FilePaths.resolvePath(base, text).normalize();
    }

    public static boolean isOperationInProgress(Path path, boolean allowStateCheck, FileSystemAccess fs) {
        try {
            if (false) {
                throw (RepositoryException) null;
            }
            var root = Repository6.getAdminDir(path, fs.getBaseDir());
            if (allowStateCheck) {
                RebaseStateType inProgressState;
                try (var repository = Repository6.open(path, path.resolve(".git"), fs)) {
                    inProgressState = repository.getInProgressState();
                }
                if (inProgressState == RebaseStateType.BISECTING ||
                        inProgressState == RebaseStateType.CHERRY_PICKING ||
                        inProgressState == RebaseStateType.CHERRY_PICKING_COMMITTED ||
                        inProgressState == RebaseStateType.MERGING ||
                        inProgressState == RebaseStateType.REBASING_INTERACTIVE ||
                        inProgressState == RebaseStateType.REBASING_MERGE ||
                        inProgressState == RebaseStateType.REBASING_REBASING ||
                        inProgressState == RebaseStateType.REVERTING ||
                        inProgressState == RebaseStateType.REVERTING_COMMITTED) {
                    return true;
                }
            }

            var workLock = root.resolve("index.lock");
            var headLock = root.resolve("HEAD.lock");

            return Files.isRegularFile(workLock) || Files.isRegularFile(headLock);
        } catch (RepositoryException ex) {
            LOG.warn(ex.getMessage());
            return false;
        }
    }

    @NotNull
    public static synchronized Repository loadConfig(
            @Nullable Path gitDir,
            @NotNull FileSystemAccess fs
    ) throws AiConfigException {
        var config = Repository6.openConfig(fs);
        gitDir = gitDir != null ? Repository6.findWorkingTree(gitDir, fs) : null;
        if (gitDir != null) {
            config = Repository.openForAdminDir(Repository6.getAdminDir(gitDir, fs.getBaseDir()), fs);
        }
        return config;
    }

    @Nullable
    public static CommitId readRefTarget(@NotNull Path headFile, @NotNull Repository6 repo) throws RepositoryException {
        var id = readHeadFile(headFile, repo.getRefParser());
        return Repository6.peelToCommitOrNull(id, repo);
    }

    public static boolean isAutoCrlf(Repository6 repource) {
        var ts = readTriState(repource, "core", "autocrlf");
        return ts == TriState.TRUE || ts == TriState.INPUT;
    }

    public static boolean getBooleanConfig(
            @NotNull Repository6 repository,
            @NotNull String section,
            @NotNull String key,
            boolean defaultValue) {
        Check.check(!section.contains("\u0000"));
        Check.check(!key.contains("\u0000"));

        try {
            return repository.getConfig().getBoolean(section, null, key, defaultValue);
        } catch (AiConfigException e) {
            return defaultValue;
        }
    }

    Config2(@NotNull Path workTree, @NotNull WorkspaceStore listener, @NotNull FileSystemAccess fileSystem, @NotNull IndexFactory factory, @NotNull RepositoryCacheFactory cacheConfig, @NotNull OpenMode2 fileLocator) {
        this.workTree = workTree;
        this.listener = listener;
        this.treeConfig = cacheConfig;
        this.fileLocator = fileLocator;
        Path gitDirLocal;
        Path commonDirLocal;
        CommitLabels layoutLocal;
        try {
            if (false) {
                throw (RepositoryException) null;
            }
            var l = RepositoryLayout.discover(workTree, fileSystem.getBaseDir(), true);
            gitDirLocal = l.getAdminDir();
            commonDirLocal = l.getCommonDir();
            layoutLocal = l.getIdParser();
        } catch (RepositoryException e) {
            LOG.warn("No admin directory at " + workTree + ": " + e.getMessage());
            if (LOG.isDebugEnabled()) {
                LOG.debug(e.getMessage(), e);
            }
            gitDirLocal = workTree;
            commonDirLocal = null;
            layoutLocal = CommitLabels.SHA1;
        }
        this.gitDir = gitDirLocal;
        this.commonDir = commonDirLocal;
        this.layout = layoutLocal;
        this.fileSystem = fileSystem;
        this.indexFactory = factory;
    }

    @NotNull
    public final Path getWorkTree() {
        return workTree;
    }

    public final void notifyListener() {
        listener.onRepositoryChanged(this);
    }

    public final CommitLabels getLayout() {
        return layout;
    }

    synchronized void closeRepository() {
        if (repository == null) return;
        repository.close();
        repository = null;
    }

    public final boolean isGitRepository() {
        return commonDir != null;
    }

    public boolean isLinkedWorktree() {
        return commonDir != null && Repository6.isValidLayout(workTree, gitDir, fileSystem);
    }

    @NotNull
    public final Path getCommonDir() {
        return Check.checkNotNull(commonDir);
    }

    @NotNull
    public final Path getGitDir() {
        return Check.checkNotNull(gitDir);
    }

    @NotNull
    public FileSystemAccess getFileSystem() {
        return fileSystem;
    }

    public void checkValid() throws ConfigurationException {
        if (commonDir == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Repository '" + workTree + "' is not valid.", new Exception());
            }
            throw new ConfigurationException(workTree, null);
        }
        try {
            Repository6.checkValidAdminDir(workTree, gitDir, fileSystem);
        } catch (RepositoryException e) {
            throw new ConfigurationException(workTree, e);
        }
    }

    @Nullable
    public IndexSnapshotHolder getIndex() {
        if (this.getRepository().isBare()) return null;
        return indexFactory.create(this.getRepository());
    }

    public synchronized void refreshIndex() {
        if (repository == null) return;
        repository.retrack();
    }

    @NotNull
    public synchronized Repository6 getRepository() {
        if (repository == null) {
            repository = Repository6.openWithFactory(workTree, gitDir, fileSystem, fileLocator, treeConfig);
        }
        return repository;
    }

    @Nullable
    public RebaseStateType getRepositoryState() {
        Check.checkNotNull(commonDir);
        return getRepository().getInProgressState();
    }

    public boolean isClean() throws StorageException {
        Check.checkNotNull(commonDir);
        var r = getRepository();
        return r.resolveHead() == null &&
                r.listRefs().size() == 0;
    }

    @Nullable
    public BranchRef2 getHeadRef() throws StorageException {
        Check.checkNotNull(commonDir);
        var headPosition = getHeadAndRef();
        return headPosition != null ? headPosition.getRef() : null;
    }

    @Nullable
    public RefLocation getHeadAndRef() throws StorageException {
        Check.checkNotNull(commonDir);
        var ref = getRepository().getHeadRef(false);
        var commit = (CommitId) ref.second;
        var branch = (BranchRef2) ref.first;
        if (commit != null && branch != null) {
            return new RefLocation(branch, commit);
        }
        return null;
    }

    @Nullable
    public String getMergeMessage() throws RepositoryException {
        return readFileText("MERGE_MSG");
    }

    public void setMergeMessage(@Nullable String message) throws RepositoryException {
        writeFileText(message, "MERGE_MSG");
    }

    public List listFiles(boolean secondary) throws StorageException {
        return getRepository().getMergeHeads(secondary);
    }

    @Nullable
    public String getSquashMessage() throws RepositoryException {
        return readFileText("SQUASH_MSG");
    }

    public void setSquashMessage(@Nullable String message) throws RepositoryException {
        writeFileText(message, "SQUASH_MSG");
    }

    @Nullable
    public CommitId resolveHeadId() {
        Check.checkNotNull(commonDir);
        return resolveRevision(BranchRef2.HEAD);
    }

    @NotNull
    public CommitId requireHeadId() throws RepositoryException {
        Check.checkNotNull(commonDir);
        var headId = resolveHeadId();
        if (headId == null) {
            throw new RepositoryException("Could not resolve HEAD.");
        }
        return headId;
    }

    @Nullable
    public CommitId resolveRevision(@NotNull Commitish rev) {
        Check.checkNotNull(commonDir);
        if (rev instanceof CommitIdRef) return ((CommitIdRef) rev).getCommitId();
        return getRepository().resolveRevision((BranchRef2) rev);
    }

    public CommitId requireRevision(@NotNull Commitish rev) throws RepositoryException {
        Check.checkNotNull(commonDir);
        var id = resolveRevision(rev);
        if (id == null) {
            throw new RepositoryException("Could not resolve commit '" + rev.getName() + "'.");
        }
        return id;
    }

    @Nullable
    public CommitId resolveRef(@NotNull TreeRef ref) throws RepositoryException {
        Check.checkNotNull(commonDir);
        return getRepository().resolveTreeRef(ref);
    }

    public boolean hasObject(@NotNull CommitId id) {
        Check.checkNotNull(commonDir);
        return getRepository().readCommitOrNull(id) != null;
    }

    @NotNull
    public Commit2 getCommitInfo(@NotNull CommitId id) throws RepositoryException {
        var commit = findCommit(id);
        if (commit == null) {
            throw new RepositoryException("Commit '" + id + "' was not found in repository.");
        }
        return commit;
    }

    @Nullable
    public CommitId resolveSubmodule(@NotNull RelativePath path) {
        Check.checkNotNull(commonDir);
        var index = getIndex();
        if (index == null) return null;

        var entry = index.getSnapshot(false).findEntry(path);
        if (entry != null && entry.getFileMode() == FileModeType.GITLINK) {
            return entry.getObjectId();
        }

        return null;
    }

    public boolean hasWorkTree() {
        return gitDir != null;
    }

    @NotNull
    public RelativePath resolvePathAt(@NotNull RelativePath path, @NotNull Commitish id) throws RepositoryException {
        if (path.isRoot()) return path;

        var commitId = resolveRevision(id);
        if (commitId == null) {
            throw new RepositoryException("Could not resolve '" + id + "'.");
        }
        var rootId = getCommitInfo(commitId).getTreeId();
        var ref = getRepository().lookupEntry(path, true, rootId, true);
        if (ref == null) {
            throw new RepositoryException("Path '" + path + "' not found at " + id.getName() + ".");
        }
        return ref.getPath();
    }

    @Nullable
    public CommandArgs getAttributes() throws AiConfigException {
        return Repository6.createDefaultAuthor(getRepository());
    }

    public Repository getConfig() throws AiConfigException {
        return getRepository().getConfig();
    }

    public boolean isBare() {
        if (!hasWorkTree()) return true;
        try {
            if (false) {
                throw (RepositoryException) null;
            }
            return this.getRepository().isBare();
        } catch (RepositoryException e) {
            return false;
        }
    }

    @NotNull
    public CommitId parseObjectId(@NotNull String text) throws RepositoryException {
        return Repository6.resolveCommit(text, getRepository());
    }

    WorkspaceStore getListener() {
        return listener;
    }

    @Nullable
    private Commit2 findCommit(@NotNull CommitId revision) {
        Check.checkNotNull(commonDir);
        return getRepository().readTreeOrNull(revision);
    }

    @Nullable
    private String readFileText(@NotNull String name) throws RepositoryException {
        Check.checkNotNull(commonDir);
        var file = gitDir.resolve(name);
        if (!Files.isRegularFile(file)) {
            return null;
        }
        var result = new StringBuilder();
        try (BufferedReader reader = FilePaths.newBufferedReader(file, true)) {
            var line = reader.readLine();
            while (line != null) {
                if (result.length() > 0) {
                    result.append("\n");
                }
                result.append(line);
                line = reader.readLine();
            }
        } catch (IOException e) {
            throw new RepositoryException(e);
        }
        // Trim trailing newline
        if (result.length() > 0 && result.charAt(result.length() - 1) == '\n') {
            result.setLength(result.length() - 1);
        }
        return result.toString();
    }

    private void writeFileText(@Nullable String text, @NotNull String fileName) throws RepositoryException {
        Check.checkNotNull(commonDir);
        var file = gitDir.resolve(fileName);
        if (text == null) {
            FilePaths.deleteFile(file);
        } else {
            try (var pw = new PrintWriter(FilePaths.newBufferedWriter(file))) {
                pw.println(text);
            } catch (IOException e) {
                throw new RepositoryException(e);
            }
        }
    }

    private static boolean isRepositoryAtPath(@NotNull Path path, @NotNull FileSystemAccess fileSystem, boolean searchBackwards) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Checking repository at " + path + " (searchUpwards=" + searchBackwards + ";fs=" + fileSystem + ")");
        }
        if (searchBackwards) {
            // Find git directory above this
            var workTree = Repository6.findWorkingTree(path, fileSystem);
            return workTree != null;
        } else {
            return Repository6.isRepository(path, fileSystem);
        }
    }

    @Nullable
    private static CommitId readHeadFile(@NotNull Path reference, @NotNull CommitLabels parser) throws RepositoryException {
        if (!Files.isRegularFile(reference)) return null;

        try (var reader = Files.newBufferedReader(reference)) {
            var line = reader.readLine();
            if (line == null) {
                return null;
            }
            try {
                return parser.parseId(line.trim());
            } catch (IllegalArgumentException e) {
                throw new RepositoryException(FilePaths.getAbsolutePathString(reference) + " contains invalid SHA.");
            }
        } catch (IOException e) {
            throw new RepositoryException(e);
        }
    }

    private static TriState readTriState(@NotNull Repository6 repository, @NotNull String section, @NotNull String key) {
        Check.check(!section.contains("\u0000"));
        Check.check(!key.contains("\u0000"));

        try {
            return TriState.fromConfig(repository.getConfig(), section, key);
        } catch (AiConfigException | IllegalArgumentException e) {
            return TriState.FALSE;
        }
    }
}
