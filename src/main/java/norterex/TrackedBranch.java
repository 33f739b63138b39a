package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A remote branch as the branch panes list it; a local branch that tracks it is paired with it. */
public class TrackedBranch extends RefItem {
    public TrackedBranch(@NotNull BranchRef2 ref, @Nullable CommitInfo commit) {
        super(ref, commit, null);
    }
}
