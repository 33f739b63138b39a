/*
 * Opens and manages a Git-format repository on disk: static helpers discover and validate
 * repository layouts, read files and objects from commit trees, format identities and detect
 * in-progress operations, while each instance holds a ref database, object database, object store,
 * config, worktrees and commit reader that initStores builds from a RepositoryLayout. Opening goes
 * through openWithFactory, which builds the layout, a thread guard created with the opening
 * thread, the instance and then its stores; many instance reads and writes consult that guard
 * first. Opened instances are registered in a static map with an exception recording where they
 * were opened, removed by close and printed by dumpOpenRepositories. withPolicy and runIsolated
 * make copies that share the source's stores under a different access policy. Object writes hash
 * the content, insert it into the object database and then rebuild the layout and stores through
 * retrack.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProvider;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Repository6 implements Closeable {
    /**
     * Checked directly under a directory by isValidWorkingTree, which resolves it through getPath.
     */
    public static final RelativePath GIT_DIR_NAME = RelativePath.of(".git");
    private static final Logger LOG = LoggerFactory.getLogger("norterex.core.repository");
    private static final BooleanProvider defaultBoolProvider = new DefaultBoolProvider();
    /**
     * Keys are open repositories and values are exceptions created when each was registered, so
     * their stack traces show where it was opened; every access in this class synchronizes on the
     * map itself.
     */
    private static final Map OPEN_REPOSITORIES = new TrackingMap();
    @NotNull private final Path adminDir;
    @NotNull private final OpenMode2 accessPolicy;
    @NotNull private final FileSystemAccess options;
    /**
     * True for instances registered in OPEN_REPOSITORIES at construction; close() insists on it,
     * so untracked views from withPolicy cannot be closed through close().
     */
    private final boolean tracked;
    @NotNull private final RepositoryCache cache;
    @NotNull private final RepositoryCacheFactory factory;
    @NotNull private final ThreadCheckedRepository threadGuard;
    /**
     * Not final because reloadAdminLayout replaces it with a layout rebuilt from the same admin
     * dir.
     */
    @NotNull RepositoryLayout layout;
    /**
     * The store fields are assigned by initStores or copied from another instance, and closeStores
     * sets the object store, object database and ref database to null, so they stay null after
     * release until retrack reinitializes them.
     */
    @NotNull private ObjectStore objectStore;
    @NotNull private RefStore refStore;
    @NotNull private ObjectDatabase objectDb;
    @NotNull private RefDatabase refDb;
    @NotNull private CommitReader commitReader;
    @NotNull private RepositoryConfig config;
    @NotNull private Worktrees worktrees;

    /**
     * Only forwards to PackIterator.initialize; no instance state is involved.
     */
    public static void initialize() {
        PackIterator.initialize();
    }

    /**
     * A directory counts as a repository when layout discovery from it succeeds and the layout's
     * common dir contains an objects directory; discovery failures are logged at debug level and
     * reported as false rather than thrown.
     */
    public static boolean isRepository(@NotNull Path dir, @NotNull FileSystemAccess context) {
        try {
            if (false) {
                throw (RepositoryException) null;
            }
            RepositoryLayout layout = RepositoryLayout.discover(dir, context.getBaseDir(), true);
            return isValidLayout(layout.getWorkTree(), layout.getAdminDir(), context);
        } catch (RepositoryException e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(e.getMessage(), e);
            }

            return false;
        }
    }

    /**
     * Returns the work tree for a non-bare layout and the dot-git path otherwise, or null when the
     * discovered layout has no objects directory; unlike isRepository, discovery errors propagate
     * to the caller.
     */
    @Nullable
    public static Path resolveGitDir(Path dir, FileSystemAccess context) {
        RepositoryLayout layout = RepositoryLayout.discover(dir, context.getBaseDir(), true);
        Path workTree = layout.getWorkTree();
        return !isValidLayout(workTree, layout.getAdminDir(), context) ? null : workTree != null ? workTree : layout.getDotGitPath();
    }

    /**
     * Null-returning variant of getAdminDir: a RepositoryException from discovery becomes null
     * after a debug log.
     */
    @Nullable
    public static Path findAdminDir(Path dir, @NotNull Path baseDir) {
        try {
            if (false) {
                throw (RepositoryException) null;
            }
            return getAdminDir(dir, baseDir);
        } catch (RepositoryException e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("No admin directory at " + dir + ": " + e.getMessage(), e);
            }

            return null;
        }
    }

    /**
     * Throws when discovery fails; findAdminDir wraps this for callers that prefer null.
     */
    @NotNull
    public static Path getAdminDir(Path dir, @NotNull Path baseDir) {
        return RepositoryLayout.discover(dir, baseDir, true).getAdminDir();
    }

    /**
     * Uses the layout's own validity check rather than the objects-directory test of
     * isValidLayout, and maps discovery errors to false.
     */
    public static boolean isAdminDir(@NotNull Path dir, @NotNull Path baseDir) {
        try {
            if (false) {
                throw (RepositoryException) null;
            }
            return RepositoryLayout.discover(dir, baseDir, true).isValid();
        } catch (RepositoryException e) {
            return false;
        }
    }

    /**
     * Walks upwards one parent at a time, recursively, until isRepository accepts a directory.
     * Example: for /a/b/c with a repository only at /a, it tests /a/b/c, then /a/b, then /a and
     * returns /a; if no ancestor qualifies, the root's null parent ends the walk with null.
     */
    @Nullable
    public static Path findWorkingTree(@NotNull Path dir, @NotNull FileSystemAccess context) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Trying to find working tree at " + dir);
        }

        // Normalizing first removes "." and ".." segments, so getParent climbs real directories
        // instead of stepping back out of a "..".
        dir = dir.normalize();
        if (isRepository(dir, context)) {
            return dir;
        } else {
            Path parent = dir.getParent();
            return parent != null ? findWorkingTree(parent, context) : null;
        }
    }

    /**
     * Applies the stricter isValidWorkingTree to whatever findWorkingTree returns, so a found
     * directory without its own .git entry yields null.
     */
    @Nullable
    public static Path findValidWorkingTree(@NotNull Path dir, @NotNull FileSystemAccess context) {
        Path workTree = findWorkingTree(dir, context);
        return workTree != null && isValidWorkingTree(workTree, context) ? workTree : null;
    }

    /**
     * Requires both a repository at dir and a .git entry directly inside it; Files.exists accepts
     * either a directory or a file with that name.
     */
    public static boolean isValidWorkingTree(Path dir, FileSystemAccess context) {
        return !isRepository(dir, context)
               ? false
               : Files.exists(dir.resolve(GIT_DIR_NAME.getPath()));
    }

    /**
     * Null-tolerant front to peelToCommit, which itself returns the input id when the object is
     * missing.
     */
    @Nullable
    public static CommitId peelToCommitOrNull(@Nullable CommitId id, @NotNull Repository6 repository) {
        if (id == null) {
            return null;
        } else {
            return repository.peelToCommit(id);
        }
    }

    /**
     * Pairs the registry's data for this repository's layout with a graph store built for the same
     * repository; the layout is read from the package-visible field.
     */
    public static CreateContextResult createContext(Repository6 repository) {
        LayoutData data = ContextRegistry.getInstance().get(repository.layout);
        return new CreateContextResult(data, GraphStore.forRepository(repository));
    }

    /**
     * Reads through the commit's tree id; a missing path or a path naming a directory yields null
     * rather than an exception.
     */
    @Nullable
    public static Object readFileFromTree(@NotNull RelativePath path, @NotNull Commit2 commit,
                                          @NotNull Repository6 repository, @NotNull StreamConsumer consumer)
    throws RepositoryException {
        return readFileFromCommit(path, commit.getTreeId(), repository, consumer, false);
    }

    @Nullable
    public static Object readFile(@NotNull RelativePath path, @NotNull CommitId treeId,
                                  @NotNull Repository6 repository, @NotNull StreamConsumer consumer)
    throws RepositoryException {
        return readFileFromCommit(path, treeId, repository, consumer, false);
    }

    /**
     * Same lookup as readFile, but a missing path or a path naming a directory throws instead of
     * returning null.
     */
    @Nullable
    public static Object readFileOrThrow(@NotNull RelativePath path, @NotNull CommitId treeId,
                                         @NotNull Repository6 repository, @NotNull StreamConsumer consumer)
    throws RepositoryException {
        return readFileFromCommit(path, treeId, repository, consumer, true);
    }

    /**
     * Looks up case-sensitively and non-leniently from the tree root. Returns null both when no
     * entry exists and when the entry has no id; otherwise pairs the id with the entry's file
     * mode.
     */
    @Nullable
    public static ChangeBatch lookupTreeEntry(@NotNull RelativePath path, @NotNull CommitId treeId,
                                              @NotNull Repository6 repository)
    throws CorruptObjectException, MissingObjectException {
        TreeEntry entry = repository.lookupEntry(path, false, treeId, false);
        if (entry == null) {
            return null;
        } else {
            CommitId id = entry.getId();
            return id == null
                   ? null
                   : new ChangeBatch(id, entry.getMode());
        }
    }

    /**
     * Streams the object through BinaryDetector; readObjectNonNull guarantees a non-null result,
     * so the Boolean cast never sees null.
     */
    public static boolean isBinaryBlob(@NotNull CommitId id, @NotNull Repository6 repository)
    throws RepositoryException {
        return (Boolean) readObjectNonNull(repository, id, (stream) -> isBinaryStream(stream));
    }

    @Nullable
    public static Object readObject(Repository6 repository, CommitId id, @NotNull StreamConsumer consumer)
    throws RepositoryException {
        return repository.readObjectWith(id, consumer);
    }

    /**
     * readObject can return null when the consumer does; this variant fails through Check.notNull
     * instead.
     */
    @NotNull
    public static Object readObjectNonNull(Repository6 repository, CommitId id, @NotNull StreamConsumer consumer)
    throws RepositoryException {
        return Check.notNull(readObject(repository, id, consumer));
    }

    /**
     * Gathers both sides of every reflog entry of the ref, in reflog order; null sides, such as
     * the old side of an entry that creates the ref, are skipped and duplicates are kept, e.g.
     * entries (null→A) and (A→B) give [A, A, B].
     */
    public static List collectRefTargets(@NotNull BranchRef2 ref, @NotNull Repository6 repository) {
        List ids = new ArrayList();
        Iterator entries = repository.getReflog(ref.getName(), false).iterator();

        while (entries.hasNext()) {
            ReflogEntry entry = (ReflogEntry) entries.next();
            CommitId oldId = entry.getOldId();
            CommitId newId = entry.getNewId();
            if (oldId != null) {
                ids.add(oldId);
            }

            if (newId != null) {
                ids.add(newId);
            }
        }

        return ids;
    }

    /**
     * Builds the candidate set from old ids only, the commits that refs once pointed to before
     * moving, across every listed ref; then keeps only candidates that are not a parent of another
     * candidate.
     */
    public static Set getDanglingCommits(Repository6 repository)
    throws StorageException {
        Set commits = new HashSet();
        Set refNames = (Set) repository.listRefs().stream().map((ref) -> {
            return ((Ref) ref).getName();
        }).collect(Collectors.toSet());
        Iterator iterator = refNames.iterator();

        while (true) {
            while (iterator.hasNext()) {
                String refName = (String) iterator.next();
                // Special refs and refs/stash are excluded, so their reflogs contribute no
                // candidates.
                if (!BranchRef2.isSpecialRef(BranchRef2.of(refName))
                        && !refName.equals("refs/stash")) {
                    Iterator entries = repository.getReflog(refName, false).iterator();

                    while (entries.hasNext()) {
                        ReflogEntry entry = (ReflogEntry) entries.next();
                        CommitId id = entry.getOldId();
                        if (id != null) {
                            commits.add(id);
                        }
                    }
                }
            }

            // drop every collected commit that is a parent of another collected commit
            iterator = (new HashSet(commits)).iterator();

            // Iterating the copy lets parents be removed from commits while every original
            // candidate is still visited.
            while (iterator.hasNext()) {
                CommitId id = (CommitId) iterator.next();

                // A commit that cannot be read is left in the set, since the exception is
                // swallowed and no parents are removed on its behalf.
                try {
                    repository.readTree(id).getParents().forEach(commits::remove);
                } catch (RepositoryException e) {
                }
            }

            return commits;
        }
    }

    /**
     * Follows symbolic refs when reading the reflog and matches new ids only, so a commit that
     * appears only as an old id does not count.
     */
    public static boolean isCommitInRef(@NotNull BranchRef2 ref, @NotNull CommitId id, @NotNull Repository6 repository) {
        return repository.getReflog(ref.getName(), true).stream().anyMatch((entry) -> {
            return id.equals(((ReflogEntry) entry).getNewId());
        });
    }

    @NotNull
    public static Repository openConfig(FileSystemAccess context)
    throws AiConfigException {
        return Repository.openDefault(context);
    }

    @NotNull
    public static Repository openConfigFallback(FileSystemAccess context)
    throws AiConfigException {
        return Repository.openFallback(context);
    }

    /**
     * When no working tree is found at or above dir, falls back to the default configuration;
     * otherwise opens the configuration for that tree's admin dir.
     */
    @NotNull
    public static ConfigSource openWorkingConfig(@NotNull Path dir, @NotNull FileSystemAccess context)
    throws AiConfigException {
        Path workTree = findWorkingTree(dir, context);
        Path admin = workTree != null ? getAdminDir(workTree, context.getBaseDir()) : null;
        if (workTree == null) {
            return openConfig(context);
        } else {
            return Repository.openForAdminDir(admin, context);
        }
    }

    @NotNull
    public static Repository openConfigAt(@NotNull Path dir, @NotNull FileSystemAccess context) {
        return Repository.openAt(dir, context);
    }

    /**
     * open and openDetached use the default access policy and cache factory; every opening path
     * ends in openWithFactory.
     */
    public static Repository6 open(@Nullable Path workTree, @Nullable Path adminDir, @NotNull FileSystemAccess context) {
        return openWithPolicy(workTree, adminDir, context, OpenMode2.DEFAULT);
    }

    /**
     * Passes no admin dir, so createLayout builds the layout from the work tree alone.
     */
    public static Repository6 openDetached(@NotNull Path workTree, @NotNull FileSystemAccess context) {
        return openWithPolicy(workTree, (Path) null, context, OpenMode2.DEFAULT);
    }

    public static Repository6 openWithPolicy(@Nullable Path workTree, @Nullable Path adminDir,
                                             @NotNull FileSystemAccess context, @NotNull OpenMode2 policy) {
        return openWithFactory(workTree, adminDir, context, policy, RepositoryCacheFactory.DEFAULT);
    }

    /**
     * Order matters: the layout is needed for the guard and the instance, and the stores are built
     * only once the instance exists because initStores hands this to the object store and the ref
     * change callback. The guard is created with the calling thread. The constructor registers the
     * instance in OPEN_REPOSITORIES, so the caller owns it and is expected to close it.
     */
    public static Repository6 openWithFactory(@Nullable Path workTree, @Nullable Path adminDir,
                                              @NotNull FileSystemAccess context, @NotNull OpenMode2 policy,
                                              @NotNull RepositoryCacheFactory cacheFactory) {
        RepositoryLayout layout = createLayout(workTree, adminDir, context);
        ThreadCheckedRepository guard = new ThreadCheckedRepository(layout.getAdminDir(), Thread.currentThread());
        Repository6 repository = new Repository6(layout, policy, cacheFactory, guard, context, true);
        repository.initStores();
        return repository;
    }

    /**
     * Builds an untracked view with another access policy that shares every store, config and
     * worktree object with source; because the objects are shared, releasing the source disposes
     * them for this view too, and close() on the view fails its tracked check. Only the cache is
     * new, created from the source's factory.
     */
    @NotNull
    public static Repository6 withPolicy(@NotNull Repository6 source, @NotNull OpenMode2 policy) {
        Repository6 repository = new Repository6(source.layout, policy, source.factory, source.threadGuard, source.options, false);
        repository.objectDb = source.objectDb;
        repository.objectStore = source.objectStore;
        repository.refDb = source.refDb;
        repository.commitReader = source.commitReader;
        repository.config = source.config;
        repository.refStore = source.refStore;
        repository.worktrees = source.worktrees;
        return repository;
    }

    public static boolean isBinary(byte[] data) {
        return BinaryDetector.isBinary(data);
    }

    public static boolean isBinaryWithin(byte[] data, int length) {
        return BinaryDetector.isBinary(data, length);
    }

    /**
     * IOException from the detector is wrapped in RepositoryException so callers handle one
     * checked type.
     */
    public static boolean isBinaryStream(InputStream stream)
    throws RepositoryException {
        try {
            return BinaryDetector.isBinary(stream);
        } catch (IOException e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * The stream is closed by try-with-resources before any IOException is wrapped.
     */
    public static boolean isBinaryFile(Path file)
    throws RepositoryException {
        try {
            try (InputStream stream = Files.newInputStream(file)) {
                return isBinaryStream(stream);
            }
        } catch (IOException e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * Prints each registration's stack trace, showing where every still-open repository was
     * created; holding the map's lock keeps iteration consistent with concurrent put and remove.
     */
    public static void dumpOpenRepositories() {
        synchronized (OPEN_REPOSITORIES) {
            Iterator iterator = OPEN_REPOSITORIES.keySet().iterator();

            while (iterator.hasNext()) {
                Repository6 repository = (Repository6) iterator.next();
                Exception origin = (Exception) OPEN_REPOSITORIES.get(repository);
                origin.printStackTrace();
            }
        }
    }

    /**
     * Renders seconds since the epoch and a signed hhmm zone. Example: a date at 1,700,000,000,000
     * ms with offset -330 minutes gives sign "-", offset 330, hours 5, minutes 30, producing
     * "1700000000 -0530". Name and email are only checked for presence, not written into the
     * result.
     */
    public static String formatAuthorship(CommandArgs ident)
    throws RepositoryException {
        if (ident.getName() != null && ident.getEmail() != null) {
            int offset = ident.getTimeZoneOffset();
            String sign = offset < 0 ? "-" : "+";
            // The sign is taken first and the offset made positive so hours and minutes are never
            // negative in the formatted output.
            if (offset < 0) {
                offset = -offset;
            }

            int hours = offset / 60;
            int minutes = offset % 60;
            return String.format("%d %s%02d%02d",
                                 ident.getDate().getTime() / 1000L, sign, hours, minutes);
        } else {
            throw new RepositoryException("Can't write authorship with missing name or email.");
        }
    }

    /**
     * Zero matches and several matches (an ambiguous prefix) throw the same exception, so a
     * returned id is the only one found for the prefix.
     */
    @NotNull
    public static CommitId resolveCommit(@NotNull String prefix, @NotNull Repository6 repository)
    throws RepositoryException {
        Set matches = new HashSet();
        repository.collectCommitsByPrefix(prefix, matches);
        if (matches.size() != 1) {
            throw new RepositoryException("Could not find commit for " + prefix);
        } else {
            return (CommitId) matches.iterator().next();
        }
    }

    /**
     * Accepts a layout built from either path when its common dir holds an objects directory;
     * layout errors are logged at debug level and yield false.
     */
    public static boolean isValidLayout(@Nullable Path dotDir, @Nullable Path adminDir, @NotNull FileSystemAccess options) {
        try {
            if (false) {
                throw (RepositoryException) null;
            }
            RepositoryLayout layout = createLayout(dotDir, adminDir, options);
            return hasObjectsDirectory(layout);
        } catch (RepositoryException e) {
            LOG.debug(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Throwing counterpart of isValidLayout, using the same objects-directory test.
     */
    public static void checkValidAdminDir(@Nullable Path dotDir, @Nullable Path adminDir, @NotNull FileSystemAccess options)
    throws RepositoryException {
        RepositoryLayout layout = createLayout(dotDir, adminDir, options);
        if (!hasObjectsDirectory(layout)) {
            throw new RepositoryException(".git-admin does not look valid");
        }
    }

    // rejects path components that are unsafe in a working tree
    public static boolean isValidPath(RelativePath path) {
        String value = path.getPath();
        if (value.isEmpty()) {
            return false;
        } else {
            // The -1 limit keeps trailing empty strings, so "a/" splits into ["a", ""] and is
            // rejected by the empty-component check below, as are "/a" and "a//b".
            String[] components = value.split("/", -1);

            for (int index = 0; index < components.length; ++index) {
                String component = components[index];
                if (component.isEmpty()) {
                    return false;
                }

                if (component.equals(".") || component.equals("..")) {
                    return false;
                }

                // Compared ignoring case, so ".GIT" or ".Git" is rejected as well.
                if (component.equalsIgnoreCase(".git")) {
                    return false;
                }

                // Trailing dots or spaces are refused, e.g. "dir." or "name ".
                if (component.endsWith(".") || component.endsWith(" ")) {
                    return false;
                }

                for (int charIndex = 0; charIndex < component.length(); ++charIndex) {
                    char c = component.charAt(charIndex);
                    // Control characters 0–31 and DEL (127) are rejected anywhere in a component.
                    if (c <= 31 || c == 127) {
                        return false;
                    }

                    if (c == '\\') {
                        return false;
                    }

                    // Backslash and these characters are refused too, e.g. "a:b" or "x?".
                    if ("<>\"|?*:".indexOf(c) >= 0) {
                        return false;
                    }
                }
            }

            return true;
        }
    }

    /**
     * A tree with no entries has zero bytes of content; a new array is returned on each call.
     */
    public static byte[] getEmptyTreeContent() {
        return new byte[0];
    }

    /**
     * Returns null when either user.name or user.email is missing from config. The offset is the
     * system zone's offset at the current instant in minutes, e.g. a zone at +05:30 gives 19800 /
     * 60 = 330.
     */
    @Nullable
    public static CommandArgs createDefaultAuthor(Repository6 repository)
    throws AiConfigException {
        Repository config = repository.getConfig();
        String name = config.getString("user", (String) null, "name");
        if (name == null) {
            return null;
        } else {
            String email = config.getString("user", (String) null, "email");
            if (email == null) {
                return null;
            } else {
                Instant now = Instant.ofEpochMilli(System.currentTimeMillis());
                int offsetMinutes = ZoneId.systemDefault()
                                    .getRules()
                                    .getOffset(now)
                                    .getTotalSeconds() / 60;
                return CommandArgs.create(name, email, new Date(now.toEpochMilli()), offsetMinutes);
            }
        }
    }

    /**
     * Asks for the common dir of the layout rooted at dir, falling back to dir itself when the
     * layout cannot be built.
     */
    @NotNull
    public static Path resolveGitDirOrSelf(@NotNull Path dir, @NotNull FileSystemAccess context) {
        Path commonDir;
        try {
            if (false) {
                throw (StorageException) null;
            }
            commonDir = RepositoryLayout.forAdminDir(dir, (Path) null, context.getBaseDir()).getCommonDir();
        } catch (StorageException e) {
            return dir;
        }

        return commonDir;
    }

    /**
     * A null fetchMissing takes the provider's default. When fetching is off, the callable
     * receives a withPolicy view with the no-fetch variant of the current policy; that view shares
     * the original's stores and is not registered.
     */
    public static Object runWith(@NotNull Repository6 repository, @NotNull String description, @Nullable Boolean fetchMissing,
                                 @NotNull RepositoryCallable callable)
    throws RepositoryException {
        if (fetchMissing == null) {
            fetchMissing = defaultBoolProvider.get();
        }

        if (!fetchMissing) {
            repository = withPolicy(repository, OpenMode2.noFetch(repository.accessPolicy));
        }

        return callable.run(repository);
    }

    @Nullable
    public static RebaseStateType readSequencerState(Path adminDir) {
        Path todoFile = adminDir.resolve("sequencer/todo");
        if (!Files.isRegularFile(todoFile)) {
            return null;
        } else {
            List lines;
            try {
                lines = Files.readAllLines(todoFile);
            } catch (IOException e) {
                LOG.warn(e.getMessage());
                return null;
            }

            if (lines.size() < 1) {
                return null;
            } else {
                String command = (String) lines.get(0);
                int end = Strings.indexOfAny(command, " \t\r\n");
                // When the found index is below 1 the whole line is compared, so a line made of
                // the bare command still matches.
                if (end >= 1) {
                    command = command.substring(0, end);
                }

                if ("pick".equals(command)) {
                    return RebaseStateType.CHERRY_PICKING_COMMITTED;
                } else {
                    return "revert".equals(command) ? RebaseStateType.REVERTING_COMMITTED : null;
                }
            }
        }
    }

    /**
     * The cache is created before any store exists, so the factory receives an instance whose
     * store fields are still unset; stores come later from initStores or the copying code. Tracked
     * instances are registered with an exception whose message is the admin dir.
     */
    private Repository6(@NotNull RepositoryLayout layout, @NotNull OpenMode2 accessPolicy, @NotNull RepositoryCacheFactory factory,
                        @NotNull ThreadCheckedRepository threadGuard, @NotNull FileSystemAccess options, boolean tracked) {
        this.adminDir = layout.getAdminDir();
        this.accessPolicy = accessPolicy;
        this.options = options;
        this.tracked = tracked;
        this.layout = layout;
        this.cache = factory.create(this);
        this.factory = factory;
        this.threadGuard = threadGuard;
        if (tracked) {
            synchronized (OPEN_REPOSITORIES) {
                OPEN_REPOSITORIES.put(this, new Exception(this.adminDir.toString()));
            }
        }

    }

    /**
     * Only tracked instances may be closed; stores are released through the guard first and the
     * registry entry is removed last.
     */
    @Override
    public final void close() {
        Check.state(this.tracked);
        this.releaseResources();
        synchronized (OPEN_REPOSITORIES) {
            OPEN_REPOSITORIES.remove(this);
        }
    }

    public final CommitLabels getRefParser() {
        return this.layout.getIdParser();
    }

    @NotNull
    public final Path getGitDir() {
        return this.layout.getAdminDir();
    }

    @NotNull
    public final Path getCommonDir() {
        return this.layout.getCommonDir();
    }

    @Nullable
    public final Path getWorkTree() {
        return this.layout.getWorkTree();
    }

    /**
     * Unlike the path and policy getters around it, this one consults the thread guard before
     * returning.
     */
    public final FileSystemAccess getOptions() {
        this.getThreadGuard().run();
        return this.options;
    }

    @NotNull
    public final OpenMode2 getAccessPolicy() {
        return this.accessPolicy;
    }

    /**
     * Work tree for a non-bare repository, otherwise the admin dir.
     */
    public final Path getWorkTreeOrGitDir() {
        Path workTree = this.getWorkTree();
        return workTree != null ? workTree : this.getGitDir();
    }

    /**
     * Strict, non-lenient read through the object store; readCommitOrNull turns a missing object
     * into null, and hasCommit builds on that.
     */
    @NotNull
    public final CommitInfo readCommit(CommitId id)
    throws MissingObjectException {
        return this.readCommitFromCache(id, false, true);
    }

    @Nullable
    public final CommitInfo readCommitOrNull(CommitId id) {
        try {
            return this.readCommitFromCache(id, false, true);
        } catch (MissingObjectException e) {
            return null;
        }
    }

    @Nullable
    public final Commit2 readTreeOrNull(CommitId id) {
        try {
            return this.readTreeCached(id);
        } catch (MissingObjectException e) {
            return null;
        }
    }

    @NotNull
    public final Commit2 readTree(@NotNull CommitId id)
    throws MissingObjectException {
        return this.readTreeCached(id);
    }

    public final boolean hasCommit(@NotNull CommitId id) {
        return this.readCommitOrNull(id) != null;
    }

    /**
     * Peels through peelObject; when the object is missing the input id is returned unchanged
     * instead of failing, so a missing object looks like one that needed no peeling.
     */
    @NotNull
    public final CommitId peelToCommit(@NotNull CommitId id) {
        CommitId peeled;
        try {
            peeled = this.peelObject(id);
        } catch (MissingObjectException e) {
            return id;
        }

        return peeled;
    }

    @Nullable
    public final CommitId resolveHead() {
        return this.resolveRevision(BranchRef2.HEAD);
    }

    /**
     * Unlike resolveHead, returns the ref's object id without peeling.
     */
    @Nullable
    public final CommitId getHeadCommitOrNull() {
        Ref head = this.getRef("HEAD");
        return head != null ? head.getObjectId() : null;
    }

    @NotNull
    public final CommitId requireHead()
    throws RepositoryException {
        CommitId head = this.resolveHead();
        if (head == null) {
            throw new RepositoryException("Could not resolve HEAD.");
        } else {
            return head;
        }
    }

    /**
     * A CommitIdRef is returned as-is, without peeling or an existence check; any other revision
     * is treated as a BranchRef2, resolved by name and then peeled.
     */
    @Nullable
    public final CommitId resolveRevision(@NotNull Commitish revision) {
        if (revision instanceof CommitIdRef) {
            return ((CommitIdRef) revision).getCommitId();
        } else {
            return this.resolveRefToCommit(((BranchRef2) revision).getName());
        }
    }

    @NotNull
    public final CommitId requireRevision(@NotNull Commitish revision)
    throws RepositoryException {
        CommitId id = this.resolveRevision(revision);
        if (id == null) {
            throw new RepositoryException("Could not resolve commit '" + revision.getDisplayName() + "'.");
        } else {
            return id;
        }
    }

    /**
     * Maps a tree reference to a tree id: NONE gives null, a commit id or a commitish is read as a
     * commit to take its tree id, and anything else throws. An unresolvable commitish throws from
     * requireRevision.
     */
    @Nullable
    public final CommitId resolveTreeRef(@NotNull TreeRef treeRef)
    throws RepositoryException {
        if (treeRef == TreeRef.NONE) {
            return null;
        } else if (treeRef.getCommitId() != null) {
            return this.readTree(treeRef.getCommitId()).getTreeId();
        } else if (treeRef.getCommitish() != null) {
            return this.readTree(this.requireRevision(treeRef.getCommitish())).getTreeId();
        } else {
            throw new RepositoryException("Unknown tree ref " + treeRef);
        }
    }

    @NotNull
    public final Path requireWorkTree() {
        return Check.notNull(this.getWorkTree());
    }

    /**
     * The index is resolved against the admin dir from the layout, not the common dir.
     */
    @NotNull
    public final Path getIndexFile() {
        return this.getGitDir().resolve("index");
    }

    public final boolean isBare() {
        return this.getWorkTree() == null;
    }

    /**
     * Returns true as soon as any remote has remote.<name>.promisor set to true or has a
     * partialclonefilter value; the inner loop skips remotes with neither, and running out of
     * remotes returns false.
     */
    public final boolean hasPartialClone()
    throws AiConfigException {
        Repository config = this.getConfig();
        Iterator remotes = Joiner.asList(config.getSubsections("remote")).iterator();

        while (true) {
            String remote;
            do {
                if (!remotes.hasNext()) {
                    return false;
                }

                remote = (String) remotes.next();
            } while (!config.getBoolean("remote", remote, "promisor", false)
                    && config.getString("remote", remote, "partialclonefilter") == null);

            return true;
        }
    }

    /**
     * Three stages in order: return if all ids are already available; otherwise let the access
     * policy try to make them available; if that fails, recheck only the blobs and throw for the
     * first missing one, adding a hint when the repository is a partial clone. Reaching the end
     * means every blob was present after all, which is logged as a warning.
     */
    public final void ensureObjectsPresent(@NotNull Set ids)
    throws RepositoryException {
        if (OpenMode2.allAvailable(ids, this)) {
            return;
        }

        if (this.accessPolicy.ensureAvailable(ids, this)) {
            return;
        }

        Iterator blobs = Joiner.filter(ids, IdFilters.BLOB).iterator();

        while (blobs.hasNext()) {
            CommitId id = (CommitId) blobs.next();
            if (!this.isObjectPresent(id, (ObjectType) null)) {
                throw new RepositoryException("Missing blob " + id,
                                              this.hasPartialClone()
                                              ? "Not all objects (blobs) could be fetched from the server."
                                              : null);
            }
        }

        LOG.warn("Some objects were temporarily not present, but now they are.");
    }

    /**
     * Runs the callable on a snapshot that shares this instance's databases and config but has its
     * own object store with the default access policy. The snapshot's registration is removed even
     * if the callable throws; the shared stores are not closed here, since this instance still
     * uses them.
     */
    public final Object runIsolated(@NotNull RepositoryCallable callable)
    throws RepositoryException {
        Repository6 snapshot = this.createSnapshot();

        Object result;
        try {
            result = callable.run(snapshot);
        } finally {
            synchronized (OPEN_REPOSITORIES) {
                OPEN_REPOSITORIES.remove(snapshot);
            }
        }

        return result;
    }

    /**
     * Unlike createDefaultAuthor, does not check for a missing name or email and passes them
     * through as returned; the offset is the default zone's milliseconds at this date divided by
     * 60000, e.g. 3,600,000 ms gives 60 minutes.
     */
    public final CommandArgs createCurrentAuthor()
    throws AiConfigException {
        Repository config = this.getConfig();
        Date now = new Date();
        int offsetMinutes = TimeZone.getDefault().getOffset(now.getTime()) / 60000;
        return new CommandArgs(config.getString("user", (String) null, "name"), config.getString("user", (String) null, "email"), now, offsetMinutes);
    }

    /**
     * Closes and reopens all stores on a freshly built layout, then puts the instance back in the
     * registry; put replaces any earlier entry for this key, so the recorded origin becomes this
     * call's stack.
     */
    public final void retrack() {
        this.reloadAdminLayout();
        synchronized (OPEN_REPOSITORIES) {
            OPEN_REPOSITORIES.put(this, new Exception(this.adminDir.toString()));
        }
    }

    @NotNull
    public RepositoryLayout getAdminLayout() {
        return this.layout;
    }

    /**
     * The guard is consulted before the walk state is created over the current object store.
     */
    @NotNull
    public CommitWalker newCommitWalker() {
        this.threadGuard.run();
        ObjectWalkState state = new ObjectWalkState(this.objectStore);
        return new GuardedCommitWalker(state, this, this.threadGuard);
    }

    /**
     * Null ids are dropped before walking, e.g. (a, null, b) walks [a, b]; an empty or all-null
     * argument list gives an empty array.
     */
    @NotNull
    public EntryWalker newRevisionWalker(boolean sorted, CommitId... ids) {
        this.threadGuard.run();
        return new MultiTreeWalker(Arrays.stream(ids).filter((id) -> {
            return id != null;
        }).toArray((size) -> {
            return new CommitId[size];
        }), this.objectStore, sorted, false, this.layout.getIdParser(), this.threadGuard);
    }

    @NotNull
    public TreeSource newTreeWalker(@NotNull CommitId id) {
        return new TreeWalkTask(id, this.objectStore, 16, this.layout.getIdParser(), this.threadGuard);
    }

    /**
     * Makes sure the object is present, possibly through the access policy, before opening it, so
     * a missing blob surfaces as the RepositoryException from ensureObjectsPresent.
     */
    @Nullable
    public Object readObjectWith(CommitId id, @NotNull StreamConsumer consumer)
    throws RepositoryException {
        this.threadGuard.run();
        this.ensureObjectsPresent(Collections.singleton(id));
        return this.objectStore.open(id, ReadMode.DEFAULT).read(consumer);
    }

    /**
     * Queries the object database directly, bypassing the object store; ensureObjectsPresent calls
     * this with a null type.
     */
    public boolean isObjectPresent(@NotNull CommitId id, @Nullable ObjectType type)
    throws StorageException {
        this.threadGuard.run();
        return this.objectStore.getDatabase().contains(id, type);
    }

    public long getObjectSize(@NotNull CommitId id)
    throws StorageException {
        this.threadGuard.run();
        return this.objectStore.getSize(id);
    }

    @NotNull
    public ObjectStream openObject(@NotNull CommitId id)
    throws MissingObjectException {
        return this.openObjectWith(id, ReadMode.DEFAULT);
    }

    /**
     * The loaded object is wrapped together with this repository in a GuardedObjectStream.
     */
    @NotNull
    public ObjectStream openObjectWith(@NotNull CommitId id, @NotNull ReadMode mode)
    throws MissingObjectException {
        this.threadGuard.run();
        LoadedObject object = this.objectStore.open(id, mode);
        return new GuardedObjectStream(this, object);
    }

    @Nullable
    public TreeEntry lookupEntry(@NotNull RelativePath path, boolean ignoreCase, @NotNull CommitId treeId, boolean lenient)
    throws CorruptObjectException, MissingObjectException {
        this.threadGuard.run();
        return TreeLookup.lookup(path, RelativePath.ROOT, ignoreCase, lenient, treeId, new TreeLookupOptions(16, this.layout.getIdParser()), this.objectStore);
    }

    /**
     * Passes suppliers rather than values, so each object source and the guard are obtained only
     * when the iterator asks for them; config is fetched, and thereby refreshed, once here.
     */
    @NotNull
    public PackIterator newPackIterator(int limit, int depth)
    throws AiConfigException {
        this.threadGuard.run();
        return new PackIterator(() -> {
            return new RepositoryObjectSource(this);
        }, this.getConfig(), limit, depth, () -> {
            return this.threadGuard;
        });
    }

    /**
     * With useObjectStore false the commit is read through a DirectObjectSource over the object
     * database, bypassing the object store and its access policy.
     */
    @NotNull
    public CommitInfo readCommitFromCache(CommitId id, boolean lenient, boolean useObjectStore)
    throws MissingObjectException {
        this.threadGuard.run();
        return this.commitReader.readCommitInfo(id, useObjectStore ? this.objectStore : new DirectObjectSource(this.objectDb), lenient);
    }

    @NotNull
    public Commit2 readTreeCached(CommitId id)
    throws MissingObjectException {
        this.threadGuard.run();
        return this.commitReader.readCommit(id, this.objectStore, false);
    }

    @NotNull
    public TagInfo readTagObject(@NotNull CommitId id)
    throws CorruptObjectException, InvalidObjectException, ObjectParseException, MissingObjectException {
        this.threadGuard.run();
        return this.commitReader.readTag(id, this.objectStore);
    }

    /**
     * Peels by reading commit info for id through the object store and returning that commit's id.
     */
    @NotNull
    public CommitId peelObject(@NotNull CommitId id)
    throws MissingObjectException {
        this.threadGuard.run();
        return this.commitReader.readCommitInfo(id, this.objectStore, false).getId();
    }

    /**
     * Example: "abc" searches by "ab" and keeps only ids whose hex starts with "abc". Matches are
     * added to the caller's set, so duplicates collapse and earlier contents are kept.
     */
    public void collectCommitsByPrefix(@NotNull String prefix, @NotNull Set matches)
    throws StorageException {
        this.threadGuard.run();
        int length = prefix.length();
        // lookup works on whole bytes; an odd trailing digit is checked on the results
        String evenPrefix = length % 2 == 1 ? prefix.substring(0, length - 1) : prefix;
        this.objectDb.forEachMatching(IdPrefix.parse(evenPrefix), (object) -> {
            CommitId id = object;
            if (id.toHexString().startsWith(prefix)) {
                matches.add(id);
            }

        });
    }

    /**
     * Loads the shallow commit set afresh from the git dir on every call rather than reusing the
     * commit reader's copy.
     */
    @NotNull
    public Set listPackedCommits() {
        this.threadGuard.run();
        ShallowCommits shallow = ShallowCommits.load(this.getGitDir(), this.getRefParser());
        return shallow.getCommits();
    }

    /**
     * The id is the hash of the blob content; after the insert, retrack rebuilds the stores so
     * later reads go through freshly opened ones. Unlike writeTree and writeCommit, no existence
     * check precedes the insert.
     */
    @NotNull
    public CommitId writeBlob(byte[] content)
    throws RepositoryException {
        this.threadGuard.run();
        CommitId id = ObjectHasher.hash(ObjectType.blob, content, this.layout.getIdParser());
        LoadedObject object = new LoadedObject(id, content.length, content, null, this.threadGuard);
        this.objectDb.insert(object);
        this.retrack();
        return id;
    }

    /**
     * Entries are appended in list order, each a triple whose first part is the name bytes, second
     * the id and third the file mode; ordering is left to the caller. The tree is inserted only
     * when its hash is not already stored, so writing the same tree twice returns the same id
     * without a second insert or retrack.
     */
    @NotNull
    public CommitId writeTree(List entries)
    throws RepositoryException {
        this.threadGuard.run();
        TreeFormatter formatter = new TreeFormatter(this.layout.getIdParser());

        BootConfig entry;
        // The update clause appends the entry the loop body has just fetched, so each entry is
        // appended right after it is read.
        for (Iterator iterator = entries.iterator(); iterator.hasNext();
                formatter.append((byte[]) entry.first, (FileModeType) entry.third, (CommitId) entry.second)) {
            entry = (BootConfig) iterator.next();
        }

        byte[] content = formatter.toByteArray();
        CommitId id = ObjectHasher.hash(ObjectType.tree, content, this.layout.getIdParser());
        if (this.objectDb.contains(id, ObjectType.tree)) {
            return id;
        } else {
            RawObject object = new RawObject(id, ObjectType.tree, content);
            this.objectDb.insert(object);
            this.retrack();
            return id;
        }
    }

    /**
     * A missing author or committer defaults to user.name and user.email from config; if either is
     * still null the commit is refused. Content that hashes to an existing commit returns that id
     * without writing. The parents list is copied before formatting.
     */
    @NotNull
    public CommitId writeCommit(@NotNull CommitId treeId, @NotNull List parents, @Nullable CommandArgs author, @Nullable CommandArgs committer, @NotNull String message)
    throws RepositoryException {
        this.threadGuard.run();
        if (author == null) {
            author = createDefaultAuthor(this);
        }

        if (committer == null) {
            committer = createDefaultAuthor(this);
        }

        if (author != null && committer != null) {
            CommitFormatter formatter = new CommitFormatter();
            byte[] content = formatter.format(treeId, new ArrayList(parents), author, committer, message);
            CommitId id = ObjectHasher.hash(ObjectType.commit, content, this.layout.getIdParser());
            if (this.objectDb.contains(id, ObjectType.commit)) {
                return id;
            } else {
                RawObject object = new RawObject(id, ObjectType.commit, content);
                this.objectDb.insert(object);
                this.retrack();
                return id;
            }
        } else {
            throw new RepositoryException("user.name and/or user.email configuration is missing");
        }
    }

    /**
     * Returns a new list holding the refs from one full read of the ref database.
     */
    @NotNull
    public List listRefs()
    throws StorageException {
        this.threadGuard.run();
        RefDatabaseState snapshot = this.refDb.readAll();
        return new ArrayList(snapshot.refs);
    }

    public Ref getRef(@NotNull String name) {
        return this.refDb.findRef(name);
    }

    /**
     * Direct refs are delivered while the database is iterated; symbolic ones are collected and
     * delivered afterwards with their target read separately, so every direct ref reaches
     * refConsumer before any symbolic ref reaches symbolicConsumer. Every record must start with
     * prefix, enforced by Check.state.
     */
    public void forEachRef(@NotNull String prefix, @NotNull BiConsumer refConsumer, BiConsumer symbolicConsumer)
    throws StorageException {
        this.threadGuard.run();
        List symbolicRefs = new ArrayList();
        this.refDb.forEach(prefix, true, (record) -> {
            Check.state(record.getName().startsWith(prefix));
            BranchRef2 ref = BranchRef2.of(record.getName());
            if (record.isSymbolic()) {
                symbolicRefs.add(record);
            } else {
                refConsumer.accept(ref, record.getObjectId());
            }

        });
        Iterator iterator = symbolicRefs.iterator();

        while (iterator.hasNext()) {
            RefRecord record = (RefRecord) iterator.next();
            symbolicConsumer.accept(BranchRef2.of(record.getName()), this.refDb.readSymbolicTarget(record.getName()));
        }

    }

    /**
     * Three outcomes: no HEAD gives no commit and, when resolveUnborn is set, the ref HEAD
     * symbolically names; a symbolic HEAD pointing at another ref gives that branch and its peeled
     * commit; otherwise HEAD is detached and its raw object id is returned with no branch.
     */
    @NotNull
    public final ChangeBatch getHeadRef(boolean resolveUnborn)
    throws StorageException {
        Ref head = this.getRef("HEAD");
        if (head == null) {
            return new ChangeBatch(resolveUnborn ? this.refDb.readSymbolicTarget("HEAD") : null, (CommitId) null);
        } else {
            Ref target = head.getTarget();
            if (head.isSymbolic() && !target.equals(head)) {
                String name = target.getName();
                CommitId id = this.peelToCommit(target.getObjectId());
                return new ChangeBatch(BranchRef2.of(name), id);
            } else {
                return new ChangeBatch((BranchRef2) null, target.getObjectId());
            }
        }
    }

    /**
     * A missing reflog is logged and yields an empty list; otherwise the second part holds
     * messages, each logged as a warning, and the first part the entries returned.
     */
    @NotNull
    public List getReflog(String refName, boolean followSymbolic) {
        ChangeBatch reflog = this.refDb.readReflog(refName, followSymbolic);
        if (reflog == null) {
            LOG.warn("No reflog for " + refName);
            return Collections.emptyList();
        } else {
            Iterator messages = ((List) reflog.second).iterator();

            while (messages.hasNext()) {
                String message = (String) messages.next();
                LOG.warn(message);
            }

            return (List) reflog.first;
        }
    }

    /**
     * Refreshes the config before each return, so callers see on-disk changes; withPolicy views
     * and snapshots share this same config object.
     */
    @NotNull
    public Repository getConfig()
    throws AiConfigException {
        this.config.refresh();
        return this.config;
    }

    /**
     * Checks are ordered and the first match wins: rebase markers come first,
     * rebase-merge/interactive is tested before plain rebase-merge, then merge, bisect,
     * cherry-pick, revert and finally an unfinished sequencer. A bare repository always reports no
     * state.
     */
    @Nullable
    public RebaseStateType getInProgressState() {
        Path workTree = this.layout.getWorkTree();
        if (workTree == null) {
            return null;
        } else {
            Path admin = this.layout.getAdminDir();
            // Any of the rebase-apply paths yields REBASING_REBASING. CHERRY_PICK_HEAD and
            // REVERT_HEAD are looked up as refs when the ref database is a reftable and as files
            // otherwise.
            return Files.exists(workTree.resolve(".dotest"))
                   ? RebaseStateType.REBASING_REBASING
                   : (pathExists(admin, ".dotest-merge")
                      ? RebaseStateType.REBASING_INTERACTIVE
                      : (!pathExists(admin, "rebase-apply/rebasing") && !pathExists(admin, "rebase-apply/applying") && !pathExists(admin, "rebase-apply")
                         ? (pathExists(admin, "rebase-merge/interactive")
                            ? RebaseStateType.REBASING_INTERACTIVE
                            : (pathExists(admin, "rebase-merge")
                               ? RebaseStateType.REBASING_MERGE
                               : (pathExists(admin, "MERGE_HEAD")
                                  ? RebaseStateType.MERGING
                                  : (pathExists(admin, "BISECT_LOG")
                                     ? RebaseStateType.BISECTING
                                     : (refOrFileExists(admin, "CHERRY_PICK_HEAD", this.refDb)
                                        ? RebaseStateType.CHERRY_PICKING
                                        : (refOrFileExists(admin, "REVERT_HEAD", this.refDb)
                                           ? RebaseStateType.REVERTING
                                           : (pathExists(admin, "sequencer/todo")
                                              ? readSequencerState(admin)
                                              : null)))))))
                         : RebaseStateType.REBASING_REBASING));
        }
    }

    /**
     * Returns each MERGE_HEAD line parsed and peeled, in file order; with includeOrigHead the
     * ORIG_HEAD commit, when that file exists, is inserted first. Without a MERGE_HEAD file the
     * list is empty whatever ORIG_HEAD holds.
     */
    @NotNull
    public List getMergeHeads(boolean includeOrigHead)
    throws StorageException {
        Path admin = this.layout.getAdminDir();
        Path mergeHeadFile = admin.resolve("MERGE_HEAD");
        if (!Files.isRegularFile(mergeHeadFile)) {
            return Collections.emptyList();
        } else {
            ArrayList heads = new ArrayList();
            String[] lines = RepositoryLayout.readFile(mergeHeadFile, true).split("\n");
            CommitLabels parser = this.getRefParser();
            String[] lineArray = lines;
            int count = lines.length;

            for (int index = 0; index < count; ++index) {
                String line = lineArray[index];
                heads.add(this.peelToCommit(parser.parseId(line)));
            }

            if (includeOrigHead) {
                Path origHeadFile = admin.resolve("ORIG_HEAD");
                if (Files.isRegularFile(origHeadFile)) {
                    heads.add(0, this.peelToCommit(parser.parseId(RepositoryLayout.readFile(origHeadFile, true))));
                }
            }

            return heads;
        }
    }

    /**
     * Hooks are looked up under the common dir; a hook that exists but is not executable is
     * reported as null.
     */
    @Nullable
    public Path getHookPath(@NotNull String hookName) {
        Path hook = this.layout.getCommonDir().resolve("hooks").resolve(hookName);
        return Files.isExecutable(hook) ? hook : null;
    }

    @NotNull
    public RefStore getRefStore() {
        return this.refStore;
    }

    public void syncWorktrees()
    throws AiConfigException, StorageException {
        this.worktrees.sync();
    }

    /**
     * Consults the guard, closes the stores, then marks the guard closed; withPolicy views share
     * both the stores and this guard.
     */
    public void releaseResources() {
        this.threadGuard.run();
        this.closeStores();
        this.threadGuard.markClosed();
    }

    @NotNull
    protected ThreadCheckedRepository getThreadGuard() {
        return this.threadGuard;
    }

    /**
     * Taken from a full ref database read, not from the layout value that checkFormatVersion
     * tests.
     */
    @Nullable
    public Integer getRepositoryFormatVersion()
    throws StorageException {
        this.threadGuard.run();
        return this.refDb.readAll().version;
    }

    /**
     * Stores are closed before the layout is replaced and reopened afterwards, so no store
     * outlives the layout it was built from.
     */
    private void reloadAdminLayout() {
        this.threadGuard.run();
        this.closeStores();
        this.layout = RepositoryLayout.forAdminDir(this.layout.getAdminDir(), this.layout.getDotGitPath(), this.layout.getBaseDir());
        this.initStores();
    }

    /**
     * Shares the ref store, object database, ref database, config and commit reader with this
     * instance; only the object store is new, built with the default access policy over the shared
     * database. The constructor registers the snapshot when this instance is tracked.
     */
    @NotNull
    private Repository6 createSnapshot() {
        Repository6 snapshot = new Repository6(this.layout, OpenMode2.DEFAULT, this.factory, this.threadGuard, this.options, this.tracked);
        snapshot.refStore = this.refStore;
        snapshot.objectDb = this.objectDb;
        snapshot.objectStore = new ObjectStore(this.objectDb, OpenMode2.DEFAULT, this);
        snapshot.refDb = this.refDb;
        snapshot.config = this.config;
        snapshot.commitReader = this.commitReader;
        return snapshot;
    }

    /**
     * Missing refs give null; found refs are peeled, and a ref whose object is missing returns its
     * id unpeeled.
     */
    @Nullable
    private CommitId resolveRefToCommit(@NotNull String refName) {
        Ref ref = this.getRef(refName);
        if (ref == null) {
            return null;
        } else {
            return this.peelToCommit(ref.getObjectId());
        }
    }

    /**
     * Build order follows the dependencies: the ref database first, the ref store over it, the
     * object database using the ref store, the object store applying the access policy, then
     * config, worktrees and the commit reader. The ref change callback forwards to the cache with
     * this instance. The tag reader yields null for ids not present as tags. The format check runs
     * last, once every store exists.
     */
    private void initStores() {
        this.refDb = RefDatabase.open(RepositoryLayout.getRefFormat(this.layout), this.layout.getAdminDir(), (path, changed, parser) -> {
            return this.cache.onRefsChanged(this, changed);
        }, this.getRefParser());
        this.refStore = RefStore.create(this.refDb, this.getRefParser());
        this.objectDb = new ObjectDatabase(ObjectDatabase.objectsDir(this.layout.getCommonDir()), this.refStore, this.getRefParser(), this.threadGuard);
        this.objectStore = new ObjectStore(this.objectDb, this.accessPolicy, this);
        this.config = RepositoryConfig.load(this.layout.getCommonDir(), this.options);
        this.worktrees = new Worktrees(this.layout, this.config, this.objectDb, this.refDb);
        this.commitReader = new CommitReader(ShallowCommits.load(this.layout.getAdminDir(), this.getRefParser()), this.worktrees, this.layout.getIdParser());
        this.refStore.setTagReader(id -> this.isObjectPresent(id, ObjectType.tag) ? this.readTagObject(id) : null);
        this.checkFormatVersion();
    }

    /**
     * Versions 0 and 1 pass and anything higher throws. The StorageException goes out through
     * rethrowUnchecked, so initStores needs no throws clause.
     */
    private void checkFormatVersion() {
        try {
            int version = Check.notNull(this.layout.getFormatVersion());
            if (version > 1) {
                throw new StorageException("Unknown repository format \"" + version + "\"; expected \"0\"");
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Calling it twice is allowed: after the first call objectStore is null, and the checks
     * confirm the object and ref databases were cleared with it.
     */
    private void closeStores() {
        if (this.objectStore == null) {
            Check.state(this.objectDb == null);
            Check.state(this.refDb == null);
        } else {
            this.objectStore.dispose();
            this.objectStore = null;
            this.objectDb = null;
            this.refDb.close();
            this.refDb = null;
        }
    }

    /**
     * A work tree takes precedence; without one, adminDir is required and Check.notNull rejects
     * null.
     */
    @NotNull
    private static RepositoryLayout createLayout(@Nullable Path workTree, @Nullable Path adminDir, @NotNull FileSystemAccess context) {
        RepositoryLayout layout = workTree != null
                                  ? RepositoryLayout.forWorkTree(workTree, context.getBaseDir())
                                  : RepositoryLayout.forAdminDir(Check.notNull(adminDir), (Path) null, context.getBaseDir());
        return layout;
    }

    private static boolean hasObjectsDirectory(@NotNull RepositoryLayout layout) {
        Path objectsDir = ObjectDatabase.objectsDir(layout.getCommonDir());
        return Files.isDirectory(objectsDir);
    }

    /**
     * Gitlink entries, which name a submodule commit, hand the commit's hex id as UTF-8 bytes to
     * the consumer instead of object content; tree entries count as not found; every other mode
     * reads the object. required decides whether not found throws or returns null.
     */
    @Nullable
    private static Object readFileFromCommit(@NotNull RelativePath path, @NotNull CommitId treeId,
                                             @NotNull Repository6 repository, @NotNull StreamConsumer consumer, boolean required)
    throws RepositoryException {
        ChangeBatch entry = lookupTreeEntry(path, treeId, repository);
        if (entry == null) {
            if (required) {
                throw new RepositoryException("File '" + path + "' not found in commit tree " + treeId);
            } else {
                return null;
            }
        } else {
            CommitId id = (CommitId) entry.first;
            FileModeType mode = (FileModeType) entry.second;
            if (mode == FileModeType.GITLINK) {
                ByteArrayInputStream stream = new ByteArrayInputStream(id.toHexString().getBytes(StandardCharsets.UTF_8));
                return consumer.consume(stream);
            } else if (mode == FileModeType.TREE) {
                if (required) {
                    throw new RepositoryException("File '" + path + "' not found in commit tree " + treeId);
                } else {
                    return null;
                }
            } else {
                return repository.readObjectWith(id, consumer);
            }
        }
    }

    /**
     * With a reftable ref database the name is looked up as a ref; otherwise a file of that name
     * must exist in dir.
     */
    private static boolean refOrFileExists(Path dir, String name, @NotNull RefDatabase refs) {
        return refs.isRefTable() ? refs.findRef(name) != null : Files.exists(dir.resolve(name));
    }

    private static boolean pathExists(Path dir, String name) {
        return Files.exists(dir.resolve(name));
    }

    /**
     * Erasure makes the cast to T unchecked, so any Throwable, checked or not, is thrown without
     * being declared; the RuntimeException return type lets callers write throw in front, and the
     * method never actually returns.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
