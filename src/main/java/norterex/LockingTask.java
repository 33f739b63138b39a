package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A git task that holds locks on its resources (repository lock keys) while it runs; its result runs in the EDT. */
public interface LockingTask {
    @NotNull Set getLockedResources();

    @Nullable EdtTask execute(@NotNull ClientEnvironmentFactory host, @NotNull TaskContext context, @NotNull ProgressMonitor monitor,
                              @NotNull Action3 progress, @NotNull CancelToken cancel) throws RepositoryException;
}
