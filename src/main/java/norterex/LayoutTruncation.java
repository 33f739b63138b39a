package norterex;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.graphics.TextStyle;
import org.jetbrains.annotations.NotNull;

/**
 * Shortens the text of a laid-out label with an ellipsis until it fits a width, keeping the styles of the characters
 * left. PLAIN cuts the middle, so a ref name keeps its start and its end; WITH_SUFFIX cuts the end, where a label puts
 * its suffix (such as a tag's message).
 */
enum LayoutTruncation {
    PLAIN,
    WITH_SUFFIX;

    private static final String ELLIPSIS = "\u2026";

    public void apply(@NotNull TextLayout layout, int width, @NotNull GC gc) {
        if (layout.getBounds().width <= width) {
            return;
        }
        String text = layout.getText();
        int[] ranges = layout.getRanges();
        TextStyle[] styles = layout.getStyles();
        // the most characters that still fit
        int low = 0;
        int high = text.length() - 1;
        while (low < high) {
            int keep = (low + high + 1) / 2;
            setText(layout, text, keep, ranges, styles);
            if (layout.getBounds().width <= width) {
                low = keep;
            } else {
                high = keep - 1;
            }
        }
        setText(layout, text, low, ranges, styles);
    }

    private void setText(@NotNull TextLayout layout, @NotNull String text, int keep, int[] ranges, TextStyle[] styles) {
        int head = this == PLAIN ? (keep + 1) / 2 : keep;
        int tail = keep - head;
        int tailStart = text.length() - tail;
        layout.setText(text.substring(0, head) + ELLIPSIS + text.substring(tailStart));
        for (int i = 0; i < styles.length; i++) {
            int start = ranges[2 * i];
            int end = ranges[2 * i + 1];
            // the part of the range in the head, and the part in the tail
            if (start < head) {
                layout.setStyle(styles[i], start, Math.min(end, head - 1));
            }
            if (end >= tailStart) {
                int offset = head + ELLIPSIS.length() - tailStart;
                layout.setStyle(styles[i], Math.max(start, tailStart) + offset, end + offset);
            }
        }
    }
}
