package norterex;

import org.jetbrains.annotations.NotNull;

/** A file as a commit has it: the commit and the file's path there. */
public record Translator(@NotNull CommitId commitId, @NotNull RelativePath path) {
    @NotNull
    public CommitId getCommitId() {
        return commitId;
    }

    @NotNull
    public RelativePath getPath() {
        return path;
    }
}
