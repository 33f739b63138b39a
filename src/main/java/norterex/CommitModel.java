package norterex;

import java.nio.file.Path;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/** What a commit of the commit pane commits: the repository's root, the message, and the changed files to stage first. */
record CommitModel(@NotNull Path root, @NotNull String message, @NotNull Set<WorkingTreeFile> files) {
}
