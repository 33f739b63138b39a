package norterex;

import java.nio.file.Path;

import com.miratra.norterex.AppContext;
import com.miratra.norterex.transport.ssh.GitSshEnvironment;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The repository git commands run in, the git executable, and the running program whose helpers git reaches. */
public final class GitContext {
    @NotNull
    private final AppContext app;
    @NotNull
    private final Path git;
    @NotNull
    private final ObjectReader repository;
    @Nullable
    private final ErrorReporter dialogHost;

    public GitContext(@NotNull AppContext app, @NotNull Path git, @NotNull ObjectReader repository, @Nullable ErrorReporter dialogHost) {
        this.app = app;
        this.git = git;
        this.repository = repository;
        this.dialogHost = dialogHost;
    }

    @NotNull
    public ObjectReader getObjectReader() {
        return repository;
    }

    /** The owner of the dialogs that the commands run in this context open. */
    @Nullable
    public ErrorReporter getDialogHost() {
        return dialogHost;
    }

    /** Runs the git tasks of this context in the background, one after another per repository. */
    @NotNull
    public LockingTaskRunner getTaskRunner() {
        return new LockingTaskRunner(git, app.getExecutor(), dialogHost != null ? dialogHost : Cleanup.getErrorReporter(), this::createEnvironment,
                                     app.getOutputHost());
    }

    @NotNull
    Path getGitExecutable() {
        return git;
    }

    /** A new environment for one command: the SSH relay and askpass helpers it starts reach this program's server. */
    @NotNull
    GitCommandEnvironment createEnvironment() {
        return new GitSshEnvironment(app, app.getAskPassUi(), "ssh", false, true, dialogHost);
    }
}
