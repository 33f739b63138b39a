package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The linked work trees git has registered for a repository, read from its common git directory. */
public final class WorktreeState {
    private final @NotNull Path mainDir;
    private final @NotNull List<Path> registeredWorktrees;
    private final @Nullable IOException error;

    private WorktreeState(@NotNull Path mainDir, @NotNull List<Path> registeredWorktrees, @Nullable IOException error) {
        this.mainDir = mainDir;
        this.registeredWorktrees = List.copyOf(registeredWorktrees);
        this.error = error;
    }

    /** The state of the repository, or null if the directory is no git repository. */
    public static @Nullable WorktreeState read(@NotNull Config2 config) {
        if (!config.isGitRepository()) {
            return null;
        }
        return read(config.getCommonDir(), config.getWorkTree());
    }

    /** The state of the repository of that common git directory, one of whose work trees is given. */
    public static @NotNull WorktreeState read(@NotNull Path commonDir, @NotNull Path workTree) {
        Path parent = commonDir.getParent();
        Path mainDir = parent != null && commonDir.getFileName().toString().equals(".git") ? parent : workTree;
        List<Path> worktrees = new ArrayList<>();
        Path admin = commonDir.resolve("worktrees");
        if (!Files.isDirectory(admin)) {
            return new WorktreeState(mainDir, worktrees, null);
        }
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(admin)) {
            for (Path entry : entries) {
                Path gitdir = entry.resolve("gitdir");
                if (Files.isRegularFile(gitdir)) {
                    Path dotGit = Path.of(Files.readString(gitdir, StandardCharsets.UTF_8).strip());
                    Path worktree = (dotGit.isAbsolute() ? dotGit : entry.resolve(dotGit).normalize()).getParent();
                    if (worktree != null) {
                        worktrees.add(worktree);
                    }
                }
            }
        } catch (IOException e) {
            return new WorktreeState(mainDir, worktrees, e);
        }
        return new WorktreeState(mainDir, worktrees, null);
    }

    public @NotNull Path getMainDir() {
        return mainDir;
    }

    public @NotNull List<Path> getRegisteredWorktrees() {
        return registeredWorktrees;
    }

    /** Why the registered work trees could not all be read, if they could not. */
    public @Nullable IOException getError() {
        return error;
    }
}
