package norterex;

import java.nio.file.Path;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.miratra.norterex.AppContext;

/**
 * A part of a repository's model that is refreshed in the background after the model itself, such as its pull requests or
 * CI states. The state a step prepares in the UI thread is handed to its refresh.
 */
interface RefreshStep<S> {
    @NotNull
    String name();

    /** The state the refresh works with; null when the step has nothing to refresh for the model. */
    @Nullable
    S createState(@NotNull RepoModel model, @NotNull AppContext context);

    /**
     * Refreshes the model; the result pairs the new model with whether the step has to run again, or is null when nothing
     * changed.
     */
    @Nullable
    ChangeBatch refresh(RepoModel model, S state, RefreshRequest request, @NotNull Progress progress) throws RepositoryException;

    /** The changed paths that still require a refresh of the model while this step runs; {@code complete} when they are all. */
    @NotNull
    Set<Path> filterPaths(Set<Path> paths, boolean complete);
}
