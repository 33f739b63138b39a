/*
 * Progress task that stores the arguments of a scoped refresh and, when run, passes them with the
 * task's action and cancel token to the owner's refresh.
 */
package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

class ScopedTask extends ProgressTask {
    final Set allowed;
    final UpdateMode selector;
    final boolean recursive;
    final RevisionRef callback;
    final CommitGraphController owner;

    /**
     * Fields are assigned before the ProgressTask constructor runs, so they are already set while
     * it executes.
     */
    ScopedTask(CommitGraphController owner, ObjectReader reader, String label, Set allowed, UpdateMode selector, boolean recursive, RevisionRef callback) {
        this.owner = owner;
        this.allowed = allowed;
        this.selector = selector;
        this.recursive = recursive;
        this.callback = callback;

        super(reader, label);
    }

    @Override
    protected void run(@NotNull Action3 action, @NotNull CancelToken cancel) throws RepositoryException {
        owner.refresh(allowed, selector, recursive, callback, action, cancel);
    }
}
