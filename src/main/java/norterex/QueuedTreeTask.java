package norterex;

import org.jetbrains.annotations.NotNull;

/** A task of a repository tree run in its queue; a failure is reported to the user. */
final class QueuedTreeTask implements QueuedTask {
    @NotNull
    private final Task task;

    QueuedTreeTask(@NotNull Task task) {
        this.task = task;
    }

    @Override
    public String getName() {
        return String.valueOf(task);
    }

    @Override
    public void run(@NotNull CancelToken token) {
        if (token.isCancelled()) {
            return;
        }
        try {
            task.run();
        } catch (RepositoryException e) {
            ErrorReporter.report(e);
        }
    }
}
