package norterex;

/** Where a drop lands relative to the row TreeDropTarget found: above it, on it, or below it. */
public enum DropPosition {
    before,
    at,
    after
}
