package norterex;

import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

/** Brings the dialog an owner has open back to the front. */
final class ActiveDialogs {
    private ActiveDialogs() {
    }

    static void activate(@NotNull ErrorReporter owner) {
        final Shell shell = owner.getActiveChildShell();
        if (shell != null) {
            shell.forceActive();
        }
    }
}
