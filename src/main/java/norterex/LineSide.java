package norterex;

/** Which versions a line of the unified changes view shows: both (unchanged), only the left, or only the right. */
public enum LineSide {
    both,
    left,
    right
}
