/*
 * Adapts a RefreshQueue, built on the context's executor, to the TaskQueue interface; clear,
 * cancel and flush pass straight through to it.
 */
package norterex;

import com.miratra.norterex.AppContext;

import org.jetbrains.annotations.NotNull;

class TaskQueueAdapter implements TaskQueue {
    private final RefreshQueue queue;
    final AppContext context;
    final RepositoryTree owner;

    TaskQueueAdapter(RepositoryTree tree, AppContext context) {
        this.owner = tree;
        this.context = context;
        this.queue = new RefreshQueue(context.getExecutor());
    }

    /**
     * Plain tasks are wrapped in a QueuedTreeTask before queuing, while QueuedTask instances are
     * queued unchanged by the overload below.
     */
    public void submit(@NotNull Task task) {
        queue.submit(new QueuedTreeTask(task));
    }

    @Override
    public void submit(@NotNull QueuedTask task) {
        queue.submit(task);
    }

    @Override
    public void clear() {
        queue.clear();
    }

    @Override
    public void cancel() {
        queue.cancel();
    }

    @Override
    public void flush() {
        queue.flush();
    }
}
