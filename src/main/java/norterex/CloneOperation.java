package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The clone a repository tab was opened for (RepoControls.createCloneOperation): the tab's clone pane shows it
 * running, and the tab opens the repository once the clone is there.
 */
public interface CloneOperation {
    /** The clone runs now (may be told from any thread). */
    void started(@NotNull ProgressSink progress);

    /** The clone is done: the tab opens the repository. */
    void finished();

    /** The clone failed (on the UI thread): the tab makes way for the dialog telling why. */
    void failed(@NotNull RepositoryException failure);
}
