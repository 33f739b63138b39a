package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** The labels a graph row shows for a ref group: one ref item per ref of the group, in the group's order. */
final class RefLabels {
    @NotNull
    final List<RefItem> labels;

    private RefLabels(@NotNull List<RefItem> labels) {
        this.labels = labels;
    }

    /**
     * The group's labels at the commit: each ref as a ref item, a local branch with the upstream it tracks (from the
     * repository's tracking relations); with distinct, a ref the group lists twice is labelled once.
     */
    @NotNull
    static RefLabels create(@NotNull CommitId commit, @NotNull RefGroup group, @NotNull BranchTrackingMap relations, boolean distinct) {
        final List<RefItem> labels = new ArrayList<>();
        final List<BranchRef2> seen = new ArrayList<>();
        for (Object item : group.getItems()) {
            final BranchRef2 ref = ((DragItem) item).getRef();
            if (ref == null || distinct && seen.contains(ref)) {
                continue;
            }
            seen.add(ref);
            labels.add(new RefItem(ref, null, ref.isLocalBranch() ? relations.getRelatedRef(ref) : null));
        }
        return new RefLabels(labels);
    }
}
