package norterex;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A commit's lane as the branch details read it: the tags of the nearest tagged commit down its first-parent line. */
final class LaneRefs {
    @NotNull
    private final Set<BranchRef2> refs;

    LaneRefs(@NotNull Set<BranchRef2> refs) {
        this.refs = Set.copyOf(refs);
    }

    @NotNull
    static Set<BranchRef2> getRefs(@Nullable LaneRefs lane) {
        return lane != null ? lane.refs : Collections.emptySet();
    }
}
