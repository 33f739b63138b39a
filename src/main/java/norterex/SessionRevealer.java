/*
 * Each revealSession call runs on the executor. It opens the repository at the normalized root
 * read-only, loads it, finds the session's commit and posts the reveal to the UI thread through
 * the control. The config is closed in every case. Only RepositoryException is turned into an
 * error dialog, and any other exception is left to the executor.
 */
package norterex;

import java.nio.file.Path;
import java.util.concurrent.Executor;

import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/**
 * Looks up the commit of an agent session in the background and reveals it on the
 * UI thread.
 */
final class SessionRevealer {
    private final @NotNull WorkspaceStore repository;
    private final @NotNull Path root;
    private final @NotNull Executor executor;
    private final @NotNull ErrorReporter errorHandler;
    private final @NotNull RevealCallback revealer;
    private final @NotNull Control control;

    SessionRevealer(
        @NotNull WorkspaceStore repository,
        @NotNull Path root,
        @NotNull Executor executor,
        @NotNull ErrorReporter errorHandler,
        @NotNull RevealCallback revealer,
        @NotNull Control control) {
        this.repository = repository;
        // Normalized once here, so every open in revealSession uses the same form of the path.
        this.root = root.normalize();
        this.executor = executor;
        this.errorHandler = errorHandler;
        this.revealer = revealer;
        this.control = control;
    }

    void revealSession(@NotNull String sessionId) {
        executor.execute(() -> {
            try {
                Config2 config = repository.open(root, OpenMode.READ_ONLY);
                try {
                    config.load();
                    CommitId commitId = config.findCommit(sessionId);
                    // The reveal is queued before close and runs later on the UI thread with the
                    // captured commit id.
                    Cleanup.asyncExec(() -> revealer.reveal(commitId), control);
                } finally {
                    config.close();
                }
            } catch (RepositoryException e) {
                ErrorDialogs.showError(e, false, errorHandler);
            }
        });
    }
}
