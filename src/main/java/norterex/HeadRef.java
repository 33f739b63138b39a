package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A detached HEAD as the branch panes list it, beside the branches. */
public class HeadRef extends RefItem {
    public HeadRef(@Nullable CommitInfo commit) {
        super(BranchRef2.HEAD, commit, null);
    }

    @Override
    public @NotNull String toString() {
        return "HEAD";
    }
}
