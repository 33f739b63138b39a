package norterex;

import org.jetbrains.annotations.NotNull;

/** A ref's commit as ApplyPatchAction hands it to be applied: the commit, the ref at it and the ref's state. */
record CommitPatch(@NotNull CommitId commitId, @NotNull BranchRef2 ref, @NotNull BranchStatus status) {
}
