package norterex;

import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Owner of the dialogs a window or task opens: the shell they are parented to and the child
 * windows currently open on it.
 */
public interface ErrorReporter {
    @Nullable
    Shell getShell();

    /** Whether the owner is busy and shows no dialogs now. */
    default boolean isBlocking() {
        return false;
    }

    default boolean canShowDialogs() {
        final Shell shell = getShell();
        return shell != null && !shell.isDisposed() && !isBlocking();
    }

    /** Registers an opened child window; returns false if the owner is gone. */
    boolean register(@NotNull WindowHandle window);

    void unregister(@NotNull WindowHandle window);

    @Nullable
    default Shell getActiveChildShell() {
        return null;
    }

    /** Logs an unexpected error and shows it to the user. */
    static void report(@NotNull Throwable e) {
        LoggerFactory.getLogger("error").error(e.getMessage(), e);
        Cleanup.asyncExec(() -> {
            final ErrorReporter owner = Cleanup.getErrorReporter();
            if (owner.canShowDialogs()) {
                new UnexpectedErrorDialog(e, owner).show();
            }
        });
    }
}
