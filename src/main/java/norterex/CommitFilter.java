package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Per-build choices of the log graph: the commits whose parents are not followed, and what the
 * graph shows highlighted and selected.
 */
public final class CommitFilter {
    public static final CommitFilter NONE = new CommitFilter(Set.of());

    @NotNull
    private final Set<CommitId> stoppedIds;

    public CommitFilter(@NotNull Set<CommitId> stoppedIds) {
        this.stoppedIds = Set.copyOf(stoppedIds);
    }

    @NotNull
    public OnHoldProvider getOnHoldProvider() {
        return OnHoldProvider.NONE;
    }

    @NotNull
    public Set<CommitId> getStoppedIds() {
        return stoppedIds;
    }

    @NotNull
    public LaneAssigner getHighlights() {
        return LaneAssigner.DEFAULT;
    }

    @NotNull
    public LayoutOptions getSelection() {
        return LayoutOptions.NONE;
    }
}
