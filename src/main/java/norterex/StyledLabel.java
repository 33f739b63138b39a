/*
 * Draws one line of markup text on a canvas. setContent stores the markup and repaints;
 * computeSize and paint each build a TextLayout through createLayout, drawing the bold runs in a
 * bold font derived from the widget's font. When the client area is narrower than the laid-out
 * text, paint shortens the text to fit and applies bold again up to the cut. getBoldFont creates
 * the bold font on first use, and the dispose listener frees it.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A one-line label showing a markup text, its bold parts in bold, cut with "..." where it is too narrow. */
final class StyledLabel extends Canvas {
    /**
     * Starts empty, so sizing and painting work before setContent is called.
     */
    private @NotNull Markup content = new Markup("", java.util.List.of(), MarkupStyle.label);
    private @Nullable Font boldFont;

    StyledLabel(@NotNull Composite parent) {
        super(parent, SWT.DOUBLE_BUFFERED | SWT.NO_FOCUS);
        addListener(SWT.Paint, e -> paint(e.gc));
        addListener(SWT.Dispose, e -> {
            if (boldFont != null) {
                boldFont.dispose();
            }
        });
    }

    void setContent(@NotNull Markup content) {
        checkWidget();
        this.content = content;
        // Tells accessibility clients that the text changed, over the new text's length.
        getAccessible().textChanged(0, 0, content.text().length());
        redraw();
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        GC gc = new GC(this);
        try {
            TextLayout layout = createLayout(gc);
            // The height is at least one line of the current font, so an empty label still takes a
            // line's height.
            Point size = new Point(layout.getBounds().width, Math.max(layout.getBounds().height, gc.getFontMetrics().getHeight()));
            layout.dispose();
            return new Point(wHint != SWT.DEFAULT ? wHint : size.x, hHint != SWT.DEFAULT ? hHint : size.y);
        } finally {
            gc.dispose();
        }
    }

    private void paint(@NotNull GC gc) {
        TextLayout layout = createLayout(gc);
        try {
            int width = getClientArea().width;
            // A text of one character or less is never cut.
            if (layout.getBounds().width > width && content.text().length() > 1) {
                // cut the text at the width, ending in "..."
                int end = layout.getOffset(Math.max(0, width - gc.textExtent("...").x), 0, null);
                // setText on a TextLayout drops the styles createLayout applied, so bold is set
                // again below.
                layout.setText(content.text().substring(0, Math.max(0, end)) + "...");
                for (int[] range : content.boldRanges()) {
                    // Each bold run is clipped to end before the cut: a run at 10 of length 8 with
                    // the cut at 14 is bold over 10 to 13, and a run starting at or past the cut
                    // is skipped.
                    int last = Math.min(range[0] + range[1], Math.max(0, end)) - 1;
                    if (range[0] <= last) {
                        layout.setStyle(new TextStyle(getBoldFont(), null, null), range[0], last);
                    }
                }
            }
            gc.setForeground(getForeground());
            // Centres the line vertically; a layout taller than the area is drawn from the top.
            layout.draw(gc, 0, Math.max(0, (getClientArea().height - layout.getBounds().height) / 2));
        } finally {
            layout.dispose();
        }
    }

    @NotNull
    private TextLayout createLayout(@NotNull GC gc) {
        TextLayout layout = new TextLayout(getDisplay());
        layout.setFont(getFont());
        layout.setText(content.text());
        if (!content.boldRanges().isEmpty()) {
            TextStyle bold = new TextStyle(getBoldFont(), null, null);
            for (int[] range : content.boldRanges()) {
                // setStyle takes an inclusive end offset, hence start + length - 1.
                layout.setStyle(bold, range[0], range[0] + range[1] - 1);
            }
        }
        return layout;
    }

    @NotNull
    private Font getBoldFont() {
        if (boldFont == null) {
            // getFontData returns copies, so adding the bold bit does not change the widget's own
            // font; the new font belongs to this label.
            FontData[] data = getFont().getFontData();
            for (FontData d : data) {
                d.setStyle(d.getStyle() | SWT.BOLD);
            }
            boldFont = new Font(getDisplay(), data);
        }
        return boldFont;
    }
}
