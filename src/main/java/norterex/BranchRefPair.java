/*
 * Pairs a local branch that is ahead of or behind its upstream with that upstream tracked branch.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class BranchRefPair {
    public final TrackedBranch branch;
    public final CurrentBranchItem branchInfo;

    public BranchRefPair(
            final @NotNull TrackedBranch branch,
            final @NotNull CurrentBranchItem info) {
        super();
        this.branch = branch;
        this.branchInfo = info;
    }
}
