package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/** What a repository's dialog (PerRepoDialog) is opened for: the repository (one dialog each) and the window it opens over. */
public final class RepositoryDialogContext {
    /** The repository's working tree. */
    @NotNull
    public final Path key;
    @NotNull
    public final ErrorReporter window;

    public RepositoryDialogContext(@NotNull Path key, @NotNull ErrorReporter window) {
        this.key = key;
        this.window = window;
    }
}
