package norterex;

import org.jetbrains.annotations.Nullable;

/** Told when a task's job has ended: {@code failure} is null when it succeeded, else what went wrong. */
interface TaskListener {
    void taskFinished(@Nullable String failure);
}
