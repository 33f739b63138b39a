package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A git task on one repository whose problems along the way are reported without stopping it (SetWorkingTreeTask):
 * the program's {@link RepositoryTask}, its scope handed to the task as a {@link Reporter}.
 */
abstract class AbstractTask extends RepositoryTask {
    protected final Logger log = LoggerFactory.getLogger("norterex.std.task");

    protected AbstractTask(@NotNull ObjectReader repository) {
        super(repository);
    }

    @Nullable
    @Override
    protected final EdtTask execute(@NotNull TreeKey root, @NotNull Repository7 repository, @NotNull ExecutionScope scope,
                                    @NotNull ProgressMonitor trace, @NotNull Action3 progress, @NotNull CancelToken cancel)
            throws RepositoryException {
        return execute(root, repository, new Reporter(scope), trace, progress, cancel);
    }

    @Nullable
    protected abstract EdtTask execute(@NotNull TreeKey key, @NotNull Repository7 repo, @NotNull Reporter reporter,
                                       @NotNull ProgressMonitor monitor, @NotNull Action3 action, @NotNull CancelToken cancel)
            throws RepositoryException;
}
