/*
 * Shows a file's changes in one text pane that has a line-number gutter, a row renderer and an
 * overview ruler of change stripes on each side. setFile installs a change's TextModel in the
 * package-visible document and fileModel fields, which the color, span and stripe helpers built
 * here read back. updateCaretVisibility, which clear also calls, sets those fields to null so that
 * the same helpers fall back to empty results. Each paint runs the background painter, the gutter
 * and the row renderer in that order, then hands the visible line range to the rulers, which
 * recompute only when that range changes.
 */
package norterex;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class UnifiedChangesView extends AbstractTextPane
{
    private final ChangeSet unifiedChanges;
    private final SideBySideDiffPainter gutter;
    private final AbstractTextMarkerPainter rowRenderer;
    private final OverviewRuler leftStripes;
    private final OverviewRuler rightStripes;
    private final LineColorSource leftStripeProvider;
    private final LineColorSource rightStripeProvider;
    /**
     * Holds the last visible range handed to the rulers; Integer.MAX_VALUE in both fields means
     * none yet, so the next paint always recomputes.
     */
    private int visibleFirstLine;
    private int visibleLastLine;
    @Nullable
    private ColorArrayProvider lineColors;
    /**
     * Read directly by the providers and click handlers; null means the pane is empty.
     */
    @Nullable
    TextModel document;
    @Nullable
    ChangeRef fileModel;

    public static UnifiedChangesView create(ColorScheme2 scheme, Settings2 settings, LazyRef holder, Composite composite, Expandable expandable)
    {
        return new UnifiedChangesView(scheme, settings, holder, WidgetSetup.createComposite(composite), expandable);
    }

    private UnifiedChangesView(ColorScheme2 scheme, Settings2 settings, LazyRef holder, Composite composite, Expandable expandable)
    {
        super(composite, scheme, settings);
        // Reset before any listener is added, so the first paint always updates the rulers.
        resetCaches();
        LineColorProvider2 colorProvider = new LineColorProvider2(this);
        StyledTextPainter painter = new StyledTextPainter(textWidget, colorProvider, scheme);
        unifiedChanges = new ChangeSet("changesUnified");
        unifiedChanges.setControl(getTextWidget());
        gutter = new SideBySideDiffPainter(textWidget, scheme, unifiedChanges);
        leftStripes = new OverviewRuler(composite);
        rightStripes = new OverviewRuler(composite);
        leftStripeProvider = new SideStripeProvider(this, scheme, Side2.LEFT);
        rightStripeProvider = new SideStripeProvider(this, scheme, Side2.RIGHT);
        rowRenderer = new ChangesRowModel(this, textWidget, scheme, expandable, unifiedChanges, holder);
        // Paint order matters: the text painter draws first, then the gutter and the row renderer
        // draw on top. The rulers come last, using the line indices under the client area's top
        // and bottom pixels.
        textWidget.addListener(SWT.Paint, event -> {
            painter.paint(event, getVerticalOffset());
            gutter.paint(event);
            int lineIndex = textWidget.getLineIndex(0);
            Rectangle clientArea = textWidget.getClientArea();
            int lineIndex1 = textWidget.getLineIndex(clientArea.height - 1);
            rowRenderer.paint(lineIndex, lineIndex1, clientArea, event);
            updateVisibleRange(lineIndex, lineIndex1);
        });
        textWidget.addLineStyleListener(event -> painter.styleLine(event, lineColors));
        // The layout is the left ruler, a one-pixel gap, the text as the main control, another
        // gap, then the right ruler.
        StripeLayoutBuilder layout = StripeLayoutBuilder.of(composite);
        layout.add((Control) leftStripes);
        layout.addSpacing(1);
        layout.addMain((Control) textWidget);
        layout.addSpacing(1);
        layout.add((Control) rightStripes);
        // Fills the whole composite with the theme background, so the gaps between the rulers and
        // the text are painted as well.
        composite.addListener(SWT.Paint, event -> {
            Point size = composite.getSize();
            event.gc.setBackground(ThemeColors.backgroundOf((Control) composite));
            event.gc.fillRectangle(0, 0, size.x, size.y);
        });
        new InlineSpanProvider(this).installListeners(textWidget);
    }

    @Override
    @Nullable
    protected Color getLineColor(int line)
    {
        if (document == null)
        {
            return null;
        }
        // A line inside a change span takes the change color, with the flag telling whether the
        // span has lines at that line. Outside spans, left and right lines take their tint, and
        // lines on both sides get null.
        ChangeSpan group = document.getLayout().findSpan(line);
        if (group != null)
        {
            return colors.changeColor(group.linesAt(line) != null);
        }
        LineSide side = document.getSegment(line);
        Color color = null;
        if (side != LineSide.both)
        {
            if (side == LineSide.left)
            {
                color = colors.leftTint(true);
            }
            else if (side == LineSide.right)
            {
                color = colors.rightTint(true);
            }
        }
        return color;
    }

    @Override
    protected void setHighlightedLine(int line)
    {
        gutter.setHighlightLine(line);
    }

    @Override
    protected int getDiffIndex(int line)
    {
        if (document == null)
        {
            return -1;
        }
        int index = document.getEnd(line);
        // The getEnd index is preferred, and compactIndexOf is used only when that index is
        // negative.
        return index >= 0 ? index : document.compactIndexOf(line);
    }

    @Override
    protected boolean hasChange(int line)
    {
        return document != null && document.getLine(line) == DiffLine.text;
    }

    @Override
    public void setFont(@Nullable Font font)
    {
        // The left margin follows the gutter width, so it is computed again after a font change.
        super.setFont(font);
        updateMargins();
    }

    public void setState(@NotNull ModelPainter painter)
    {
        if (painter == null)
        {
            throwNullArgument(0);
        }
        rowRenderer.setHandler(painter);
    }

    public StyledText refreshHighlight()
    {
        return textWidget;
    }

    public void setChangeSource(ChangesViewModel source)
    {
        leftStripes.setClickHandler(new StripeClickHandler(this, true, source));
        rightStripes.setClickHandler(new StripeClickHandler(this, false, source));
    }

    public void updateCaretVisibility()
    {
        // Clearing document and fileModel first makes every helper that reads them return its
        // empty result from here on.
        document = null;
        fileModel = null;
        rowRenderer.setContent(null);
        gutter.clearDiffLines();
        lineColors = null;
        setTextSilently("");
        setBackgroundTheme(false);
        updateMargins();
        resetCaches();
        // A line count of zero with no provider empties both rulers.
        leftStripes.setData(0, null, null);
        rightStripes.setData(0, null, null);
    }

    public void setFile(ChangeRef file, List list, boolean fullReload, boolean reloadGutter)
    {
        TextModel textModel = file.getMapping();
        // The fields are set before setContent, so every painter and provider that reads them sees
        // the new model.
        fileModel = file;
        document = textModel;
        rowRenderer.setContent(textModel);
        gutter.setDiffLines(textModel, fullReload, reloadGutter);
        FileContents contents = file instanceof DiffViewModel model ? model.contents : null;
        // A side is numbered unless the change carries file contents and that side's contents are
        // missing; a change that is not a DiffViewModel gets both sides numbered.
        gutter.setNumberedSides(contents == null || !contents.leftContents.isMissing(), contents == null || !contents.rightContents.isMissing());
        // Text lines get colors computed from the model, and every other line gets count copies of
        // the blank color.
        lineColors = (line, count, palette) -> {
            if (textModel.getLine(line) == DiffLine.text)
            {
                return createColors(line, count, palette, textModel);
            }
            Color[] result = new Color[count];
            Arrays.fill(result, colors.blankColor());
            return result;
        };
        setContent(textModel);
        setBackgroundTheme(fullReload || reloadGutter);
        // Sets one background per document line after setContent; StyledText.setLineBackground
        // rejects indices past the widget's line count.
        applyLineBackgrounds();
        updateMargins();
        // Forces the next paint to hand the visible range to the rulers that are refilled below.
        resetCaches();
        leftStripes.setData(textModel.getLineCount(), list, leftStripeProvider);
        rightStripes.setData(textModel.getLineCount(), list, rightStripeProvider);
    }

    public boolean navigateChange(boolean forward)
    {
        if (document == null)
        {
            return false;
        }
        int currentLine = getCurrentLine();
        // Direction 0 lets revealRange scroll without comparing against the current line.
        DiffSegment segment = forward ? findNextHunk(currentLine) : findPreviousHunk(currentLine);
        if (segment == null)
        {
            return false;
        }
        return revealRange(segment, 0);
    }

    public boolean revealRange(DiffSegment segment, int direction)
    {
        if (document == null)
        {
            return false;
        }
        // When the end line equals the pair index, the start line is shown, otherwise the end
        // line. For example, with start 10 and end 14, pair 14 reveals 10 and pair 12 reveals 14.
        int lineToReveal = segment.getEndLine() == segment.getPairIndex() ? segment.getStartLine() : segment.getEndLine();
        // A non-zero direction refuses to move against itself: a negative one fails when the
        // current line is above the target, a positive one fails when it is below, and an equal
        // line passes both.
        if (direction != 0)
        {
            int currentLine = getCurrentLine();
            if (direction < 0 && currentLine < lineToReveal)
            {
                return false;
            }
            if (direction > 0 && currentLine > lineToReveal)
            {
                return false;
            }
        }
        scrollToLine(lineToReveal, null, null, document.getEquivalentLines(lineToReveal));
        return true;
    }

    public boolean gotoMarker(boolean forward)
    {
        if (document == null)
        {
            return false;
        }
        int currentLine = getCurrentLine();
        int found = -1;
        if (forward)
        {
            for (int candidate = currentLine + 1; candidate < document.getLineCount(); candidate++)
            {
                if (document.getLineData(candidate) instanceof ChangeMarker)
                {
                    found = candidate;
                    break;
                }
            }
        }
        else
        {
            int candidate = currentLine;
            while (candidate-- > 0)
            {
                if (document.getLineData(candidate) instanceof ChangeMarker)
                {
                    found = candidate;
                    break;
                }
            }
        }
        if (found < 0)
        {
            return false;
        }
        scrollToLine(found, null, null, null);
        return true;
    }

    public boolean gotoItem(ChangeMarker marker)
    {
        if (document == null)
        {
            return false;
        }
        int lineCount = document.getLineCount();
        for (int line = 0; line < lineCount; line++)
        {
            // The comparison is by identity, so only the same marker object matches, and the first
            // line holding it wins.
            if (document.getLineData(line) == marker)
            {
                return scrollToLine(line, null, null, null);
            }
        }
        return false;
    }

    public void setGutterSettings(ButtonListener settings)
    {
        gutter.setButtonListener(settings);
    }

    /** The changes view's names (ChangesViewBase) for the members above. */
    public void clear()
    {
        updateCaretVisibility();
    }

    public void setContents(ChangeRef file, List ranges, boolean leftShown, boolean rightShown)
    {
        setFile(file, ranges, false, false);
    }

    public boolean navigateNext(boolean strongPriority)
    {
        return navigateChange(true);
    }

    public boolean navigatePrevious(boolean strongPriority)
    {
        return navigateChange(false);
    }

    public boolean navigateTo(ChangeMarker marker)
    {
        return gotoItem(marker);
    }

    public boolean reveal(DiffSegment segment, int direction)
    {
        return revealRange(segment, direction);
    }

    public boolean scrollTo(int line, @Nullable Integer column, @Nullable Integer pixels, @Nullable List selectionRanges)
    {
        return scrollToLine(line, column, pixels, selectionRanges);
    }

    @Override
    public ChangeSet getParentControl()
    {
        return unifiedChanges;
    }

    /** The changes view the pane belongs to: a click on a stripe goes to the view's current change. */
    public void setView(ChangesViewBase view)
    {
        leftStripes.setClickHandler(new StripeClickHandler(this, true, view::getDiffModel));
        rightStripes.setClickHandler(new StripeClickHandler(this, false, view::getDiffModel));
    }

    /** Told of a click on a change's gutter arrow. */
    public void setSelectionHandler(ButtonListener handler)
    {
        setGutterSettings(handler);
    }

    ChangeSet getChangesUnified()
    {
        return unifiedChanges;
    }

    @Nullable
    private DiffSegment findNextHunk(int line)
    {
        if (document == null)
        {
            return null;
        }
        DiffSegment found = null;
        for (DiffSegment segment : (List<DiffSegment>) document.getSegments())
        {
            int end = segment.getEndLine();
            if ((end != segment.getPairIndex() || segment.getStartLine() > line) && end > line)
            {
                found = segment;
                break;
            }
        }
        return found;
    }

    @Nullable
    private DiffSegment findPreviousHunk(int line)
    {
        if (document == null)
        {
            return null;
        }
        DiffSegment found = null;
        for (DiffSegment segment : (List<DiffSegment>) document.getSegments())
        {
            if (segment.getEndLine() >= line)
            {
                break;
            }
            found = segment;
        }
        return found;
    }

    private void resetCaches()
    {
        visibleFirstLine = Integer.MAX_VALUE;
        visibleLastLine = Integer.MAX_VALUE;
    }

    private void updateVisibleRange(int firstLine, int lastLine)
    {
        // The rulers are recomputed only when the first or last visible line changes, not on every
        // paint.
        if (visibleFirstLine == firstLine && visibleLastLine == lastLine)
        {
            return;
        }
        visibleFirstLine = firstLine;
        visibleLastLine = lastLine;
        updateLeftStripes(firstLine, lastLine);
        updateRightStripes(firstLine, lastLine);
    }

    private void updateLeftStripes(int firstLine, int lastLine)
    {
        if (document == null)
        {
            return;
        }
        int startIndex = -1;
        int endIndex = -1;
        for (int line = firstLine; line <= lastLine; line++)
        {
            int index = document.compactIndexOf(line);
            if (index >= 0)
            {
                startIndex = index;
                endIndex = index + 1;
                int last = lastLine;
                while (true)
                {
                    if (last <= line)
                    {
                        break;
                    }
                    int index1 = document.compactIndexOf(last);
                    if (index1 >= 0)
                    {
                        endIndex = index1;
                        break;
                    }
                    last--;
                }
                break;
            }
        }
        if ((startIndex >= 0 ? 1 : 0) == 0)
        {
            // no visible line maps to the left side: use a segment that spans the whole visible range
            Iterator iterator = document.getSegments().iterator();
            int endLine;
            int pairIndex;
            do
            {
                // When no segment qualifies, the range stays -1 to -1.
                if (!iterator.hasNext())
                {
                    leftStripes.setRange(startIndex, endIndex);
                    return;
                }
                DiffSegment segment = (DiffSegment) iterator.next();
                endLine = segment.getEndLine();
                pairIndex = segment.getPairIndex();
            }
            while (endLine > firstLine || pairIndex < lastLine);
            // This is reached only for a segment whose end line is at most the first visible line
            // and whose pair index is at least the last visible line. An unmapped pair index
            // leaves the range at -1 to -1.
            int index1 = document.compactIndexOf(pairIndex);
            if (index1 >= 0)
            {
                startIndex = index1;
                endIndex = startIndex + 1;
            }
        }
        leftStripes.setRange(startIndex, endIndex);
    }

    private void updateRightStripes(int firstLine, int lastLine)
    {
        if (document == null)
        {
            return;
        }
        int startIndex = -1;
        int endIndex = -1;
        for (int line = firstLine; line <= lastLine; line++)
        {
            int index = document.getEnd(line);
            if (index >= 0)
            {
                startIndex = index;
                endIndex = index + 1;
                int last = lastLine;
                while (true)
                {
                    if (last <= line)
                    {
                        break;
                    }
                    int index1 = document.getEnd(last);
                    if (index1 >= 0)
                    {
                        endIndex = index1;
                        break;
                    }
                    last--;
                }
                break;
            }
        }
        if ((startIndex >= 0 ? 1 : 0) == 0)
        {
            // no visible line maps to the right side: use a segment that spans the whole visible range
            Iterator iterator = document.getSegments().iterator();
            int startLine;
            int endLine;
            do
            {
                if (!iterator.hasNext())
                {
                    rightStripes.setRange(startIndex, endIndex);
                    return;
                }
                DiffSegment segment = (DiffSegment) iterator.next();
                startLine = segment.getStartLine();
                endLine = segment.getEndLine();
            }
            while (startLine > firstLine || endLine < lastLine);
            // This is reached only for a segment whose start line is at most the first visible
            // line and whose end line is at least the last visible line. The end line's getEnd
            // index becomes a one-line range, and an unmapped one leaves -1 to -1.
            int index = document.getEnd(endLine);
            if (index >= 0)
            {
                startIndex = index;
                endIndex = startIndex + 1;
            }
        }
        rightStripes.setRange(startIndex, endIndex);
    }

    private void applyLineBackgrounds()
    {
        if (document == null)
        {
            return;
        }
        // Makes one call per line, and a null color clears that line's background.
        for (int i = 0; i < document.getLineCount(); i++)
        {
            Color color = getLineColor(i);
            textWidget.setLineBackground(i, 1, color);
        }
    }

    private void updateMargins()
    {
        int width = gutter.computeWidth();
        // Only the left margin is set, to the gutter width.
        textWidget.setMargins(width, 0, 0, 0);
    }

    private static void throwNullArgument(int i)
    {
        String s = String.format("Argument %s for @NotNull parameter must not be null", "0");
        throw new IllegalArgumentException(s);
    }
}
