package norterex;

import org.jetbrains.annotations.Nullable;

/** What a new agent session is anchored at: a commit, a branch, or both. */
record CommitOrBranchTarget(@Nullable CommitId commitId, @Nullable BranchRef2 branchRef) {
}
