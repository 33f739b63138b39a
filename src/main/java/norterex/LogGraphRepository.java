package norterex;

import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A repository as the log view (LogGraphView) shows it: its log cache, made once in the background before the
 * view is built, the roots its log starts from (HEAD and the local branches, with the remote branches they track while the
 * view settings include them, as the repository has them at each read) and the checked-out branch the view's colourings read.
 */
public final class LogGraphRepository implements GraphRepository, GraphSettings {
    @NotNull
    private final LogCache nodeCache;
    @NotNull
    private final LogRoots logRoots;

    private LogGraphRepository(@NotNull LogCache nodeCache, @NotNull LogRoots logRoots) {
        this.nodeCache = nodeCache;
        this.logRoots = logRoots;
    }

    /** Reads the repository at the path and makes its log cache for the path's log; runs in a background thread. */
    @NotNull
    public static LogGraphRepository open(@NotNull Path path, @NotNull RelativePath logPath, @NotNull ClientEnvironmentFactory environments,
                                          @NotNull BooleanSupplier includeTracked, @NotNull BooleanSupplier workingTree, @NotNull StatLogger statLogger, @NotNull CancelToken cancel)
        throws RepositoryException {
        Cleanup.assertNotUiThread();
        final ConversationRef root = ConversationRef.rootFor(path, FileSystemAccess.create(null, null), OpenMode2.DEFAULT);
        final LogCache cache;
        try (Repository7 environment = environments.createClientEnvironment(root)) {
            final GraphConfig config = GraphConfigs.getInstance().forLayout(environment.getConfig().getRepository().getAdminLayout());
            // a path's log brings its context up to date with the repository when the cache reads it again
            cache = LogCache.create(root, false, logPath.isRoot() ? LogMode.STANDARD : LogMode.FILE_HISTORY,
                                    (context, repositoryConfig, initial, force) -> context.layout = ConversationRef.update(context.layout, repositoryConfig),
                                    logPath, null, true, environment, config, new WorkingTreeNode.Reader(path, environments, workingTree), statLogger, ThreadExecutor.DIRECT, null, cancel);
        }
        // HEAD; at each read, the local branches and, while the view settings include them, the remote branches they track
        return new LogGraphRepository(cache, new LogRoots(RootSet.of(Set.of(BranchRef2.HEAD)), refs -> {
            final Set<BranchRef2> shown = new LinkedHashSet<>();
            for (BranchRef2 ref : refs.getMap().keySet()) {
                if (ref.isLocalBranch()) {
                    shown.add(ref);
                }
            }
            if (includeTracked.getAsBoolean()) {
                for (BranchRef2 remote : refs.getRefRelations().values()) {
                    if (refs.getMap().containsKey(remote)) {
                        shown.add(remote);
                    }
                }
            }
            return shown;
        }));
    }

    @Nullable
    @Override
    public synchronized LogCache getNodeCache() {
        return nodeCache;
    }

    @Nullable
    @Override
    public synchronized LogRoots getLogRoots() {
        return logRoots;
    }

    /** The nodes of the graph the cache shows now. */
    @Nullable
    @Override
    public synchronized GraphSnapshot getSnapshot() {
        return nodeCache.getGraph().getNodeFactory();
    }

    /** The checked-out branch of the log's last read, without the branch it tracks (the log's data has no upstream). */
    @Nullable
    @Override
    public BranchSnapshot getCurrentBranch() {
        final BranchRef2 head = nodeCache.getLog().getHead();
        return head != null && head.isLocalBranch() ? BranchSnapshot.create(head, null, true, null, null) : null;
    }

    /** No status marks: the program has no setting that turns the graph's status colours on. */
    @NotNull
    @Override
    public StatusSettings getStatusSettings() {
        return () -> false;
    }
}
