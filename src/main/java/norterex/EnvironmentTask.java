package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A task of an action that runs on a repository's git environment ({@link ActionEvent.Runner#submit(EnvironmentTask, TaskLabel)}):
 * it gets the repository's top folder, its environment, where git's output goes and its progress; what it returns runs
 * on the UI thread afterwards.
 */
abstract class EnvironmentTask {
    @NotNull
    final ObjectReader repository;

    protected EnvironmentTask(@NotNull ObjectReader repository) {
        this.repository = repository;
    }

    @Nullable
    protected abstract EdtTask execute(@NotNull TreeKey root, @NotNull Repository7 environment, @NotNull ExecutionScope scope,
                                       @NotNull ProgressMonitor monitor, @NotNull Action3 progress, @NotNull CancelToken cancel)
            throws RepositoryException;
}
