package norterex;

import org.jetbrains.annotations.NotNull;

/** A branch to set to a commit; ACTIVE: the branch is checked out there. */
record BranchUpdate(@NotNull CommitId commit, @NotNull BranchRef2 ref, @NotNull BranchStatus status) {
}
