package norterex;

import org.jetbrains.annotations.NotNull;

/** Matches the commits a log leaves out by reachability: the hidden ones, and the rows beyond the limit. */
public final class ReachabilityPredicate {
    @NotNull
    private final SetPredicate hidden;
    @NotNull
    private final LayoutPredicate layout;

    public ReachabilityPredicate(@NotNull SetPredicate hidden, @NotNull LayoutPredicate layout) {
        this.hidden = hidden;
        this.layout = layout;
    }

    public boolean test(@NotNull CommitId commit, int row) {
        return hidden.test(commit) || layout.test(row);
    }

    @NotNull
    public SetPredicate getHidden() {
        return hidden;
    }

    @NotNull
    public LayoutPredicate getLayout() {
        return layout;
    }
}
