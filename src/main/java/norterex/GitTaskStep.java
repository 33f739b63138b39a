package norterex;

import org.jetbrains.annotations.NotNull;

/** Runs a graph refresh's git task and then shows its result; answers how the reveal went. */
@FunctionalInterface
public interface GitTaskStep {
    @NotNull
    RevelationStatus apply(@NotNull ProgressTask gitTask, @NotNull Action3 action, @NotNull CancelToken cancelToken) throws RepositoryException;
}
