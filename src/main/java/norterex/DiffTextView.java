package norterex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One side of the side-by-side changes pane: the side's lines of the compared file (syntax coloured, changed lines
 * tinted, inner-line changes marked) and an overview ruler of the side's changes at its outer edge.
 */
final class DiffTextView extends AbstractTextPane {
    @NotNull private final Side2 side;
    @NotNull private final OverviewRuler ruler;
    @Nullable private DiffSpanModel content;
    /** The change range of each line of this side, or null. */
    private DiffRange[] lineRanges = new DiffRange[0];
    private List changes = Collections.emptyList();
    @Nullable private ColorArrayProvider lineColors;

    DiffTextView(@NotNull Composite parent, @NotNull ColorScheme2 colors, @NotNull Settings2 settings, @NotNull Side2 side) {
        super(parent, colors, settings);
        this.side = side;
        this.ruler = new OverviewRuler(parent);
        final StyledTextPainter painter = new StyledTextPainter(textWidget, new SideColors(), colors);
        textWidget.addListener(SWT.Paint, event -> painter.paint(event, getVerticalOffset()));
        textWidget.addLineStyleListener(event -> painter.styleLine(event, lineColors));
    }

    /** Shows the side of the compared file; the ranges are its changed ranges. */
    void setFile(@NotNull ChangeRef file, @NotNull List ranges) {
        final DiffSpanModel model = file.getSideView(side);
        content = model;
        changes = ranges;
        lineRanges = new DiffRange[model.getLineCount()];
        for (DiffRange range : (List<DiffRange>) ranges) {
            for (int line = range.getStart(side); line < Math.min(range.getEnd(side), lineRanges.length); line++) {
                lineRanges[line] = range;
            }
        }
        lineColors = (line, count, palette) -> {
            if (model.getLine(line) == DiffLine.text) {
                return createColors(line, count, palette, model);
            }
            final Color[] result = new Color[count];
            Arrays.fill(result, colors.blankColor());
            return result;
        };
        setContent(model);
        for (int line = 0; line < textWidget.getLineCount(); line++) {
            textWidget.setLineBackground(line, 1, getLineColor(line));
        }
        ruler.setData(model.getLineCount(), ranges, new SideStripes());
    }

    /** The changes view's name (ChangesViewBase) for setFile. */
    void setContents(@NotNull ChangeRef file, boolean shown, @NotNull List ranges) {
        setFile(file, ranges);
    }

    /** The lines this side shows of a change, for the overlay between the panes. */
    @NotNull
    HighlightRange getHighlightRange(@NotNull DiffRange range, boolean wrapped, boolean otherWrapped) {
        return new HighlightRange(range.getStart(side), range.getEnd(side));
    }

    /** Shows nothing. */
    void clear() {
        content = null;
        changes = Collections.emptyList();
        lineRanges = new DiffRange[0];
        lineColors = null;
        setTextSilently("");
        ruler.setData(0, null, null);
    }

    @NotNull
    StyledText getStyledText() {
        return textWidget;
    }

    @NotNull
    Side2 getContext() {
        return side;
    }

    /** The overview ruler, placed at the side's outer edge. */
    @NotNull
    Control refreshHighlight() {
        return ruler;
    }

    /** The side's text control. */
    @NotNull
    Control updateCaretVisibility() {
        return textWidget;
    }

    @NotNull
    Control getControl() {
        return textWidget;
    }

    /** Scrolls to the top pixel; whether the view moved. */
    boolean scrollTo(int pixel) {
        return isLineMarked(pixel);
    }

    /** A click on the ruler hands the range clicked. */
    void setOverviewData(@NotNull Consumer<DiffRange> onRange) {
        ruler.setClickHandler(onRange::accept);
    }

    /** The callback runs when this side scrolls; a horizontal scroll is followed by the other side. */
    void linkScroll(@NotNull DiffTextView other, @NotNull Runnable onScroll) {
        scheduleRedraw(onScroll);
        textWidget.getHorizontalBar().addListener(SWT.Selection, event -> other.setHorizontalScroll(textWidget.getHorizontalPixel()));
    }

    /** The first line of the next (or previous) change from the current line on this side, or -1. */
    int findChange(boolean forward) {
        final int line = getCurrentLine();
        int found = -1;
        for (DiffRange range : (List<DiffRange>) changes) {
            final int start = range.getStart(side);
            if (forward && start > line) {
                return start;
            }
            if (!forward && start < line) {
                found = start;
            }
        }
        return found;
    }

    /** The line of this side that stands for the marker (an extra line), or -1. */
    int indexOf(@NotNull ChangeMarker marker) {
        final DiffSpanModel model = content;
        if (model != null) {
            for (int line = 0; line < model.getLineCount(); line++) {
                if (model.getLineData(line) == marker) {
                    return line;
                }
            }
        }
        return -1;
    }

    @Override
    protected boolean hasChange(int line) {
        return content != null && line >= 0 && line < content.getLineCount() && content.getLine(line) == DiffLine.text;
    }

    @Override
    protected int getDiffIndex(int line) {
        return content != null ? content.compactIndexOf(line) : -1;
    }

    @Override
    @Nullable
    protected Color getLineColor(int line) {
        final DiffRange range = line >= 0 && line < lineRanges.length ? lineRanges[line] : null;
        if (range == null) {
            return null;
        }
        return side.isLeft() ? colors.leftTint(true) : colors.rightTint(true);
    }

    @Override
    protected void setHighlightedLine(int line) {
        textWidget.redraw();
    }

    /** The ruler's stripes: a change's lines on this side, coloured by its kind. */
    private final class SideStripes implements LineColorSource {
        @Override
        public int getStripeStart(Object range) {
            return ((DiffRange) range).getStart(side);
        }

        @Override
        public int getStripeEnd(Object range) {
            return ((DiffRange) range).getEnd(side);
        }

        @NotNull
        @Override
        public Color getStripeColorOf(@NotNull Object o, @NotNull Color color) {
            final DiffRange range = (DiffRange) o;
            if (range.getLength(Side2.LEFT) == 0) {
                return colors.getAddedColor();
            }
            return range.getLength(Side2.RIGHT) == 0 ? colors.getRemovedColor() : colors.getModifiedColor();
        }
    }

    /** The text's colours: the pane background and the inner-line changes of a changed line. */
    private final class SideColors implements ColorSource {
        @Override
        public Color getBackgroundColor(boolean editable) {
            return colors.backgroundColor();
        }

        @Override
        @Nullable
        public Color getLineBackground(int line) {
            return null;
        }

        @Override
        @Nullable
        public Color getForegroundColor(int line, boolean isCurrent) {
            return null;
        }

        @Override
        @Nullable
        public Color getLineDecorationColor(int line, boolean isCurrent) {
            return null;
        }

        @Override
        public List getMarkers(int line) {
            final DiffSpanModel model = content;
            final List ranges = model != null && line < lineRanges.length && lineRanges[line] != null ? model.getEquivalentLines(line) : null;
            if (ranges == null) {
                return Collections.emptyList();
            }
            final Color changed = side.isLeft() ? colors.leftTint(false) : colors.rightTint(false);
            final List markers = new ArrayList<>(ranges.size());
            for (SelectionRange block : (List<SelectionRange>) ranges) {
                final Color fill = block.getStart() == block.getEnd() || block.owner().isModified() ? changed : colors.neutralColor(false);
                markers.add(new LineHighlight(block.getStart(), block.getEnd(), fill, fill, block.isLineEnding()));
            }
            return markers;
        }

        @Override
        public boolean isWordWrap() {
            return false;
        }

        @Override
        @Nullable
        public String getSymbolText(SpacedStyledText textComponent, int line, boolean wordWrap) {
            return null;
        }

        @NotNull
        @Override
        public Color getDefaultBackground() {
            return colors.getBackground();
        }

        @NotNull
        @Override
        public Color getDefaultForeground() {
            return colors.getForeground();
        }
    }
}
