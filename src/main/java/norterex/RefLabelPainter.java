package norterex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The ref labels a graph table paints for its rows (Context builds one per ref filter and decoration options): the
 * labels of the shown graph's refs that the ref filter accepts, read from the Context's current graph at paint time.
 */
final class RefLabelPainter extends SimpleLayout {
    @NotNull
    private final Context owner;
    @NotNull
    private final RefLabelFilter refFilter;
    @NotNull
    private final RowDecorationOptions options;

    RefLabelPainter(@NotNull Context owner, @NotNull RefLabelFilter refFilter, @NotNull RowDecorationOptions options) {
        super(new CurrentGraph(owner), new RenderData(), null, null);
        this.owner = owner;
        this.refFilter = refFilter;
        this.options = options;
    }

    @NotNull
    @Override
    public List getEdgesFor(@NotNull NodeGraphRow row) {
        final GraphLayout2 snapshot = owner.currentFilter;
        final List<RefRow> labels = new ArrayList<>();
        if (snapshot == null) {
            return labels;
        }
        // the labels in the order of the row's items (Context.collectRowItems: the ref group first, then the refs the
        // filter accepts and the refs these track)
        final Map<BranchRef2, RefRow> byRef = new HashMap<>();
        for (RefRow label : (List<RefRow>) super.getEdgesFor(row)) {
            final ChangeInfo info = label.iterator().next().first;
            if (info instanceof BranchChangeInfo refInfo) {
                byRef.put(refInfo.getRef(), label);
            } else {
                labels.add(label);
            }
        }
        for (Object item : owner.collectRowItems((CommitEntry) row.getNode().getCommit(), refFilter, snapshot, options.showAll)) {
            final RefRow label = byRef.get(((RefItem) item).getRef());
            if (label != null) {
                labels.add(label);
            }
        }
        return labels;
    }

    /** The label as the graph's drawer factory draws it (Context's RefDrawerFactory). */
    @NotNull
    @Override
    public GraphElement createDrawer(@NotNull RefRow row, @NotNull CommitLabelPainter painter, @Nullable SizedCellStyle style, int maxWidth) {
        return owner.graphModel.createDrawer(row, painter, style, maxWidth);
    }

    /** The Context's current graph as the labels' model (empty while it has none). */
    private static final class CurrentGraph implements GraphModel {
        @NotNull
        private final Context owner;

        CurrentGraph(@NotNull Context owner) {
            this.owner = owner;
        }

        @NotNull
        @Override
        public List<CommitEntry> getCommits() {
            return owner.currentFilter != null ? owner.currentFilter.getCommits() : List.of();
        }

        @NotNull
        @Override
        public Set<BranchRef2> getRefs(@NotNull CommitId commit) {
            return owner.currentFilter != null ? owner.currentFilter.getRefs(commit) : Set.of();
        }

        @Override
        public boolean containsRef(BranchRef2 ref) {
            return owner.currentFilter != null && owner.currentFilter.containsRef(ref);
        }

        @Override
        public GraphData getRefSource() {
            return owner.currentFilter != null ? owner.currentFilter.getRefSource() : null;
        }
    }
}
