/*
 * Paints the gutter of a side-by-side diff: two line-number columns at leftEdge and rightEdge from
 * a TextModel. For each run of consecutive lines on the left or right side, it also paints a
 * coloured block with arrow buttons. computeWidth must run before paint, because it sets the
 * column edges and the button width that paint and paintChange use. Each paint rebuilds markers
 * with the drawn button rectangles, which DiffClickHandler hit-tests and forwards to
 * buttonListener.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.jetbrains.annotations.Nullable;

final class SideBySideDiffPainter {
    /**
     * Fills from this line's top to the next line's top pixel, so the highlight also covers any
     * extra space between the two lines.
     */
    public static void fillLineGap(int lineIndex, int top, int margin, StyledText textView, ColorScheme2 colors, GC gc) {
        int bottom = textView.getLinePixel(lineIndex + 1);
        int height = bottom - top;
        gc.setBackground(colors.getGapBackground());
        gc.fillRectangle(0, top, margin, height);
    }

    /**
     * Holds the ButtonArea of every button from the most recent paint only.
     */
    final List markers = new ArrayList();
    private final SpacedStyledText textView;
    private final ColorScheme2 colors;
    private final int padding;
    ButtonListener buttonListener;
    private int leftEdge;
    private int rightEdge;
    private int buttonWidth;
    @Nullable private TextModel diffLines;
    private boolean showLeft;
    private boolean showRight;
    // a side that doesn't exist (an added or deleted file) has no line numbers
    private boolean numberLeft = true;
    private boolean numberRight = true;
    private int highlightLine = -1;

    public SideBySideDiffPainter(SpacedStyledText textView, ColorScheme2 colors, ChangeSet changeSet) {
        this.textView = textView;
        this.colors = colors;
        new DiffClickHandler(this).attach(textView, changeSet);
        padding = 5 * ColorKeys.getAverageCharWidth(textView);
    }

    public void clearDiffLines() {
        // After this, paint draws only the background and computeWidth returns 0.
        diffLines = null;
    }

    public void setDiffLines(@Nullable TextModel diffLines, boolean showLeft, boolean showRight) {
        this.diffLines = diffLines;
        this.showLeft = showLeft;
        this.showRight = showRight;
    }

    public void setNumberedSides(boolean left, boolean right) {
        numberLeft = left;
        numberRight = right;
    }

    public void paint(Event e) {
        int width = textView.getLeftMargin();
        int index = textView.getLineIndex(e.y);
        int docs = textView.getLineCount();
        int bottomY = e.y + e.height;
        // Fill background
        e.gc.setBackground(colors.getGutterBackground());
        e.gc.fillRectangle(0, e.y, width - 1, e.height);
        e.gc.setBackground(ThemeColors.backgroundOf((Control) textView.getParent()));
        // The last margin column is painted in the parent's background as a separator.
        e.gc.fillRectangle(width - 1, e.y, 1, e.height);
        // Markers are cleared before the null check, so with no diff lines no old buttons remain
        // clickable.
        markers.clear();
        if (diffLines == null) {
            return;
        }
        // Draw line numbers, buttons and diff decorations
        int hunks = Math.min(docs, diffLines.getLineCount());
        int charWidth = ColorKeys.getAverageCharWidth(textView);
        e.gc.setForeground(colors.getGutterForeground());
        // side and top describe the run being collected; starting with both means the first
        // segment change paints nothing.
        LineSide side = LineSide.both;
        int top = 0;
        // The loop runs one past the last line, so the final run can be closed at the bottom of
        // line hunks-1.
        for (int i = index; i <= hunks; ++i) {
            if (i == hunks) {
                if (side == LineSide.left || side == LineSide.right) {
                    int bottom = textView.getLinePixel(i - 1) + textView.getLineHeight(i - 1);
                    paintChange(side, i - 1, top, bottom, width, charWidth, e.gc);
                }
                break;
            }
            int top0 = textView.getLinePixel(i);
            // A run cut off by the bottom of the paint area is closed at the top of the first line
            // that is not visible.
            if (top0 >= bottomY) {
                paintChange(side, i - 1, top, top0, width, charWidth, e.gc);
                break;
            }
            if (i == highlightLine) {
                fillLineGap(i, top0, width - 1, textView, colors, e.gc);
            }
            // compactIndexOf supplies the left column's number and getEnd the right one's;
            // negative values draw nothing.
            int start = diffLines.compactIndexOf(i);
            paintLineNumber(numberLeft ? start : -1, leftEdge, top0, e.gc);
            int number = diffLines.getEnd(i);
            paintLineNumber(numberRight ? number : -1, rightEdge, top0, e.gc);
            LineSide seg = diffLines.getSegment(i);
            // A segment change closes the previous run, covering lines up to i-1 from top to this
            // line's top, and starts a new run here.
            if (seg != side) {
                paintChange(side, i - 1, top, top0, width, charWidth, e.gc);
                side = seg;
                top = top0;
                continue;
            }
        }
    }

    public int computeWidth() {
        if (diffLines == null) {
            return 0;
        }
        int count = diffLines.getLineCount();
        int maxLeft = -1;
        int maxRight = -1;
        for (int i = 0; i < count; ++i) {
            maxLeft = Math.max(maxLeft, diffLines.compactIndexOf(i));
            maxRight = Math.max(maxRight, diffLines.getEnd(i));
        }
        maxLeft += 1;
        maxRight += 1;
        // Example: a largest left index of 99 becomes 100, which is 3 digits. leftEdge is the
        // larger of three digit widths and two button widths, plus padding. rightEdge adds padding
        // and the same measure for the right column, and the result is rightEdge plus padding.
        this.buttonWidth = 10 * ColorKeys.getAverageCharWidth(textView);
        int minButton = 2 * buttonWidth;
        GC gc = new GC(textView);
        try {
            int charWidth = gc.textExtent("0\n" + "1\n" + "2\n" + "3\n" + "4\n" + "5\n" + "6\n" + "7\n" + "8\n" + "9").x;
            leftEdge = Math.max(charWidth * countDigits(maxLeft), minButton) + padding;
            rightEdge = leftEdge + padding + Math.max(charWidth * countDigits(maxRight), minButton);
        } finally {
            gc.dispose();
        }
        return rightEdge + padding;
    }

    public void setHighlightLine(int line) {
        if (line == this.highlightLine) {
            return;
        }
        this.highlightLine = line;
        int width = textView.getLeftMargin();
        int height = textView.getSize().y;
        textView.redraw(0, 0, width, height, false);
    }

    public void setButtonListener(ButtonListener listener) {
        buttonListener = listener;
    }

    /**
     * Draws nothing for an empty run, for a run on neither side, or when the line has no highlight
     * segment. _aLine is the run's last line, and lineWidth receives the average character width.
     */
    private void paintChange(LineSide side, int _aLine, int top, int bottom, int width, int lineWidth, GC gc) {
        int h = bottom - top;
        if (h == 0) {
            return;
        }
        if (side != LineSide.left && side != LineSide.right) {
            return;
        }
        DiffSegment ds = Check.notNull(diffLines).getHighlightAt(_aLine);
        if (ds == null) {
            return;
        }
        Color prevColor = gc.getForeground();
        gc.setLineWidth(lineWidth);
        if (side == LineSide.left) {
            // A left-arrow button needs a removed segment and showLeft; a right-arrow button needs
            // only showRight.
            boolean leftMod = showLeft && ds.getKind() == ChangeKind.removed;
            if (!leftMod && !showRight) {
                return;
            }
            // If both left and right arrows are drawn, we use a wider button area.
            int buttonCount = (leftMod && showRight ? 2 : 1);
            // Buttons fill slots leftward from rightEdge. The first slot is buttonWidth wide and
            // ends one pixel before rightEdge, and area.x then moves left by one width for a
            // second button.
            Rectangle area = new Rectangle(rightEdge - buttonWidth - 1, top, buttonWidth, h);
            // Fill whole background
            gc.setBackground(colors.getLeftBackground(false));
            gc.fillRectangle(rightEdge - buttonCount * buttonWidth, top, buttonCount * buttonWidth, h);
            // Fill side edges
            gc.setBackground(colors.getRightEdgeColor());
            gc.fillRectangle(rightEdge, top, 1, h);
            // Fill top and bottom edges
            gc.fillRectangle(0, top, width, 1);
            gc.fillRectangle(0, bottom - 1, width, 1);
            // Draw right arrow button
            gc.setForeground(colors.getButtonForeground());
            if (showRight) {
                gc.fillRectangle(area.x, top, 1, h);
                DiffArrows.drawArrow(gc, area.x + area.width / 2, area.y + area.height / 2, false, lineWidth);
                // ButtonArea copies the rectangle, so moving area.x afterwards leaves the recorded
                // button in place.
                markers.add(new ButtonArea(area, ds, true));
                area.x -= area.width;
            }
            // Draw left arrow button
            if (leftMod) {
                gc.fillRectangle(area.x, top, 1, h);
                DiffArrows.drawArrow(gc, area.x + area.width / 2, area.y + area.height / 2, lineWidth);
                markers.add(new ButtonArea(area, ds, false));
            }
        } else {
            // This branch mirrors the left one, anchored at leftEdge. The right-arrow button needs
            // an added segment and showRight; the left-arrow button needs only showLeft.
            boolean rightMod = showRight && ds.getKind() == ChangeKind.added;
            if (!showLeft && !rightMod) {
                return;
            }
            int buttonCount = (showLeft && rightMod ? 2 : 1);
            Rectangle area = new Rectangle(leftEdge - buttonWidth - 1, top, buttonWidth, h);
            // Fill whole background
            gc.setBackground(colors.getRightBackground(false));
            gc.fillRectangle(leftEdge - buttonCount * buttonWidth, top, buttonCount * buttonWidth, h);
            // Fill side edges
            gc.setBackground(colors.getLeftEdgeColor());
            gc.fillRectangle(leftEdge, top, 1, h);
            // Fill top and bottom edges
            gc.fillRectangle(0, top, width, 1);
            gc.fillRectangle(0, bottom - 1, width, 1);
            // Draw right arrow button
            gc.setForeground(colors.getButtonForeground());
            if (rightMod) {
                gc.fillRectangle(area.x, top, 1, h);
                DiffArrows.drawArrow(gc, area.x + area.width / 2, area.y + area.height / 2, lineWidth);
                markers.add(new ButtonArea(area, ds, true));
                area.x -= area.width;
            }
            // Draw left arrow button
            if (showLeft) {
                gc.fillRectangle(area.x, top, 1, h);
                DiffArrows.drawArrow(gc, area.x + area.width / 2, area.y + area.height / 2, true, lineWidth);
                markers.add(new ButtonArea(area, ds, false));
            }
        }
        gc.setForeground(prevColor);
    }

    private int countDigits(int i) {
        return String.valueOf(i).length();
    }

    private void paintLineNumber(int number, int x, int y, GC gc) {
        // A negative number means there is no line on that side; shown numbers are 1-based.
        if (number < 0) {
            return;
        }
        ColorKeys.drawText(String.valueOf(number + 1), x, y, gc);
    }
}
