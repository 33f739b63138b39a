package norterex.merge;

/** Whether a merge editor pane marks its change blocks (CHARACTERS) or shows plain text (NONE). */
public enum HighlightMode {
    NONE,
    CHARACTERS
}
