package norterex;

import org.jetbrains.annotations.Nullable;

/** The agent branch a new conversation gets and the commit it starts at; both are null when it gets none. */
final class LaunchPlan {
    private final @Nullable BranchRef2 branch;
    private final @Nullable CommitId target;

    LaunchPlan(@Nullable BranchRef2 branch, @Nullable CommitId target) {
        this.branch = branch;
        this.target = target;
    }

    @Nullable BranchRef2 getBranch() {
        return branch;
    }

    @Nullable CommitId getTargets() {
        return target;
    }
}
