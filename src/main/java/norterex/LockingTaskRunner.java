package norterex;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs git tasks off the UI thread while a small window names them. A task holds the lock keys of its resources: it
 * starts when the tasks given before it on any of its keys have ended, so tasks on one repository run one after another
 * in the order given. Its result, or its failure, is shown in the UI thread.
 */
public final class LockingTaskRunner {
    // The last task given for each key, for the whole program, so the tasks of two windows on one repository don't overlap either.
    private static final Map<Object, CompletableFuture<Void>> lastTasks = new HashMap<>();

    private final @NotNull Path git;
    private final @NotNull Executor executor;
    private final @NotNull ErrorReporter dialogHost;

    // the environment of the tasks' git commands that talk to remotes
    private final @Nullable Supplier<GitCommandEnvironment> environments;
    // the program's workflow log, which the tasks' commands write to (Window > Output); none in a runner without it
    private final @Nullable OutputHost workflowLog;

    LockingTaskRunner(@NotNull Path git, @NotNull Executor executor, @NotNull ErrorReporter dialogHost) {
        this(git, executor, dialogHost, null, null);
    }

    LockingTaskRunner(@NotNull Path git, @NotNull Executor executor, @NotNull ErrorReporter dialogHost,
                      @Nullable Supplier<GitCommandEnvironment> environments, @Nullable OutputHost workflowLog) {
        this.git = git;
        this.executor = executor;
        this.dialogHost = dialogHost;
        this.environments = environments;
        this.workflowLog = workflowLog;
    }

    public void run(@NotNull LockingTask task, @NotNull TaskLabel label) {
        Set<?> keys = task.getLockedResources();
        CompletableFuture<Void> done = new CompletableFuture<>();
        List<CompletableFuture<Void>> before = new ArrayList<>();
        synchronized (lastTasks) {
            for (Object key : keys) {
                CompletableFuture<Void> previous = lastTasks.put(key, done);
                if (previous != null) {
                    before.add(previous);
                }
            }
        }
        ProgressRunner.run((progress, cancel) -> {
            try {
                before.forEach(CompletableFuture::join);
                Action3 shown = new Action3() {
                    @Override
                    public void setText(@Nullable String text) {
                        progress.setText(text != null ? text : label.toString());
                    }

                    @Override
                    public void setProgress(long current, long max) {
                    }
                };
                return task.execute(environments != null ? new ClientEnvironmentFactory(git, FileSystemAccess.create(null, null), environments)
                                                         : new ClientEnvironmentFactory(git, FileSystemAccess.create(null, null)), () -> workflowLog != null ? workflowLog : CommandOutput.NULL,
                                    new ProgressMonitor() {
                                    }, shown, cancel);
            } catch (RepositoryException e) {
                if (workflowLog != null) {
                    workflowLog.commandFailed(dialogHost);
                }
                return owner -> ErrorDialogs.showError("sgTaskFailed", label.toString(), String.valueOf(e.getMessage()),
                                                       e.getUserDetails(), false, owner);
            } finally {
                synchronized (lastTasks) {
                    for (Object key : keys) {
                        lastTasks.remove(key, done);
                    }
                }
                done.complete(null);
            }
        }, executor, label.toString(), false, false, dialogHost);
    }
}
