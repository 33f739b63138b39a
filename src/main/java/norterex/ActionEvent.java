package norterex;

import java.util.Set;

import com.miratra.norterex.AppContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An action's run on the shown repository: its {@link #getRunner() runner} runs the action's work as tasks of that
 * repository (off the UI thread, one after another per repository, failures shown in the window); after each task the
 * tab reads its repository again.
 */
final class ActionEvent {
    /** Work on the repository's git environments; what it returns runs on the UI thread with the window as owner. */
    interface Job {
        @Nullable
        EdtTask run(@NotNull ClientEnvironmentFactory environments, @NotNull Action3 progress, @NotNull CancelToken cancel,
                    @NotNull ErrorReporter owner) throws RepositoryException;
    }

    /** Runs an action's tasks. */
    final class Runner {
        void submit(@NotNull Job job) {
            run(label, (environments, taskContext, monitor, progress, cancel) -> job.run(environments, progress, cancel, owner));
        }

        void submit(@NotNull EnvironmentTask task, @NotNull TaskLabel label) {
            run(label, task::execute);
        }
    }

    @NotNull
    private final AppContext app;
    @NotNull
    private final ConversationRef repository;
    @NotNull
    private final ErrorReporter owner;
    @NotNull
    private final TaskLabel label;
    @NotNull
    private final Runnable refresh;
    private final Runner runner = new Runner();

    ActionEvent(@NotNull AppContext app, @NotNull ConversationRef repository, @NotNull ErrorReporter owner, @NotNull TaskLabel label,
                @NotNull Runnable refresh) {
        this.app = app;
        this.repository = repository;
        this.owner = owner;
        this.label = label;
        this.refresh = refresh;
    }

    @NotNull
    Runner getRunner() {
        return runner;
    }

    private interface Work {
        @Nullable
        EdtTask run(@NotNull ClientEnvironmentFactory environments, @NotNull TaskContext taskContext, @NotNull ProgressMonitor monitor,
                    @NotNull Action3 progress, @NotNull CancelToken cancel) throws RepositoryException;
    }

    private void run(@NotNull TaskLabel label, @NotNull Work work) {
        final GitContext context = new GitContext(app, app.getConfig().getGitSettings().getExecutableOrDefault(), repository, owner);
        context.getTaskRunner().run(new LockingTask() {
            @NotNull
            @Override
            public Set getLockedResources() {
                return Set.of(repository.getLockKey());
            }

            @Nullable
            @Override
            public EdtTask execute(@NotNull ClientEnvironmentFactory host, @NotNull TaskContext taskContext, @NotNull ProgressMonitor monitor,
                                   @NotNull Action3 progress, @NotNull CancelToken cancel) throws RepositoryException {
                try {
                    return EdtTask.combine(work.run(host, taskContext, monitor, progress, cancel), target -> refresh.run());
                } catch (RepositoryException e) {
                    Cleanup.asyncExec(refresh, owner);
                    throw e;
                }
            }
        }, label);
    }
}
