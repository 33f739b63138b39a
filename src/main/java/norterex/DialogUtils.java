package norterex;

import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

/** Helpers for dialogs that are open only once at a time. */
public final class DialogUtils {
    private DialogUtils() {
    }

    /** Brings the dialog the owner already shows to the front. */
    public static void showAlreadyRunning(@NotNull ErrorReporter owner) {
        final Shell child = owner.getActiveChildShell();
        if (child != null && !child.isDisposed()) {
            child.setActive();
        }
    }
}
