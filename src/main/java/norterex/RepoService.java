package norterex;

import java.nio.file.Path;

import com.miratra.norterex.AppContext;

import org.jetbrains.annotations.NotNull;

/**
 * The repository services that the tabs of one standard window share: opens a tab's repository for the commands that
 * change it, with the git executable of the settings.
 */
public final class RepoService {
    @NotNull
    private final AppContext app;
    @NotNull
    private final ErrorReporter errorReporter;

    public RepoService(@NotNull AppContext app, @NotNull ErrorReporter errorReporter) {
        this.app = app;
        this.errorReporter = errorReporter;
    }

    /** Opens the repository for commands; the caller closes it. */
    @NotNull
    public Repository7 openRepository(@NotNull ConversationRef repository) {
        return createClientFactory(app).createClientEnvironment(repository);
    }

    /** Opens repositories with the git executable of the settings (the one on the PATH if none is set). */
    @NotNull
    static ClientEnvironmentFactory createClientFactory(@NotNull AppContext app) {
        return new ClientEnvironmentFactory(getGitExecutable(app), FileSystemAccess.create(null, null));
    }

    /** The git executable of the settings, or the one on the PATH. */
    @NotNull
    public Path getGitExecutable() {
        return getGitExecutable(app);
    }

    @NotNull
    private static Path getGitExecutable(@NotNull AppContext app) {
        return app.getConfig().getGitSettings().getExecutableOrDefault();
    }

    /** The date formats the program shows dates with. */
    @NotNull
    public DateFormatProvider getDateFormatProvider() {
        return app.getDateFormatProvider();
    }

    /** The remembered state of the panes (the image diff's mode and zoom among them). */
    @NotNull
    public ConfigStore getConfigStore() {
        return app.getConfigStore();
    }

    /** The window the failures of these commands are shown over. */
    @NotNull
    public ErrorReporter getErrorReporter() {
        return errorReporter;
    }
}
