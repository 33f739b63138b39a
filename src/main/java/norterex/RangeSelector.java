package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A background task of a repository that works out commits to select in its graph; the UI part it returns selects them. */
abstract class RangeSelector extends RepositoryTask {
    @NotNull
    final ObjectReader reader;

    protected RangeSelector(@NotNull ObjectReader reader) {
        super(reader);
        this.reader = reader;
    }

    @Nullable
    public abstract EdtTask run(@NotNull RepositoryScope repositoryHandle, @NotNull CancelToken cancel, @NotNull ProgressMonitor action,
                                @NotNull ErrorReporter context) throws RepositoryException;

    @Nullable
    @Override
    protected EdtTask execute(@NotNull TreeKey root, @NotNull Repository7 repository, @NotNull ExecutionScope scope, @NotNull ProgressMonitor trace,
                              @NotNull Action3 progress, @NotNull CancelToken cancel) throws RepositoryException {
        return run(repository::getConfig, cancel, trace, Cleanup.getErrorReporter());
    }
}
