/*
 * Holds a text range together with the foreground and background colors to apply and whether it is
 * underlined; all fields are final and set only by the constructor.
 */
package norterex;

import org.eclipse.swt.graphics.Color;

/** A highlighted range with its colors. */
public final class LineHighlight {
	public LineHighlight(final int start, final int end, final Color fg, final Color bg, final boolean line) {
		this.start = start;
		this.end = end;
		this.foreground = fg;
		this.background = bg;
		this.underline = line; }

	public final int start;
	public final int end;
	public final Color foreground;
	public final Color background;
	public final boolean underline; }
