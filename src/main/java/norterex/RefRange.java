package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A branch's own commits: those of the tip not on the ref it is compared with (all of them without one). */
record RefRange(@Nullable BranchRef2 base, @NotNull BranchRef2 tip) {
}
