/*
 * Runs submitted tasks one at a time on the executor, oldest first. submit appends to waiting and
 * starts a task only when none is running; each Run calls finished when its task returns or
 * throws, which clears running, starts the next task and wakes threads blocked in flush. All
 * shared state is guarded by the queue's monitor.
 */
package norterex;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A {@link TaskQueue} on an executor: one task runs at a time, the others wait in submission order. */
public final class RefreshQueue implements TaskQueue {
    private final @NotNull Executor executor;
    private final Deque<QueuedTask> waiting = new ArrayDeque<>();
    private @Nullable Run running;

    public RefreshQueue(@NotNull Executor executor) {
        this.executor = executor;
    }

    @Override
    public synchronized void submit(@NotNull QueuedTask task) {
        waiting.add(task);
        // Does nothing while a task runs; finished starts this one later.
        startNext();
    }

    /** Drops the tasks that wait; the running one finishes. */
    public synchronized void clear() {
        waiting.clear();
    }

    @Override
    public synchronized void cancel() {
        waiting.clear();
        if (running != null) {
            // Only sets the flag, which the task reads through its token's isCancelled and must
            // act on itself.
            running.cancelled = true;
        }
    }

    public synchronized boolean isBusy() {
        return running != null || !waiting.isEmpty();
    }

    @Override
    public synchronized void flush() {
        while (isBusy()) {
            try {
                // Woken by finished; an interrupt ends the wait early, even with tasks left, and
                // keeps the thread's interrupt flag.
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Callers hold the queue's lock.
     */
    private void startNext() {
        if (running != null || waiting.isEmpty()) {
            return;
        }
        Run run = new Run(waiting.poll());
        running = run;
        executor.execute(run);
    }

    private synchronized void finished() {
        running = null;
        startNext();
        notifyAll();
    }

    private final class Run implements Runnable, CancelToken {
        private final @NotNull QueuedTask task;
        private volatile boolean cancelled;

        Run(@NotNull QueuedTask task) {
            this.task = task;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void run() {
            try {
                task.run(this);
            } finally {
                // In finally, so a throwing task still frees the slot; otherwise later tasks would
                // never start and flush would wait forever.
                finished();
            }
        }
    }
}
