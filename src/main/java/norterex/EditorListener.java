package norterex;

import org.jetbrains.annotations.NotNull;

/** Runs the commands of a repository tab (one after another) for the actions and the AI workers. */
public interface EditorListener {
    void execute(@NotNull ViewFactory command);

    /** Whether the tab is closed: commands given now are dropped. */
    boolean isDisposed();

    /** Runs a task of the tab's repository as one of its commands (a commit rewrite), the label shown while it runs. */
    default void accept(@NotNull LockingTask task, @NotNull TaskLabel label) {
        execute((clientFactory, progress, cancel, errorReporter) -> {
            progress.setText(label.toString());
            return task.execute(clientFactory, () -> CommandOutput.NULL, new ProgressMonitor() {
            }, progress, cancel);
        });
    }
}
