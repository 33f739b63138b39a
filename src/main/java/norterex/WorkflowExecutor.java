package norterex;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/** Keeps, for each work tree, which of its workflows were started and not looked at since, and tells about changes on the given executor. */
public final class WorkflowExecutor {
    private final @NotNull Executor executor;
    private final @NotNull Map<Path, WorkflowListener> listeners = new HashMap<>();
    private final @NotNull List<Runnable> subscribers = new CopyOnWriteArrayList<>();

    public WorkflowExecutor(@NotNull Executor executor) {
        this.executor = executor;
    }

    /** The workflows of the work tree; reading them may fail, though they are kept in memory here. */
    public synchronized @NotNull WorkflowListener getListener(@NotNull Path worktree) throws RepositoryException {
        return listeners.computeIfAbsent(worktree.toAbsolutePath().normalize(), path -> new WorkflowIds());
    }

    /** Applies a change to the work tree's workflows on the executor. */
    public void updateListener(@NotNull Path worktree, @NotNull Consumer<WorkflowListener> change) {
        WorkflowListener listener;
        synchronized (this) {
            listener = listeners.computeIfAbsent(worktree.toAbsolutePath().normalize(), path -> new WorkflowIds());
        }
        executor.execute(() -> {
            change.accept(listener);
            subscribers.forEach(Runnable::run);
        });
    }

    /** Runs the subscriber after each change. */
    public void subscribe(@NotNull Runnable subscriber) {
        subscribers.add(subscriber);
    }

    public void unsubscribe(@NotNull Runnable subscriber) {
        subscribers.remove(subscriber);
    }
}
