package norterex;

import com.miratra.norterex.AppContext;

import org.jetbrains.annotations.NotNull;

/** What the window's actions run with: the window, the application's services, and where results and errors are shown. */
public interface ActionEnvironment {
    @NotNull
    AbstractWindow getOwner();

    @NotNull
    AppContext getSettings();

    /** Where a command's failure or outcome is reported. */
    @NotNull
    ErrorReporter getStatusSink();

    /** The controls of the window's shown repository tab. */
    @NotNull
    default RepoControls getRepoControls() {
        return (RepoControls) Check.notNull(((StandardView) getOwner()).historyPanel.getShown());
    }

    /** Runs the window's repository tasks in the background (the shown repository's git context). */
    @NotNull
    default RepositoryTasks getTasks() {
        return task -> new GitContext(getSettings(), getSettings().getConfig().getGitSettings().getExecutableOrDefault(), task.reader, getStatusSink())
                .getTaskRunner().run(task, new TaskLabel("Select Range"));
    }

    /** The environment of the window whose view state the provider is. */
    @NotNull
    static ActionEnvironment of(@NotNull StateProvider stateProvider) {
        return new ActionEnvironment() {
            @Override
            public AbstractWindow getOwner() {
                return ((StandardContext) stateProvider.sessions).owner;
            }

            @Override
            public AppContext getSettings() {
                return stateProvider.app;
            }

            @Override
            public ErrorReporter getStatusSink() {
                return stateProvider.reporter;
            }
        };
    }
}
