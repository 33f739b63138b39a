package norterex;

import org.jetbrains.annotations.NotNull;

/** Runs a window's repository tasks in the background, after the repository's other tasks. */
interface RepositoryTasks {
    void submit(@NotNull RangeSelector task);
}
