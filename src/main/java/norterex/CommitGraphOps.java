package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Creates the graph rows (nodes) of a log. */
public interface CommitGraphOps {
    @NotNull
    CommitEntry createNode(@NotNull CommitId commit, int branchIndex, boolean isRoot, @NotNull NodeKind kind, @Nullable RefInfo ref,
                           boolean hidden, boolean current);
}
