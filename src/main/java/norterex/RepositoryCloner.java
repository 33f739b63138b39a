package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Clones a repository into a tab of a standard window (StandardView.cloneRepository; CloneOpener runs the clone).
 * CloneHandler also has getStore, createNoOpCallback, attachListener, createSession and cloneRepository(EventSource);
 * they join this interface with their types (DataStore, PathCallback, TaskListener, Session, EventSource).
 */
public interface RepositoryCloner {
    @NotNull
    ProgressSink getProgressContext();

    @NotNull
    ErrorReporter getProgress();

    /** The clone is done: the tab shows the repository as an opened one. */
    void reloadTab(@NotNull Repository5 newRepo);

    DisposableTarget createProgressHandler();
}
