/*
 * Caps how many tasks run at once by counting them under the lock of the waiting queue. The
 * execute method either takes a free slot and starts the task, or queues it. When a task ends, its
 * finally block passes its slot straight to the next queued task.
 */
package norterex;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

/** Runs tasks on another executor, at most the given number at the same time; the others wait their turn. */
public final class ThrottledExecutor implements Executor {
    private final Executor executor;
    private final int maxRunning;
    private final Queue<Runnable> waiting = new ArrayDeque<>();
    private int running;

    public ThrottledExecutor(@NotNull Executor executor, int maxRunning) {
        this.executor = executor;
        // A limit of zero or below still lets one task run at a time.
        this.maxRunning = Math.max(1, maxRunning);
    }

    @Override
    public void execute(@NotNull Runnable task) {
        synchronized (waiting) {
            if (running >= maxRunning) {
                waiting.add(task);
                return;
            }
            running++;
        }
        start(task);
    }

    private void start(@NotNull Runnable task) {
        executor.execute(() -> {
            try {
                task.run();
            } finally {
                Runnable next;
                synchronized (waiting) {
                    next = waiting.poll();
                    // The count drops only when no task waits, so a freed slot goes to the queue's
                    // head before any new caller.
                    if (next == null) {
                        running--;
                    }
                }
                if (next != null) {
                    // This call comes after the lock is released.
                    start(next);
                }
            }
        });
    }
}
