package norterex;

import org.eclipse.swt.graphics.Color;

/** A change as the overlay between the side panes draws it: its fill and frame, and its lines on each side. */
record ChangeHighlight(Color fill, Color frame, HighlightRange left, HighlightRange right) {
}
