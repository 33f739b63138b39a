package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Initializes a new repository in a tab of a standard window (StandardView.initializeRepository). InitializeHandler
 * also has initialize(EventSource); it joins this interface with its type.
 */
public interface RepositoryInitializer {
    @NotNull
    ProgressSink getProgressContext();

    /** The repository exists now: the tab shows it as an opened one. */
    void reloadTab(@NotNull Repository5 newRepo);

    DisposableTarget createProgressHandler();

    /** The initialization as the tab shows it: once done, the tab makes way for the repository's. */
    @NotNull
    InitOperation initialize();

    /** The listener hears of the end of each command the tab runs (null, or why it failed). */
    void attachListener(@NotNull TaskListener listener);
}
