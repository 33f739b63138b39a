/*
 * Runs another ProgressTask inside a refresh progress opened on the owner under this task's name;
 * try-with-resources closes that progress even when the inner task throws.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class WrappedTask extends ProgressTask {
    final ProgressTask inner;
    final CommitGraphController owner;

    WrappedTask(CommitGraphController owner, ObjectReader reader, String label, ProgressTask inner) {
        this.owner = owner;
        this.inner = inner;

        super(reader, label);
    }

    @Override
    protected void run(@NotNull Action3 action, @NotNull CancelToken cancel) throws RepositoryException {
        try (ClosableProgress progress = owner.startRefresh(0, null, getReader(), action)) {
            inner.run(progress, cancel);
        }
    }
}
