package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Clones a repository into a tab of a standard window (StandardView.cloneRepository; CloneOpener runs the clone).
 * CloneHandler also has createNoOpCallback, attachListener and cloneRepository(EventSource); they join this interface
 * with their types (PathCallback, TaskListener, EventSource).
 */
public interface RepositoryCloner extends SessionProvider {
    @NotNull
    ProgressSink getProgressContext();

    /** The clone is done: the tab shows the repository as an opened one. */
    void reloadTab(@NotNull Repository5 newRepo);

    DisposableTarget createProgressHandler();

    /** The clone as the tab shows it: running, then done (the cloning tab makes way for the repository's). */
    @NotNull
    CloneOperation cloneRepository();
}
