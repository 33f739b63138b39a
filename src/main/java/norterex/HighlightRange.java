package norterex;

/** The lines [start, end) one side pane shows of a change, for the overlay between the panes. */
record HighlightRange(int start, int end) {
}
