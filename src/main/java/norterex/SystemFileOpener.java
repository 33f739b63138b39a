package norterex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.program.Program;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Opens a file of a repository's working tree with the system's program for it (a folder in the file manager). */
final class SystemFileOpener implements Opener {
    @NotNull
    private final ErrorReporter reporter;

    SystemFileOpener(@NotNull ErrorReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public void open(@NotNull Repository repository, @NotNull RelativePath path) {
        final Path workTree = getWorkTree(repository);
        if (workTree == null) {
            ErrorDialogs.showError("stdOpenNoWorkingTree", "Open", "The repository has no working tree.", null, false, reporter);
            return;
        }
        final Path file = RelativePath.resolveIn(workTree, path);
        if (!Program.launch(file.toString())) {
            ErrorDialogs.showError("stdOpenNoProgram", "Open", "No program is set up to open " + file + ".", null, false, reporter);
        }
    }

    /** The working tree of the repository whose config this is, as git finds it; null for a bare repository. */
    @Nullable
    static Path getWorkTree(@NotNull Repository config) {
        final Path adminDir = config.getGitDir();
        if (adminDir == null || config.getBoolean("core", null, "bare", false)) {
            return null;
        }
        final String workTree = config.getString("core", null, "worktree");
        if (workTree != null) {
            return adminDir.resolve(workTree).normalize();
        }
        // a linked working tree's admin directory names the ".git" file in it
        final Path gitdirFile = adminDir.resolve("gitdir");
        if (Files.isRegularFile(gitdirFile)) {
            try {
                return Path.of(Files.readString(gitdirFile).trim()).getParent();
            } catch (IOException e) {
                return null;
            }
        }
        return adminDir.getParent();
    }
}
