package norterex;

import org.eclipse.swt.graphics.Rectangle;

/** Where the caret of a side pane is: the file line's top pixel, the file line and column, and the text's client area. */
record CaretInfo(int topPixel, int line, int column, Rectangle bounds) {
}
