package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Runs tasks of the log graph build and returns when they are done. DIRECT runs them in the
 * calling thread.
 */
public interface ThreadExecutor {
    ThreadExecutor DIRECT = new ThreadExecutor() {
        @Override
        public void run(@NotNull ThreadTask task) throws RepositoryException {
            task.run(this);
        }
    };

    void run(@NotNull ThreadTask task) throws RepositoryException;
}
