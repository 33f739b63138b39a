package norterex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lays out the rows of the log graph: each commit gets a lane and each parent link becomes an
 * edge whose path runs down its own lane and curves into the parent's lane in the row above the
 * parent. A lane that an edge leaves is free for the next new lane, so lanes of ended branches are
 * reused. A commit continues the lane of its leftmost incoming edge and passes it on to its first
 * parent; further parents get new lanes.
 */
final class GraphWalker {
    @NotNull
    private final NodeSetAccessor accessor;
    @NotNull
    private final LayoutSpec spec;
    @NotNull
    private final RowSizes rowSizes;
    @Nullable
    private final DebugSink debugSink;

    GraphWalker(@NotNull NodeSetAccessor accessor, @NotNull LayoutSpec spec, @NotNull RowSizes rowSizes, @Nullable DebugSink debugSink) {
        this.accessor = accessor;
        this.spec = spec;
        this.rowSizes = rowSizes;
        this.debugSink = debugSink;
    }

    void walk(@NotNull NodeAccumulator collector) {
        for (CommitEntry node : collector.getCandidates()) {
            node.resetLayout();
            if (!rowSizes.isSkipped(node)) {
                collector.accept(node);
                node.setNode(painterOf(node));
            }
        }

        List<CommitEntry> rows = (List<CommitEntry>) collector.getNodes();
        Map<CommitEntry, Integer> rowIndexes = new HashMap<>();
        for (int row = 0; row < rows.size(); row++) {
            rowIndexes.put(rows.get(row), row);
        }

        List<PendingEdge> slots = new ArrayList<>();
        int laneCount = 0;
        for (int row = 0; row < rows.size(); row++) {
            CommitEntry node = rows.get(row);
            GraphNode2 layoutNode = node.getNode();

            // edges that were moved out of their start lane now reach their own lane
            PendingEdge incomingLeftmost = null;
            for (PendingEdge pending : slots) {
                if (pending == null) {
                    continue;
                }
                if (pending.target == node) {
                    if (incomingLeftmost == null) {
                        incomingLeftmost = pending;
                    }
                } else if (pending.column != pending.position.getColumn()) {
                    pending.add(SegmentKind.CURVE, row, pending.column, Side.TOP);
                }
            }

            int lane;
            Lane nodeLane;
            if (incomingLeftmost != null) {
                lane = incomingLeftmost.column;
                nodeLane = incomingLeftmost.lane;
            } else {
                lane = firstFree(slots, minimumLane(node));
                nodeLane = new Lane(laneCount++, row);
            }

            for (int column = 0; column < slots.size(); column++) {
                PendingEdge pending = slots.get(column);
                if (pending != null && pending.target == node) {
                    pending.finish(row, lane, layoutNode);
                    slots.set(column, null);
                }
            }

            int width = lane;
            List<CommitEntry> parents = node.getParents();
            for (int i = 0; i < parents.size(); i++) {
                CommitEntry parent = parents.get(i);
                Integer parentRow = rowIndexes.get(parent);
                CommitEntry target = parentRow != null && parentRow > row && accessor.contains(parent) ? parent : null;
                int column;
                Lane edgeLane;
                if (i == 0) {
                    column = lane;
                    edgeLane = nodeLane;
                } else {
                    column = spec.isPreserveParentOrder() ? firstFree(slots, lane + 1) : firstFree(slots, 0);
                    edgeLane = new Lane(laneCount++, row);
                }
                set(slots, column, new PendingEdge(layoutNode, parent, target, i, edgeLane, column, new PathSegment(SegmentKind.JUMP, row, lane, null)));
            }

            for (int column = 0; column < slots.size(); column++) {
                if (slots.get(column) != null) {
                    width = Math.max(width, column);
                }
            }
            layoutNode.place(row, lane, width);
        }

        // parents without a row of their own: the edge ends in an arrow below the last row
        int end = rows.size();
        for (PendingEdge pending : slots) {
            if (pending == null) {
                continue;
            }
            if (pending.column != pending.position.getColumn()) {
                pending.add(SegmentKind.CURVE, end, pending.column, Side.TOP);
            } else {
                pending.add(SegmentKind.LINE, end, pending.column, Side.TOP);
            }
            pending.add(SegmentKind.ARROW_DOWN, end, pending.column, Side.TOP);
            GraphNode2 parentNode = pending.parent.getNode();
            pending.create(parentNode != null ? parentNode : painterOf(pending.parent));
        }

        if (debugSink != null) {
            debugSink.write(rows);
        }
    }

    /** The node of an entry's row: a painter whose row and element list are the entry. */
    @NotNull
    private static CommitLabelPainter painterOf(@NotNull CommitEntry entry) {
        CommitLabelPainter painter = new DefaultCommitLabelPainter(entry, entry);
        painter.setContext(entry);
        return painter;
    }

    private int minimumLane(@NotNull CommitEntry node) {
        Integer priority = rowSizes.getFirstSize(node);
        if (priority == null) {
            priority = rowSizes.getSecondSize(node);
        }
        return priority != null ? Math.max(0, priority) : 0;
    }

    private static int firstFree(@NotNull List<PendingEdge> slots, int from) {
        int column = from;
        while (column < slots.size() && slots.get(column) != null) {
            column++;
        }
        return column;
    }

    private static void set(@NotNull List<PendingEdge> slots, int column, @NotNull PendingEdge pending) {
        while (slots.size() <= column) {
            slots.add(null);
        }
        slots.set(column, pending);
    }

    /**
     * An edge whose parent row is not reached yet; position is the end of its path so far.
     */
    private static final class PendingEdge {
        final GraphNode2 from;
        final CommitEntry parent;
        @Nullable
        final CommitEntry target;
        final int value;
        final Lane lane;
        final int column;
        final List<PathSegment> segments = new ArrayList<>();
        PathSegment position;

        PendingEdge(GraphNode2 from, CommitEntry parent, @Nullable CommitEntry target, int value, Lane lane, int column, PathSegment position) {
            this.from = from;
            this.parent = parent;
            this.target = target;
            this.value = value;
            this.lane = lane;
            this.column = column;
            this.position = position;
        }

        void add(SegmentKind kind, int row, int column, @Nullable Side anchor) {
            position = new PathSegment(kind, row, column, anchor);
            segments.add(position);
        }

        /**
         * Leads the path to the top of the parent's row: straight down when the parent is in
         * this lane, else down to the row above and then curving over.
         */
        void finish(int row, int lane, GraphNode2 to) {
            if (position.getColumn() == lane) {
                add(SegmentKind.LINE, row, lane, Side.TOP);
            } else {
                boolean startsAbove = position.getRow() == row - 1 && position.getAnchor() != Side.TOP;
                if (!startsAbove) {
                    add(SegmentKind.LINE, row - 1, position.getColumn(), Side.BOTTOM);
                }
                add(SegmentKind.CURVE, row, lane, Side.TOP);
            }
            create(to);
        }

        void create(GraphNode2 to) {
            new GraphEdge(from, to, value, lane, segments);
        }
    }
}
