package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Where a path given to the program lies: the repository's working tree, the path in it and a commit to show. */
public final class PathLocation {
    @NotNull
    private final Path path;
    @NotNull
    private final RelativePath relativePath;
    @Nullable
    private final CommitId commitId;

    public PathLocation(@NotNull Path path, @NotNull RelativePath relativePath, @Nullable CommitId commitId) {
        this.path = path;
        this.relativePath = relativePath;
        this.commitId = commitId;
    }

    @NotNull
    public Path getPath() {
        return path;
    }

    @NotNull
    public RelativePath getRelativePath() {
        return relativePath;
    }

    @Nullable
    public CommitId getCommitId() {
        return commitId;
    }
}
