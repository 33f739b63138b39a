package norterex;

import org.jetbrains.annotations.NotNull;

/** The application's runner for UI tasks (AppSession.getTaskRunner): runs a task on the UI thread, showing its failure over the owner. */
public final class BackgroundTasks {
    public void execute(@NotNull Runnable task, @NotNull ErrorReporter owner) {
        try {
            task.run();
        }
        catch (RuntimeException e) {
            ErrorDialogs.showError(e, false, owner);
        }
    }
}
