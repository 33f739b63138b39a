package norterex;

import org.jetbrains.annotations.NotNull;

/** Clones a repository into a tab of a standard window (StandardView.cloneRepository). */
public interface RepositoryCloner {
    @NotNull
    ProgressSink getProgressContext();

    @NotNull
    DataStore getStore();

    @NotNull
    PathCallback createNoOpCallback();

    @NotNull
    ErrorReporter getProgress();

    void attachListener(@NotNull TaskListener listener);

    @NotNull
    Session createSession(boolean reuse);

    CloneOperation cloneRepository(EventSource eventSource);

    /** The clone is done: the tab shows the repository as an opened one. */
    void reloadTab(@NotNull Repository5 newRepo);

    DisposableTarget createProgressHandler();
}
