package norterex;

import org.jetbrains.annotations.NotNull;

/** A branch (lane) of a LaneGraph. */
public interface LaneBranch {
    @NotNull
    CommitId getTip();
}
