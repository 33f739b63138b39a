package norterex;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs git tasks off the UI thread while a small window names them. A task holds the locks of its resources while it
 * runs, so tasks with a common lock key run one after another; its result, or its failure, is shown in the UI thread.
 */
public final class LockingTaskRunner {
    // One lock per key for the whole program, so the tasks of two windows on one repository don't overlap either.
    private static final Map<Object, ReentrantLock> locks = new ConcurrentHashMap<>();

    private final @NotNull Path git;
    private final @NotNull Executor executor;
    private final @NotNull ErrorReporter dialogHost;

    LockingTaskRunner(@NotNull Path git, @NotNull Executor executor, @NotNull ErrorReporter dialogHost) {
        this.git = git;
        this.executor = executor;
        this.dialogHost = dialogHost;
    }

    public void run(@NotNull LockingTask task, @NotNull TaskLabel label) {
        ProgressRunner.run((progress, cancel) -> {
            List<Object> keys = new ArrayList<>(task.getLockedResources());
            keys.sort(Comparator.comparing(String::valueOf));
            List<ReentrantLock> held = new ArrayList<>();
            try {
                for (Object key : keys) {
                    ReentrantLock lock = locks.computeIfAbsent(key, k -> new ReentrantLock(true));
                    lock.lock();
                    held.add(lock);
                }
                Action3 shown = new Action3() {
                    @Override
                    public void setText(@Nullable String text) {
                        progress.setText(text != null ? text : label.toString());
                    }

                    @Override
                    public void setProgress(long current, long max) {
                    }
                };
                return task.execute(new ClientEnvironmentFactory(git, FileSystemAccess.create(null, null)), () -> CommandOutput.NULL,
                                    new ProgressMonitor() {
                                    }, shown, cancel);
            } catch (RepositoryException e) {
                return owner -> ErrorDialogs.showError("sgTaskFailed", label.toString(), String.valueOf(e.getMessage()),
                                                       e.getUserDetails(), false, owner);
            } finally {
                for (int i = held.size() - 1; i >= 0; i--) {
                    held.get(i).unlock();
                }
            }
        }, executor, label.toString(), false, false, dialogHost);
    }
}
