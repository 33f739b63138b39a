package norterex;

/**
 * How a path segment of an edge reaches its end point.
 */
public enum SegmentKind {
    LINE,
    CURVE,
    JUMP,
    ARROW_UP,
    ARROW_DOWN
}
