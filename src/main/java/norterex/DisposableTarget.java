package norterex;

import org.jetbrains.annotations.NotNull;

/** Runs tasks on the UI thread for an owner, as long as the owner is not disposed. */
public interface DisposableTarget {
    boolean isDisposed();

    void executeInEdt(@NotNull EdtTask task);

    @NotNull
    ErrorReporter createShellTarget();
}
