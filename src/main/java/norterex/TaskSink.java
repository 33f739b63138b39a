package norterex;

import org.jetbrains.annotations.NotNull;

/** Takes the annotation tasks a request for the selected commits makes, and runs them. */
public interface TaskSink {
    void add(@NotNull Runnable task);
}
