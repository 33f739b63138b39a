/*
 * Runs a subclass's work off the UI thread with a reporter from the owning window, and turns a
 * RepositoryException into a UI task that shows the error.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A job for a window: runs in the background, reports a repository failure to the window's owner. */
public abstract class BackgroundAction implements UpdateJob {
    @NotNull
    private final DisposableTarget target;

    protected BackgroundAction(@NotNull DisposableTarget target) {
        this.target = target;
    }

    @Nullable
    protected abstract EdtTask execute(@NotNull Action3 progress, @NotNull CancelToken cancel,
                                       @NotNull ErrorReporter reporter) throws RepositoryException;

    @Nullable
    @Override
    public final EdtTask run(@NotNull Action3 progress, @NotNull CancelToken cancel) throws CancellationException2 {
        try {
            return execute(progress, cancel, target.createShellTarget());
        } catch (RepositoryException e) {
            // The dialog uses the reporter that the UI task is run with; other exceptions are not
            // caught here.
            return reporter -> ErrorDialogs.showError(e, false, reporter);
        }
    }
}
