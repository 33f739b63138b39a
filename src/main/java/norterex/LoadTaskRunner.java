package norterex;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs a view's {@link LoadTask}s on a queue, only the latest one counting: starting a task cancels the running one, and only
 * the latest task's result is applied. The view is told while a task loads.
 */
final class LoadTaskRunner {
    private final @NotNull BooleanSupplier disposed;
    private final @NotNull Consumer<Boolean> loading;
    private final @NotNull DisposableTarget target;
    private final @NotNull TaskQueue queue;
    // the task whose result is applied; set and read in the UI thread
    private @Nullable LoadTask current;

    LoadTaskRunner(@NotNull BooleanSupplier disposed, @NotNull Consumer<Boolean> loading, @NotNull DisposableTarget target,
                   @NotNull TaskQueue queue) {
        this.disposed = disposed;
        this.loading = loading;
        this.target = target;
        this.queue = queue;
    }

    void start(@NotNull LoadTask task) {
        Cleanup.assertEdt();
        queue.cancel();
        current = task;
        loading.accept(true);
        queue.submit(new QueuedTask() {
            @Override
            public String getName() {
                return task.getTaskName();
            }

            @Override
            public void run(@NotNull CancelToken token) {
                EdtTask result;
                try {
                    result = task.run(token);
                } catch (GraphException e) {
                    result = null;
                }
                EdtTask finish = result;
                target.executeInEdt(reporter -> {
                    if (current != task || disposed.getAsBoolean()) {
                        return;
                    }
                    current = null;
                    loading.accept(false);
                    if (finish != null) {
                        finish.runInEdt(reporter);
                    }
                });
            }
        });
    }

    /** Drops the running task and its result. */
    void cancel() {
        Cleanup.assertEdt();
        queue.cancel();
        if (current != null) {
            current = null;
            if (!disposed.getAsBoolean()) {
                loading.accept(false);
            }
        }
    }
}
