package norterex;

import org.jetbrains.annotations.NotNull;

/** Initializes a new repository in a tab of a standard window (StandardView.initializeRepository). */
public interface RepositoryInitializer {
    @NotNull
    ProgressSink getProgressContext();

    void attachListener(@NotNull TaskListener listener);

    InitOperation initialize(EventSource eventSource);

    /** The repository exists now: the tab shows it as an opened one. */
    void reloadTab(@NotNull Repository5 newRepo);

    DisposableTarget createProgressHandler();
}
