package norterex;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The laid-out node of a graph row: its row, its lane and the edges that start or end at it.
 */
public class GraphNode2 {
    @NotNull
    private final Object key;
    private final Set<GraphEdge> edges = new LinkedHashSet<>();
    private int row = -1;
    private int lane = -1;
    private int width;
    private boolean given;
    @NotNull
    private NodeInfos infos = NodeInfos.NONE;

    public GraphNode2(@NotNull Object key) {
        this.key = key;
    }

    @NotNull
    public Object getCommit() {
        return key;
    }

    /**
     * The edges to this node's parents and from its children.
     */
    @NotNull
    public Set getEdges() {
        return Collections.unmodifiableSet(edges);
    }

    /**
     * The edges to this node's parents.
     */
    @NotNull
    public Set getOutgoing() {
        Set<GraphEdge> outgoing = new LinkedHashSet<>();
        for (GraphEdge edge : edges) {
            if (edge.getFrom() == this) {
                outgoing.add(edge);
            }
        }
        return outgoing;
    }

    /**
     * The row of this node.
     */
    public int getBottom() {
        return row;
    }

    /**
     * The lane of this node.
     */
    public int getRow() {
        return lane;
    }

    /**
     * The rightmost lane in use at this node's row.
     */
    public int getTop() {
        return width;
    }

    /**
     * False for a node that has no row of its own, for example a parent below the shown commits.
     */
    public boolean isGiven() {
        return given;
    }

    @NotNull
    public NodeInfos getInfos() {
        return infos;
    }

    void place(int row, int lane, int width) {
        this.row = row;
        this.lane = lane;
        this.width = width;
        this.given = true;
    }

    void setInfos(@NotNull NodeInfos infos) {
        this.infos = infos;
    }

    void addEdge(@NotNull GraphEdge edge) {
        edges.add(edge);
    }

    @Override
    public String toString() {
        return String.valueOf(key);
    }
}
