package norterex;

/**
 * How the commit's dot is drawn in its lane.
 */
public enum NodeShape {
    normal,
    bold,
    big,
    bigBold
}
