package norterex;

import org.jetbrains.annotations.NotNull;

/** Told of the branches a Git-Flow operation moved to their remote branches on the way. */
public interface GitFlowListener {

    void branchUpdated(@NotNull BranchRef2 branch, @NotNull BranchRef2 from);
}
