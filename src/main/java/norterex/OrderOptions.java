package norterex;

import com.miratra.q.core.prop.BooleanProp;

import org.jetbrains.annotations.NotNull;

/**
 * Options of the CommitOrderer. Slack is how far (in commit indexes) a parent may lie beyond the
 * queue head and still be taken next; trackEmitted turns on deferring merges until the other
 * children of their merged parents are out.
 */
final class OrderOptions {
    static final BooleanProp PREFER_PARENT_AS_ROOT = new PreferParentAsRootProp();

    @NotNull
    final ParentOrder order;
    final int slack;
    @NotNull
    final PlacementStrategy strategy;
    final boolean trackEmitted;

    OrderOptions(@NotNull ParentOrder order, int slack, @NotNull PlacementStrategy strategy, boolean trackEmitted) {
        this.order = order;
        this.slack = slack;
        this.strategy = strategy;
        this.trackEmitted = trackEmitted;
    }
}
