/*
 * Shows one side of a comparison in a read-only styled text pane. Line data passed to setLineData
 * feeds the line-number margin, the per-line styler, the background colours and the
 * ComparisonLineLayout painter, which reads lineData, lineActions, onLinesChanged and hasSelection
 * back from this editor. One setLineData overload replaces the whole text; the other keeps the
 * current text and only re-colours it. updateCaretVisibility clears all of this state together.
 * The paint listener draws the text, the wrap guides, the margin and then the change markers, in
 * that order.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class ComparisonEditor extends AbstractTextPane {

    /**
     * The side this editor shows; marker ranges and colours are read for this side.
     */
    final Side2 comparison;

    private final LineNumberMargin marginHelper;

    private final AbstractTextMarkerPainter lineRenderer;

    private final ChangeSet moveComparison;

    /**
     * Null when no content is shown; getLineColor, hasChange, getLineData and LineMarkerProvider
     * all test it before use.
     */
    @Nullable TextSource lineData;

    private @Nullable ColorArrayProvider lineStyler;

    /**
     * lineActions and onLinesChanged are set only by the three-argument setLineData;
     * ComparisonLineLayout paints markers only when both are non-null.
     */
    @Nullable ChangeBlock lineActions;

    @Nullable Runnable onLinesChanged;

    /**
     * Passed into the marker paint settings, so setHasSelection redraws after changing it.
     */
    boolean hasSelection;

    ComparisonEditor(final @NotNull Side2 comparison,
                     final @NotNull ColorScheme2 colors,
                     final @NotNull Settings2 settings,
                     final @NotNull LazyRef ref,
                     final @NotNull Composite parent) {
        super(parent, colors, settings);

        this.comparison = comparison;
        // Only the vertical scroll bar is hidden; vertical position is driven from outside, for
        // example through EditorViewport.
        this.textWidget.getVerticalBar().setVisible(false);

        final var colorSource = new LineColorProvider3(this);
        final var renderer = new StyledTextPainter(this.textWidget, colorSource, colors);
        this.marginHelper = new LineNumberMargin(colorSource, this.textWidget, colors);
        // The change set is named with the side so the two editors get different names, and it is
        // bound to this text widget.
        this.moveComparison = new ChangeSet("moveComparison" + comparison);
        this.moveComparison.setControl(this.textWidget);

        this.lineRenderer = new ComparisonLineLayout(this, this.textWidget, colors, b -> {}, this.moveComparison, ref, colors, comparison);

        final var wordWrap = new WordWrapHelper(this.textWidget, colors);

        this.textWidget.addListener(SWT.Paint, e -> {
            renderer.paint(e, this.getVerticalOffset());
            wordWrap.paintWrapGuides(e);
            this.marginHelper.paint(e);

            // Pixel 0 and the last client pixel give the first and last visible line indices, so
            // the marker painter only handles lines on screen.
            final int topIndex = this.textWidget.getLineIndex(0);

            final Rectangle clientArea = this.textWidget.getClientArea();
            final int bottomIndex = this.textWidget.getLineIndex(clientArea.height - 1);

            this.lineRenderer.paint(topIndex, bottomIndex, clientArea, e);
        });
        this.textWidget.addLineStyleListener(e -> {
            renderer.styleLine(e, this.lineStyler);
            wordWrap.applyWrapIndent(e);
        });

        new LineMarkerProvider(this).installListeners(this.textWidget);
    }

    @Override
    protected void setHighlightedLine(final int line) {
        this.marginHelper.highlightLine(line);
    }

    @Override
    protected @Nullable Color getLineColor(final int line) {
        final TextSource d = this.lineData;
        if (d == null) return null;
        // A line gets a background only when it has a highlight; getBlocks tells
        // getChangedBackground whether the line also has inline blocks.
        return d.getHighlight(line, HighlightMode.at) != null ? this.colors.getChangedBackground(d.getBlocks(line) != null) : null;
    }

    @Override
    protected int getDiffIndex(final int line) {
        return line;
    }

    @Override
    protected boolean hasChange(final int line) {
        // True for every line as soon as any line data is set, whatever the line index.
        return this.lineData != null;
    }

    @Override
    public void setFont(final @Nullable Font font) {
        super.setFont(font);
        // After a font change the left margin is reset to the line-number margin's current width.
        this.refreshHighlight();
    }

    /**
     * Replaces the shown text and drops any line actions, callback and selection left over from an
     * earlier comparison, then scrolls back to column 0.
     */
    void setLineData(final @NotNull TextSource lines) {
        this.lineData = lines;
        this.lineActions = null;
        this.onLinesChanged = null;
        this.hasSelection = false;
        this.lineRenderer.setContent(lines);
        this.marginHelper.setLineData(lines);
        // The styler captures this lines instance, so later calls style against the data they were
        // created with.
        this.lineStyler = (line, offset, style) -> this.createColors(line, offset, style, lines);
        this.setContent(lines);
        this.setHorizontalScroll(0);
        this.refreshHighlight();
    }

    /**
     * Keeps the current text and re-applies colours and markers; the line count of lines must
     * equal the widget's line count, which Check.require enforces.
     */
    void setLineData(final @NotNull TextSource lines, final @NotNull ChangeBlock lineToBlock,
                     final @NotNull Runnable onLinesChanged) {
        Check.require(lines.getCount() == this.textWidget.getLineCount());

        this.lineData = lines;
        this.lineActions = lineToBlock;
        this.onLinesChanged = onLinesChanged;
        this.hasSelection = false;
        this.lineRenderer.setContent(lines);
        this.marginHelper.setLineData(lines);
        this.lineStyler = (line, offset, style) -> this.createColors(line, offset, style, lines);
        // All old line backgrounds are cleared first, so lines that are no longer changed lose
        // their colour before changed lines are painted again one by one.
        this.textWidget.setLineBackground(0, this.textWidget.getLineCount(), null);
        for (int i = 0; i < lines.getCount(); i++) {
            final var color = this.getLineColor(i);
            if (color != null) {
                this.textWidget.setLineBackground(i, 1, color);
            }
        }
        this.textWidget.redraw();
    }

    /**
     * Clears every piece of line state and empties the text, leaving the editor with nothing
     * shown.
     */
    void updateCaretVisibility() {
        this.lineData = null;
        this.lineActions = null;
        this.onLinesChanged = null;
        this.hasSelection = false;
        this.lineRenderer.setContent(null);
        this.marginHelper.setLineData((TextProvider) null);
        this.lineStyler = null;
        this.textWidget.setText("");
        this.refreshHighlight();
    }

    void setHasSelection(final boolean selected) {
        this.hasSelection = selected;
        this.textWidget.redraw();
    }

    boolean hasMarkerAt(final @NotNull Point displayLocation) {
        return this.lineRenderer.hasMarkerAt(displayLocation);
    }

    @NotNull ChangeSet getMoveComparison() {
        return this.moveComparison;
    }

    void alignLine(int from, int to) {
        final int p0 = this.textWidget.toDisplay(0, this.textWidget.getLinePixel(from)).y;
        this.isLineMarked(this.textWidget.getTopPixel() + p0 - to);
    }

    @NotNull Control getControl() {
        return this.textWidget;
    }

    private void refreshHighlight() {
        // Only the left margin is set, and it is made as wide as the line-number margin.
        this.textWidget.setMargins(this.marginHelper.getWidth(), 0, 0, 0);
    }

    /**
     * Returns the highlight range at this line, or null when there is no line data or no
     * highlight.
     */
    final @Nullable DiffRange getLineData(int index) {
        return this.lineData != null ? this.lineData.getHighlight(index, HighlightMode.at) : null;
    }
}
