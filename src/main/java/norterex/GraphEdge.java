package norterex;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A connector from a commit's node down to the node of one of its parents. The value is the
 * parent's position among the commit's parents, 0 for the first parent.
 */
public final class GraphEdge {
    @NotNull
    private final GraphNode2 from;
    @NotNull
    private final GraphNode2 to;
    private final int value;
    @NotNull
    private final Lane lane;
    @NotNull
    private final List<PathSegment> segments;
    @NotNull
    private final AtomicReference<LaneStyle> laneHolder = new AtomicReference<>();

    GraphEdge(@NotNull GraphNode2 from, @NotNull GraphNode2 to, int value, @NotNull Lane lane, @NotNull List<PathSegment> segments) {
        this.from = from;
        this.to = to;
        this.value = value;
        this.lane = lane;
        this.segments = List.copyOf(segments);
        from.addEdge(this);
        to.addEdge(this);
    }

    @NotNull
    public GraphNode2 getFrom() {
        return from;
    }

    @NotNull
    public GraphNode2 getTo() {
        return to;
    }

    /**
     * The whole edge this one is drawn for; edges are not split into parts, so the edge itself.
     */
    @NotNull
    public GraphEdge getMainEdge() {
        return this;
    }

    public Integer getValue() {
        return value;
    }

    @NotNull
    public Lane getLane() {
        return lane;
    }

    /**
     * The lane the edge takes right below its child's node, or -1 for the other node or side.
     */
    public int getLane(@NotNull GraphNode2 node, @NotNull Side side) {
        if (node != from || side != Side.BOTTOM) {
            return -1;
        }
        return segments.isEmpty() ? to.getRow() : segments.getFirst().getColumn();
    }

    /**
     * How the edge leaves its child's node or reaches its parent's node; null for another node.
     */
    @Nullable
    public SegmentKind getKind(@NotNull GraphNode2 node) {
        if (segments.isEmpty() || (node != from && node != to)) {
            return null;
        }
        return node == from ? segments.getFirst().getKind() : segments.getLast().getKind();
    }

    @NotNull
    public List getSegments() {
        return Collections.unmodifiableList(segments);
    }

    /**
     * The branch lane that colours this edge, set by {@link BranchColorAssigner}.
     */
    @NotNull
    public AtomicReference<LaneStyle> getLaneHolder() {
        return laneHolder;
    }

    /**
     * Edges of this layout share no lanes, so they have no collection.
     */
    @Nullable
    public EdgeCollection getCollection() {
        return null;
    }

    @Override
    public String toString() {
        return from + " -> " + to + " " + segments;
    }
}
