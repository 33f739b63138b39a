package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/** The git executable and file system of a look at a repository that is not opened in the program (the file monitor's ignore checks). */
public final class GitContexts {
    @NotNull
    private final Path git;
    @NotNull
    private final FileSystemAccess fileSystem;

    private GitContexts(@NotNull Path git, @NotNull FileSystemAccess fileSystem) {
        this.git = git;
        this.fileSystem = fileSystem;
    }

    @NotNull
    public static GitContexts contextFor(@NotNull Path git) {
        return new GitContexts(git, FileSystemAccess.create(null, null));
    }

    @NotNull
    public Path getGitExecutable() {
        return git;
    }

    @NotNull
    public FileSystemAccess getFileSystem() {
        return fileSystem;
    }
}
