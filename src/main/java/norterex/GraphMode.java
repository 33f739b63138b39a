package norterex;

/** What the graph shows its commits for: the plain history, or the marks of a bisection under way. */
public enum GraphMode {
    NORMAL,
    BISECT
}
