package norterex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The painting layout of a (filtered) log: the graph's commits and refs as the model gives them,
 * one ref label per shown ref of a row (HEAD first, then branches, remote branches and tags); a branch and the remote
 * branch it tracks on the same commit share one label (ComparisonRefLabel: "origin/main = main").
 */
class SimpleLayout implements GraphLayout {
    @NotNull
    private final GraphModel graph;
    @NotNull
    private final RenderData data;

    SimpleLayout(@NotNull GraphModel graph, @NotNull RenderData data, @Nullable LayoutListener listener, @Nullable RenderContext context) {
        this.graph = graph;
        this.data = data;
    }

    @NotNull
    @Override
    public List<CommitEntry> getCommits() {
        return graph.getCommits();
    }

    @NotNull
    @Override
    public Set<BranchRef2> getRefs(@NotNull CommitId commit) {
        return graph.getRefs(commit);
    }

    @Override
    public boolean containsRef(BranchRef2 ref) {
        return graph.containsRef(ref);
    }

    @Override
    public GraphData getRefSource() {
        return graph.getRefSource();
    }

    @Override
    public int getWidth() {
        return data.labelWidth;
    }

    @Override
    public int getHeight() {
        return data.labelsWidth;
    }

    @NotNull
    @Override
    public List getEdgesFor(@NotNull NodeGraphRow row) {
        CommitId commit = ((CommitEntry) row.getNode().getCommit()).getCommitId();
        List<RefRow> rows = new ArrayList<>();
        if (commit == null) {
            return rows;
        }
        BranchRef2 current = getRefSource() != null ? getRefSource().getCurrentRef() : null;
        Set<BranchRef2> refs = getRefs(commit);
        // a local branch and the remote branch it tracks on the same commit share one label
        Map<BranchRef2, BranchRef2> trackedHere = new HashMap<>();
        for (BranchRef2 ref : refs) {
            BranchRef2 tracked = ref.isLocalBranch() && getRefSource() != null ? getRefSource().getRefRelations().getRelatedRef(ref) : null;
            if (tracked != null && tracked.isRemoteBranch() && refs.contains(tracked)) {
                trackedHere.put(ref, tracked);
            }
        }
        for (BranchRef2 ref : new TreeSet<>(refs)) {
            if (trackedHere.containsValue(ref)) {
                continue;
            }
            // a ref besides branches and tags (refs/stash, refs/bisect/bad) by its name below "refs/"
            String name = ref.isOtherRef() ? ref.getName().substring(ref.getName().indexOf('/') + 1) : ref.getShortName();
            ChangeBatch<ChangeInfo, String> pair = new ChangeBatch<>(new RefStyle(ref, ref.equals(current), trackedHere.get(ref)), name);
            if (ref.isRemoteBranch()) {
                rows.add(new RefRow(null, pair, null, false));
            } else if (ref.isTag()) {
                rows.add(new RefRow(null, null, pair, false));
            } else {
                rows.add(ref.isHead() ? 0 : rows.size(), new RefRow(pair, null, null, false));
            }
        }
        return rows;
    }

    @Nullable
    @Override
    public EdgeRoute getRouteFor(@NotNull NodeGraphRow row) {
        return null;
    }

    @NotNull
    @Override
    public GraphElement createDrawer(@NotNull RefRow row, @NotNull CommitLabelPainter painter, @Nullable SizedCellStyle style, int maxWidth) {
        return createLabel(row, painter, style, maxWidth);
    }

    /** The plain label of the row: a tag, a branch beside the branch it tracks, or a ref (RefDrawerFactory.of). */
    @NotNull
    static GraphElement createLabel(@NotNull RefRow row, @NotNull CommitLabelPainter painter, @Nullable SizedCellStyle style, int maxWidth) {
        ChangeBatch<ChangeInfo, String> pair = row.iterator().next();
        if (row.isOnlyThird()) {
            return new TagRefLabel(pair.first, pair.second, false, painter, style, maxWidth);
        }
        if (pair.first instanceof RefStyle refStyle && refStyle.tracked != null) {
            return new ComparisonRefLabel(pair.first, pair.second, refStyle.tracked.getShortName(), new RefStyle(refStyle.tracked, false, null),
                                          painter, style, maxWidth, true);
        }
        return new PointedRefLabel(pair.first, pair.second, painter, style, maxWidth);
    }

    /**
     * The label style of a shown ref: named by the ref, a tag when it is one, active when it is
     * the checked-out branch; a local branch's label also names the remote branch it tracks when that is on the same
     * commit.
     */
    private static final class RefStyle implements BranchChangeInfo {
        @NotNull
        private final BranchRef2 ref;
        private final boolean active;
        @Nullable
        private final BranchRef2 tracked;

        RefStyle(@NotNull BranchRef2 ref, boolean active, @Nullable BranchRef2 tracked) {
            this.ref = ref;
            this.active = active;
            this.tracked = tracked;
        }

        @NotNull
        @Override
        public BranchRef2 getRef() {
            return ref;
        }

        @Override
        public boolean isBinary() {
            return true;
        }

        @Override
        public boolean isSymlink() {
            return ref.isHead();
        }

        @Nullable
        @Override
        public SignMode getFormat() {
            return ref.isTag() ? SignMode.plain : null;
        }

        @Override
        public boolean isDirectory() {
            return false;
        }

        @NotNull
        @Override
        public String getPath() {
            return ref.getShortName();
        }

        @NotNull
        @Override
        public String getName() {
            return ref.getName();
        }

        @Nullable
        @Override
        public TrackedFile getFileState() {
            return null;
        }

        @Override
        public boolean matches(@NotNull RichTextSink writer) {
            return false;
        }

        @Override
        public boolean isActive() {
            return active;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof RefStyle other && ref.equals(other.ref);
        }

        @Override
        public int hashCode() {
            return ref.hashCode();
        }
    }
}
