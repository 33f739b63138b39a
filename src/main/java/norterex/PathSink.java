package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** Receives the graph's edges as paths: each edge starts with its segments, then each segment is drawn in turn. */
interface PathSink {
    void start(GraphEdge edge, List segments);

    void draw(@NotNull PathSegment segment, @NotNull GraphCoordinateMapper mapper);

    /** The end of the path drawn so far, as x and y. */
    void getCurrentPoint2(float[] points);

    void moveTo2(float x, float y);
}
