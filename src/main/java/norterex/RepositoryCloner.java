package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Clones a repository into a tab of a standard window (StandardView.cloneRepository; CloneOpener runs the clone).
 * CloneHandler also has cloneRepository(EventSource); it joins this interface with its type (EventSource).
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

    /** What the clone's new folder is told to once cloned: nothing, the tab opens it through its clone operation. */
    @NotNull
    PathCallback createNoOpCallback();

    /** The listener hears how the tab's clone ended (null, or git's reason). */
    void attachListener(@NotNull TaskListener listener);
}
