package norterex;

/** Where a changes view puts its caret when it shows a change (again). */
public enum ScrollMode {
    /** Keeps the line the caret is on. */
    PRESERVE,
    /** Keeps the line, taken from the right side to the left one (the view switched sides). */
    PRESERVE_LEFT_FROM_RIGHT,
    /** Keeps the line, taken from the left side to the right one. */
    PRESERVE_RIGHT_FROM_LEFT,
    TO_FIRST_CHANGE,
    TO_LAST_CHANGE
}
