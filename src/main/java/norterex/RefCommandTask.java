package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A git command on a repository's refs (check out, delete), run as a task of the repository after its other tasks; git's
 * refusal shows in the window's error dialog and the window's tab reads the repository again afterwards.
 */
final class RefCommandTask extends RepositoryTask {
    @NotNull
    private final ConversationRef repository;
    @NotNull
    private final ActionEnvironment env;
    @NotNull
    private final String[] arguments;

    RefCommandTask(@NotNull ConversationRef repository, @NotNull ActionEnvironment env, @NotNull String... arguments) {
        super(repository);
        this.repository = repository;
        this.env = env;
        this.arguments = arguments;
    }

    /** Runs the command in the background under the label. */
    void submit(@NotNull String label) {
        new GitContext(env.getSettings(), env.getSettings().getConfig().getGitSettings().getExecutableOrDefault(), repository,
                        env.getStatusSink()).getTaskRunner().run(this, new TaskLabel(label));
    }

    @Nullable
    @Override
    protected EdtTask execute(@NotNull TreeKey root, @NotNull Repository7 repository, @NotNull ExecutionScope scope,
                              @NotNull ProgressMonitor trace, @NotNull Action3 progress, @NotNull CancelToken cancel) throws RepositoryException {
        try {
            repository.run(scope.getOutput(), cancel, arguments);
        } finally {
            Cleanup.asyncExec(() -> {
                if (env.getOwner() instanceof StandardView view && view.historyPanel != null
                    && view.historyPanel.getShown() instanceof RepoControls controls && !controls.disposed) {
                    controls.refreshSilently();
                }
            }, env.getStatusSink());
        }
        return null;
    }
}
