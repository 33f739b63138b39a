package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The log window's view of its repository that its graph colouring reads: the current branch and the status settings. */
public interface GraphSettings {
    /** The checked-out branch with its upstream as base ref; null when HEAD is detached or unborn. */
    @Nullable
    BranchSnapshot getCurrentBranch();

    @NotNull
    StatusSettings getStatusSettings();
}
