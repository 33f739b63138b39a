package norterex;

import org.jetbrains.annotations.NotNull;

/** A branch (local or remote) that points at the commit to check out: one choice of the check-out prompt. */
record BranchInfo(@NotNull BranchRef2 ref) {
}
