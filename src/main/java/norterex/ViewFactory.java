package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A command given to a repository tab's command runner: it runs off the UI thread, opening the repositories it works
 * on with the client factory and telling its progress, and returns what then runs on the UI thread (null for nothing).
 */
public interface ViewFactory {
    @Nullable
    EdtTask run(@NotNull ClientEnvironmentFactory clientFactory, @NotNull Action3 progress, @NotNull CancelToken cancel,
                @NotNull ErrorReporter errorReporter) throws RepositoryException;
}
