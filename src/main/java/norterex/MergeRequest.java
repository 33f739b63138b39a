package norterex;

import java.nio.file.Path;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** A merge to run (MergeHandler): the refs merged into the current branch of the repository at the root. */
record MergeRequest(@NotNull Path root, @NotNull List<BranchRef2> refs) {
}
