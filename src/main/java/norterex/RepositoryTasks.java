package norterex;

import org.jetbrains.annotations.NotNull;

/** Runs a window's repository tasks in the background, after the repository's other tasks. */
interface RepositoryTasks {
    void submit(@NotNull RangeSelector task);

    /** Runs a check-out task under its label, after the repository's other tasks. */
    default void submit(@NotNull CheckoutTask task, @NotNull TaskLabel label) {
        task.submit(label);
    }
}
