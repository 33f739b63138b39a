package norterex;

import org.eclipse.swt.widgets.Shell;

/// Live owner of one registered Agent Notes integration.
@FunctionalInterface
public interface DialogProvider {
    @org.jetbrains.annotations.NotNull
    ErrorReporter getDialogDisplayer();

    default boolean hasLiveShell() {
        Shell shell = getDialogDisplayer().getShell();
        return shell != null && ColorKeys.isUsable(shell);
    }
}
