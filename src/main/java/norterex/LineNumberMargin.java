/*
 * Paints the line-number gutter in the left margin of a SpacedStyledText. paint fills the
 * background and draws 1-based numbers from the LineMap for each visible view line, marking
 * wrapped continuations. It then overlays per-line colours from the ColorSource and draws a right
 * border. computeGutterWidth sizes the margin from the largest number. Without a LineMap, only the
 * background and the border are painted.
 */
package norterex;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.jetbrains.annotations.Nullable;

final class LineNumberMargin {
    private final ColorSource model;
    private final SpacedStyledText textView;
    private final ColorScheme2 colors;
    private final int gutterPadding;
    /**
     * Maps view line indexes to document line numbers; a negative number marks a view line that
     * has no number.
     */
    @Nullable private TextProvider lineMap;
    private int highlightLine = -1;

    public LineNumberMargin(ColorSource model, SpacedStyledText textView, ColorScheme2 colors) {
        this.model = model;
        this.textView = textView;
        this.colors = colors;
        gutterPadding = 5 * ColorKeys.getAverageCharWidth(textView);
    }

    public void setLineData(@Nullable TextProvider lineMap) {
        this.lineMap = lineMap;
    }

    public void paint(Event e) {
        int margin = textView.getLeftMargin();
        int topIndex = textView.getLineIndex(e.y);
        int lineCount = textView.getLineCount();
        int bottomY = e.y + e.height;
        GC gc = e.gc;
        // Fill gutter background
        if (margin > 0 && margin > 1) {
            gc.setBackground(colors.getGutterBackground());
            gc.fillRectangle(0, e.y, margin - 1, e.height);
        }
        if (lineMap == null) {
            paintRightBorder(margin, e);
            return;
        }
        int docs = Math.min(lineCount, lineMap.getCount());
        int lineHeight = textView.getLineHeight();
        boolean wrap = textView.getWordWrap();
        // Draw gutter foreground and line numbers.
        gc.setForeground(colors.getGutterForeground());
        boolean indentFlag = WordWrapHelper.isWordWrapIndentEnabled();
        // Holds the bottom of the last numbered line, or -1 after an unnumbered one, so
        // continuation marks appear only below a numbered line.
        int prevBottom = -1;
        for (int i = topIndex; i < docs; ++i) {
            int top = textView.getLinePixel(i);
            // With word wrap on and wrap indent off, the gap between the previous numbered line's
            // first row and this line's top holds its wrapped rows, which get repeated marks. The
            // GC alpha is saved and restored around the marks. This step runs before the bottomY
            // break, so the last visible line's continuation is marked too.
            if (prevBottom >= 0 && wrap && !indentFlag) {
                int prevAlpha = ColorKeys.getAlpha(gc);
                int x = margin - gutterPadding - lineHeight;
                LineNumberGutter.drawRepeatedMarks(x, prevBottom, top, lineHeight, gc);
                ColorKeys.setAlpha(gc, prevAlpha);
            }
            if (top >= bottomY) {
                break;
            }
            if (i == highlightLine) {
                SideBySideDiffPainter.fillLineGap(i, top, margin - 1, textView, colors, gc);
            }
            // Draw line number.
            int docIndex = lineMap.mapIndex(i);
            if (docIndex < 0) {
                prevBottom = -1;
                continue;
            }
            String text = String.valueOf(docIndex + 1);
            int x = margin - gutterPadding;
            ColorKeys.drawText(text, x, top, gc);
            prevBottom = top + lineHeight;
        }
        // Draw gutter decorations, overdrawing the text.
        Rectangle savedClip = gc.getClipping();
        try {
            Color prevDecoration = null;
            for (int i = topIndex; i < docs; ++i) {
                int top = textView.getLinePixel(i);
                // Each line's decoration colour is painted along the top of the next line. This
                // happens before the bottomY check, so the decoration below the last visible line
                // is drawn too.
                if (prevDecoration != null) {
                    LineMarkPainter.drawBottomMark(0, top - 1, margin, prevDecoration, gc);
                }
                if (top >= bottomY) {
                    break;
                }
                Color fore = model.getForegroundColor(i, false);
                if (fore != null) {
                    LineMarkPainter.drawTopMark(0, top, margin, fore, gc);
                }
                prevDecoration = model.getLineDecorationColor(i, false);
            }
        } finally {
            gc.setClipping(savedClip);
        }
        paintRightBorder(margin, e);
    }

    public int getWidth() {
        if (lineMap == null) {
            return 0;
        }
        int lineCount = lineMap.getCount();
        // Starting at 0 ignores negative entries, and an empty map still yields one digit after
        // the increment.
        int maxNum = 0;
        for (int i = 0; i < lineCount; ++i) {
            int num = lineMap.mapIndex(i);
            maxNum = Math.max(maxNum, num);
        }
        maxNum += 1; // because we show line numbers starting with 1
        GC gc = new GC(textView);
        try {
            // The extent of the ten digits on separate lines is the width of the widest digit. For
            // example, a largest number of 1235 needs 4 digits, giving 2 paddings plus 4 such
            // widths.
            int charWidth = gc.textExtent("0\n" + "1\n" + "2\n" + "3\n" + "4\n" + "5\n" + "6\n" + "7\n" + "8\n" + "9").x;
            int digits = String.valueOf(maxNum).length();
            return 2 * gutterPadding + charWidth * digits;
        } finally {
            gc.dispose();
        }
    }

    public void highlightLine(int line) {
        if (line == this.highlightLine) {
            return;
        }
        this.highlightLine = line;
        int w = textView.getLeftMargin();
        int h = textView.getSize().y;
        // Only the margin strip is redrawn, because the highlight is painted only there.
        textView.redraw(0, 0, w, h, false);
    }

    private void paintRightBorder(int w, Event e) {
        if (w > 0) {
            GC gc = e.gc;
            gc.setForeground(ThemeColors.backgroundOf((Control) textView.getParent()));
            gc.setAdvanced(true);
            // The rectangle starts at x = -1 and reaches one pixel above and below the event area,
            // so only its right edge at x = w - 1 shows, in the parent's background colour.
            gc.drawRectangle(-1, e.y - 1, w, e.height + 1);
        }
    }
}
