package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A git task on one repository (pull, fetch): it holds the repository's lock while it runs, opens the repository for
 * commands and hands it, with the task's output and progress, to {@link #execute}.
 */
public abstract class RepositoryTask implements LockingTask {
    private static final Logger log = LoggerFactory.getLogger("norterex.std.task");

    @NotNull
    private final ObjectReader reader;

    protected RepositoryTask(@NotNull ObjectReader reader) {
        this.reader = reader;
    }

    @NotNull
    @Override
    public Set getLockedResources() {
        return Set.of(reader instanceof ConversationRef repository ? repository.getLockKey() : reader.getPath());
    }

    @Nullable
    @Override
    public final EdtTask execute(@NotNull ClientEnvironmentFactory host, @NotNull TaskContext context, @NotNull ProgressMonitor monitor,
                                 @NotNull Action3 progress, @NotNull CancelToken cancel) throws RepositoryException {
        final TreeKey root = new TreeKey() {
            @NotNull
            @Override
            public ObjectReader getReader() {
                return reader;
            }

            @NotNull
            @Override
            public RelativePath getPath() {
                return RelativePath.ROOT;
            }

            @Override
            public String toString() {
                return getName();
            }
        };
        try (Repository7 repository = host.createClientEnvironment(new RepositoryLocation(reader.getPath()))) {
            return execute(root, repository, new ExecutionScope(context.getWorkflowLog(), progress), monitor, progress, cancel);
        }
    }

    @Nullable
    protected abstract EdtTask execute(@NotNull TreeKey root, @NotNull Repository7 repository, @NotNull ExecutionScope scope,
                                       @NotNull ProgressMonitor trace, @NotNull Action3 progress, @NotNull CancelToken cancel)
            throws RepositoryException;

    /** Notes in the log which step of the task runs in which repository. */
    protected void logStep(@NotNull String step, @NotNull Repository7 repository) {
        log.info(getClass().getSimpleName() + ": " + step + " in " + repository.getConfig().getWorkTree());
    }

    /** Whether the task may be cancelled while it runs (and the caller waits for its result or not). */
    public boolean isCancellable(boolean willWaitForResult) {
        return true;
    }
}
