/*
 * Wraps a read-only SWT StyledText as one pane of a diff view. It follows the caret line, paints a
 * line highlight while the pane has focus, and shows the caret only on changed or selected lines.
 * It also scrolls to a line, centring it vertically and optionally scrolling horizontally. Static
 * helpers turn change groups into DecorationSpec arrow decorations. Subclasses supply per-line
 * data through the four abstract methods. FocusIn and FocusOut switch highlightEnabled, and
 * setTextSilently turns it off while text is replaced.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;

import java.util.List;
import java.util.function.IntConsumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Caret;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class AbstractTextPane {
    /**
     * Used for blocks with content on a side and for every simple renderer; chooseDirection
     * returns it in the split case.
     */
    static final Direction defaultDirection = Direction.NORTH_EAST;
    /**
     * Read on each scrollToLine call to pick the horizontal scrolling mode, 0 to 2.
     */
    private static final PropDescBase scrollHorizontallyOption = new ScrollHorizontallyOption();
    /**
     * A ScrollWatcher on the widget; scheduleRedraw and isLineMarked delegate to it.
     */
    private final ScrollWatcher lineHighlighter;
    protected final ColorScheme2 colors;
    protected final SpacedStyledText textWidget;
    private final Caret caret;
    private CaretListener caretListener;
    /**
     * Pixel offset kept for subclasses' painting; setting it redraws the widget.
     */
    private int verticalOffset;
    private MenuItemContributor highlightProvider;
    private Runnable onFocusGained;
    private IntConsumer lineChangeListener;
    /**
     * Line of the caret as last seen by the CaretMoved handler; starts at 0 and is not clamped
     * when the text shrinks (getCurrentLine clamps it).
     */
    private int currentLine;
    /**
     * True from FocusIn to FocusOut, and forced false for the duration of setTextSilently.
     */
    private boolean highlightEnabled;

    /**
     * Decides caret visibility: the caret is attached only on lines where this is true or text is
     * selected.
     */
    protected abstract boolean hasChange(int i);

    /**
     * Maps a line to the index reported to the caret listener; a negative result means the move is
     * not reported.
     */
    protected abstract int getDiffIndex(int i);

    /**
     * Background restored on a line when it loses the highlight; null clears the line background.
     */
    @Nullable
    protected abstract Color getLineColor(int i);

    /**
     * Receives the highlighted line, or -1 when the pane is not focused.
     */
    protected abstract void setHighlightedLine(int i);

    @Nullable
    public static DecorationSpec buildOverlay(@NotNull ColorScheme2 scheme, @Nullable SelectionHandler handler, @NotNull ChangeSpan group) {
        if (scheme == null) {
            throwNullError(0);
        }
        if (group == null) {
            throwNullError(1);
        }
        ChangeBlock block = ChangeBlock.fromGroup(group);
        if (block == null) {
            return null;
        }
        ChangeSides sides = Check.check(group.sides());
        if (handler == null) {
            if (needsSplit(sides)) {
                return createSimpleRenderer(scheme, group.getStart(), group.getEnd() - 1);
            }
            return null;
        }
        return createPaintSettings(scheme, block, createTask(handler, block), createDeferredTask(handler, block), handler.accepts(block), group.getStart(), group.getEnd() - 1);
    }

    @Nullable
    public static List collectLines(@NotNull DiffContent content, @Nullable ChangeSpan group, int line) {
        if (content == null) {
            throwNullError(2);
        }
        return group != null ? group.linesAt(line) : content.getEquivalentLines(line);
    }

    static boolean needsSplit(@NotNull ChangeSides sides) {
        if (sides == null) {
            throwNullError(3);
        }
        // False only when both sides are empty; content on either side makes it true.
        return (sides.left().isEmpty() && sides.right().isEmpty()) ? false : true;
    }

    @NotNull
    static DecorationSpec createSimpleRenderer(@NotNull ColorScheme2 scheme, int totalColumns, int changeIndex) {
        if (scheme == null) {
            throwNullError(4);
        }
        return createStyle(scheme, defaultDirection, null, null, false, totalColumns, changeIndex);
    }

    @NotNull
    static ChangeKind classifyChange(@NotNull DiffRange range, @NotNull ChangeRef ref) {
        if (range == null) {
            throwNullError(5);
        }
        if (ref == null) {
            throwNullError(6);
        }
        ChangeKind kind = range.getKind();
        if ((kind == ChangeKind.added && overlapsMove(ref, Side2.RIGHT, range.getRightStart(), range.getRightEnd())) || (kind == ChangeKind.removed && overlapsMove(ref, Side2.LEFT, range.getLeftStart(), range.getLeftEnd()))) {
            ChangeKind changeKind = ChangeKind.modified;
            if (changeKind == null) {
                throwNullError(7);
            }
            return changeKind;
        }
        if (kind == null) {
            throwNullError(8);
        }
        return kind;
    }

    /** Whether the lines [start, end) of the side overlap a moved block's lines there. */
    private static boolean overlapsMove(@NotNull ChangeRef ref, @NotNull Side2 side, int start, int end) {
        for (ChangeSpan span : (List<ChangeSpan>) ref.getSideView(side).getLayout().getSpans()) {
            SourceRange moved = span.sides().range(side);
            // Half-open overlap test, restricted to spans on the same side: [3,5) and [5,8) do not
            // overlap, because 5 < 5 is false.
            if (span.getSide() == side && moved.getStart() < end && start < moved.getEnd()) {
                return true;
            }
        }
        return false;
    }

    @NotNull
    static Runnable createTask(@NotNull SelectionHandler handler, @NotNull ChangeBlock block) {
        if (handler == null) {
            throwNullError(9);
        }
        if (block == null) {
            throwNullError(10);
        }
        return new ChangeTask(handler, block);
    }

    @NotNull
    static Runnable createDeferredTask(@NotNull SelectionHandler handler, @NotNull ChangeBlock block) {
        if (handler == null) {
            throwNullError(11);
        }
        if (block == null) {
            throwNullError(12);
        }
        Runnable runnable = () -> {
            handler.onDefault(block);
        };
        if (runnable == null) {
            throwNullError(13);
        }
        return runnable;
    }

    @NotNull
    static ArrowSize computeArrowSize(@NotNull Rectangle clipping) {
        if (clipping == null) {
            throwNullError(14);
        }
        int smaller = Math.min(clipping.width, clipping.height);
        int height = Math.min(clipping.height, Math.max(8, smaller / 2));
        int width = Math.min(clipping.width, Math.max(6, smaller / 3));
        return new ArrowSize(width, height);
    }

    @NotNull
    static DecorationSpec createPaintSettings(@NotNull ColorScheme2 scheme, @NotNull ChangeBlock block, @NotNull Runnable onAccept, @Nullable Runnable onDefault, boolean accepted, int startPos, int endPos) {
        if (scheme == null) {
            throwNullError(15);
        }
        if (block == null) {
            throwNullError(16);
        }
        if (onAccept == null) {
            throwNullError(17);
        }
        return createStyle(scheme, chooseDirection(block), onAccept, onDefault, accepted, startPos, endPos);
    }

    @NotNull
    static Direction chooseDirection(@NotNull ChangeBlock block) {
        if (block == null) {
            throwNullError(18);
        }
        if (needsSplit(block.sides())) {
            Direction direction = defaultDirection;
            if (direction == null) {
                throwNullError(19);
            }
            return direction;
        }
        Direction direction2 = block.isUpward() ? Direction.UP : Direction.DOWN;
        if (direction2 == null) {
            throwNullError(20);
        }
        return direction2;
    }

    /**
     * The caret is taken from the widget once and reused, because updateCaretVisibility detaches
     * and reattaches it. Horizontal scrolling redraws the whole client area so that custom
     * painting follows the scroll. The highlight binder gets a supplier, so a later
     * setHighlightProvider takes effect without binding again. Resize is registered with both
     * handleEvent and a ResizeRedrawListener.
     */
    protected AbstractTextPane(Composite parent, ColorScheme2 colors, Settings2 settings) {
        this.colors = colors;
        // READ_ONLY | V_SCROLL | H_SCROLL
        int style = 8 | 512 | 256;
        this.textWidget = new SpacedStyledText(parent, style);
        ControlThemes.setSkinClass("own", this.textWidget);
        this.setBackgroundTheme(false);
        this.caret = this.textWidget.getCaret();
        WidgetUtil.prepare(this.textWidget);
        this.textWidget.getHorizontalBar().addListener(SWT.Selection, (event) -> {
            Rectangle bounds = this.textWidget.getClientArea();
            this.textWidget.redraw(0, 0, bounds.width, bounds.height, false);
        });
        WidgetSetup.configure(this.textWidget, true);
        PaletteBinder.bind(this.textWidget, settings);
        this.lineHighlighter = new ScrollWatcher(this.textWidget);
        HighlightBinder.bind(this.textWidget, () -> {
            return this.highlightProvider;
        });
        Listener listener = (event2) -> {
            this.handleEvent(event2);
        };
        this.textWidget.addListener(ST.CaretMoved, listener);
        this.textWidget.addListener(SWT.Resize, listener);
        this.textWidget.addListener(SWT.FocusIn, listener);
        this.textWidget.addListener(SWT.FocusOut, listener);
        this.textWidget.addListener(SWT.Dispose, listener);
        this.textWidget.addListener(SWT.Resize, new ResizeRedrawListener(this));
    }

    @Nullable
    private ChangeSet cursors;

    public final StyledText getTextWidget() {
        return this.textWidget;
    }

    /** Whether the screen point lies on the text. */
    public boolean containsPoint(org.eclipse.swt.graphics.Point displayLocation) {
        // The display point is converted to widget coordinates before the client-area test; a
        // hidden widget never contains it.
        return this.textWidget.isVisible() && this.textWidget.getClientArea().contains(this.textWidget.toControl(displayLocation));
    }

    public boolean isFocused() {
        return this.textWidget.isFocusControl();
    }

    public final void setTabWidth(int tabWidth) {
        this.textWidget.setTabs(tabWidth);
    }

    public void setFont(@Nullable Font font) {
        this.textWidget.setFont(font);
        // The caret takes the widget's resulting font, not the argument, so with null it follows
        // whatever font the widget falls back to.
        this.caret.setFont(this.textWidget.getFont());
    }

    protected final int getVerticalOffset() {
        return this.verticalOffset;
    }

    public final void setVerticalOffset(int verticalOffset) {
        this.verticalOffset = verticalOffset;
        this.textWidget.redraw();
    }

    protected final void setBackgroundTheme(boolean highlighted) {
        this.textWidget.setBackground(highlighted ? this.colors.highlightBackground() : this.colors.background());
    }

    public final void applyMetrics(ViewportMetrics metrics) {
        // Applies the tab width, then the offset, which also redraws.
        setTabWidth(metrics.tabWidth());
        setVerticalOffset(metrics.verticalOffset());
    }

    public void scheduleRedraw(Runnable task) {
        this.lineHighlighter.addScrollListener(task);
    }

    public boolean isLineMarked(int line) {
        return this.lineHighlighter.scrollToPixel(line);
    }

    public void setHighlightProvider(MenuItemContributor highlightProvider) {
        this.highlightProvider = highlightProvider;
    }

    @NotNull
    protected final Color[] createColors(int i, int size, StyleColorProvider theme, DiffContent diffContent) {
        // Highlights for line i must be non-null before ColorRenderer turns them into colours.
        Color[] colorsFor = ColorRenderer.colorsFor(Check.check(diffContent.getHighlights(i)), size, theme);
        if (colorsFor == null) {
            throwNullError(21);
        }
        return colorsFor;
    }

    public void setOnFocusGained(Runnable task) {
        this.onFocusGained = task;
    }

    public void setLineChangeListener(IntConsumer lineChangeListener) {
        this.lineChangeListener = lineChangeListener;
    }

    /** The changes view's names (ChangesViewBase) for this pane's members. */
    public final StyledText getText() {
        return this.textWidget;
    }

    public final StyledText getTextControl() {
        return this.textWidget;
    }

    /** The cursor group of the pane's text, which a view's group takes in (ChangesViewBase.saveLayout). */
    public ChangeSet getParentControl() {
        // Built once; later calls return the same group, bound to this widget.
        if (this.cursors == null) {
            this.cursors = new ChangeSet("pane");
            this.cursors.setControl(this.textWidget);
        }
        return this.cursors;
    }

    public void applyState(@NotNull ViewportMetrics metrics) {
        applyMetrics(metrics);
    }

    /** Told when the text scrolls or changes size. */
    public void addViewportListener(@NotNull Listener listener) {
        this.textWidget.getVerticalBar().addListener(SWT.Selection, listener);
        this.textWidget.addListener(SWT.Resize, listener);
    }

    public void setWrap(boolean wrap) {
        setWordWrap(wrap);
    }

    /** The view's font; null (the view releasing its fonts, as on dispose) leaves the pane's font as it is. */
    public void setViewFont(@Nullable Font font) {
        if (font != null) {
            setFont(font);
        }
    }

    public void addLineListener(IntConsumer listener) {
        setLineChangeListener(listener);
    }

    public int getCaretLine() {
        return getCurrentLine();
    }

    public Runnable getCopyRunnable() {
        return createCopyAction();
    }

    /** The action's shortcut also works in the text. */
    public void registerAction(Action2 action) {
        applyTheme(action);
    }

    public void setMenuContributor(MenuItemContributor contributor) {
        setHighlightProvider(contributor);
    }

    /** The caret line's pixel position in the text. */
    public int getScrollY() {
        return getCaretPixelY();
    }

    public void setNavigationSettings(@NotNull ViewportMetrics metrics) {
        applyMetrics(metrics);
    }

    /** The theme changed: the pane's background and text are drawn again in its colours. */
    public void applyTheme(@NotNull ColorScheme2 scheme) {
        // Resets the background to the normal, unhighlighted colour and repaints the text.
        setBackgroundTheme(false);
        this.textWidget.redraw();
    }

    public int getCurrentLine() {
        // ColorKeys.lineRange gives a range of lines. An empty range returns its start; otherwise
        // the stored caret line is clamped into start..end-1. For example, range 5..9 with
        // currentLine 12 gives 8.
        IntRange rawRange = ColorKeys.lineRange(this.textWidget);
        if (rawRange.start() == rawRange.end()) {
            return rawRange.start();
        }
        return Math.clamp(this.currentLine, rawRange.start(), rawRange.end() - 1);
    }

    public Runnable createCopyAction() {
        // With a selection, StyledText.getText(start, end) takes an inclusive end, so y-1 copies
        // exactly the selection. With no selection it copies the caret's whole line, including its
        // line delimiter; the last line has no delimiter and is taken with getLine.
        return () -> {
            String text;
            Point range = this.textWidget.getSelection();
            if (range.x < range.y) {
                text = this.textWidget.getText(range.x, range.y - 1);
            } else {
                int line = this.textWidget.getLineAtOffset(range.x);
                if (line == this.textWidget.getLineCount() - 1) {
                    text = this.textWidget.getLine(line);
                } else {
                    int start = this.textWidget.getOffsetAtLine(line);
                    int end = this.textWidget.getOffsetAtLine(line + 1) - 1;
                    text = this.textWidget.getText(start, end);
                }
            }
            Cleanup.copyToClipboard(text);
        };
    }

    public final int getCaretPixelY() {
        // getLinePixel measures from the top of the client area, so the result changes as the text
        // scrolls.
        return this.textWidget.getLinePixel(this.textWidget.getLineAtOffset(this.textWidget.getCaretOffset()));
    }

    /**
     * Returns false, without moving, for a line outside 0..lineCount-1. Otherwise it moves the
     * caret to the line and returns whether the vertical scroll position changed.
     */
    public final boolean scrollToLine(int line, @Nullable Integer column, @Nullable Integer pixels, @Nullable List selectionRanges) {
        if (!RangeCheck.inRange(0L, (long) line, this.textWidget.getLineCount() - 1)) {
            return false;
        }
        int oldTopPixel = this.textWidget.getTopPixel();
        Rectangle client = this.textWidget.getClientArea();
        int offset2 = this.textWidget.getOffsetAtLine(line);
        if (offset2 < this.textWidget.getCharCount()) {
            Rectangle bounds;
            try {
                bounds = this.textWidget.getTextBounds(offset2, offset2);
            } catch (IllegalArgumentException ex) {
                throw new ConsistencyException("line=" + line + "/" + this.textWidget.getLineCount() + ", offset=" + offset2 + "/" + this.textWidget.getCharCount());
            }
            // Scrolls only when the line lies outside the middle half of the client area, or when
            // pixels is given. With client height 400 the band is 100..300. A line at y=350 with
            // no pixels gets top pixel 350 - 200 + oldTop, which centres it; with pixels it lands
            // that many pixels from the top.
            if (bounds.y + bounds.height < client.y + (client.height / 4) || bounds.y > client.y + ((3 * client.height) / 4) || pixels != null) {
                int centerVertically;
                if (pixels != null) {
                    centerVertically = pixels.intValue();
                } else {
                    centerVertically = client.height / 2;
                }
                this.textWidget.setTopPixel((bounds.y - centerVertically) + oldTopPixel);
            }
        } else {
            // The offset is at the end of the text (an empty last line), which has no text bounds,
            // so the view scrolls to the bottom.
            this.textWidget.setTopPixel(Integer.MAX_VALUE);
        }
        if (column != null) {
            // An explicit column moves the caret within the line and does no horizontal scrolling.
            offset2 += column.intValue();
        } else if (this.textWidget.getHorizontalBar().getVisible()) {
            int scrollHorizontallyValue = scrollHorizontallyOption.value();
            SelectionRange range = selectionRanges == null ? null : (SelectionRange) Joiner.first(selectionRanges);
            // With mode 2 and a selection range, the view scrolls to the range. Mode 1, or mode 2
            // without a range, scrolls to the left edge. Mode 0 leaves the horizontal position
            // alone.
            if (range == null || scrollHorizontallyValue != 2) {
                if (scrollHorizontallyValue > 0) {
                    setHorizontalScroll(0);
                }
            } else {
                int startOffset = range.start();
                int endOffset = range.end();
                Check.check(endOffset >= startOffset);
                int pixelStart = this.textWidget.getLocationAtOffset(offset2 + startOffset).x;
                int pixelEnd = this.textWidget.getLocationAtOffset(offset2 + endOffset).x;
                int clientWidth = client.width - this.textWidget.getLeftMargin();
                int margin = clientWidth / 10;
                // showTo is capped so that the range start stays one margin inside the left edge.
                // With clientWidth 500 the margin is 50. pixelStart 100 and pixelEnd 800 give
                // showTo min(800, 500) = 500. The view shifts by 500 - 450 = 50, so the start
                // lands at x 50.
                int showTo = Math.min(pixelEnd, (pixelStart + clientWidth) - (2 * margin));
                setHorizontalScroll(this.textWidget.getHorizontalPixel() + (showTo - (client.width - margin)));
                // The caret goes to the start of the range instead of the line start.
                offset2 += startOffset;
            }
        }
        this.textWidget.setCaretOffset(offset2);
        this.textWidget.redraw();
        return this.textWidget.getTopPixel() != oldTopPixel;
    }

    public final int getRawLine() {
        // The stored line without the clamping done by getCurrentLine.
        return this.currentLine;
    }

    public final void setCaretLine(int line) {
        int offset = this.textWidget.getOffsetAtLine(line);
        this.textWidget.setCaretOffset(offset);
    }

    protected void setHorizontalScroll(int pixel) {
        this.textWidget.setHorizontalPixel(pixel);
    }

    public void applyTheme(Action2 action) {
        // Actions without a key stroke are not registered with the text.
        if (action.getKeyStroke() != null) TextStyleApplier.register(action, action.getKeyStroke(), this.textWidget);
    }

    public void setCaretListener(CaretListener caretListener) {
        this.caretListener = caretListener;
    }

    protected final void setContent(DiffContent diffContent) {
        // The content's line count must equal the widget's after the text is set.
        setTextSilently(diffContent.getText());
        Check.check(diffContent.getLineCount() == this.textWidget.getLineCount());
    }

    /** One side's lines (a moved block's editor shows a side, not the unified lines). */
    protected final void setContent(TextProvider lines) {
        setTextSilently(lines.getText());
        Check.check(lines.getCount() == this.textWidget.getLineCount());
    }

    @NotNull
    protected final Color[] createColors(int i, int size, StyleColorProvider theme, TextProvider lines) {
        return ColorRenderer.colorsFor(Check.check(lines.getStyles(i)), size, theme);
    }

    protected final void setTextSilently(String text) {
        // Any CaretMoved handled while setText runs sees highlight off and paints no highlight.
        // The finally block restores the previous state even if setText throws.
        boolean oldState = this.highlightEnabled;
        this.highlightEnabled = false;
        try {
            this.textWidget.setText(text);
        } finally {
            this.highlightEnabled = oldState;
        }
    }

    public void setWordWrap(boolean wrap) {
        this.textWidget.setWordWrap(wrap);
    }

    /**
     * In SWT, 11 is Resize, 12 is Dispose, 15 is FocusIn and 16 is FocusOut; 3011 is
     * ST.CaretMoved.
     */
    private void handleEvent(Event event) {
        switch (event.type) {
            case 11:
                this.textWidget.redraw();
                return;
            case 12:
                // The caret may be detached from the widget by updateCaretVisibility, so it is
                // disposed here explicitly.
                this.caret.dispose();
                return;
            case 15:
                this.highlightEnabled = true;
                refreshHighlight();
                updateCaretVisibility();
                if (this.onFocusGained != null) {
                    this.onFocusGained.run();
                    return;
                }
                return;
            case 16:
                this.highlightEnabled = false;
                refreshHighlight();
                updateCaretVisibility();
                return;
            case 3011:
                int newCaret = this.textWidget.getCaretOffset();
                int newLine = this.textWidget.getLineAtOffset(newCaret);
                // Work is done only when the caret changes line. The old line first gets its
                // normal colour back, then the new line is highlighted.
                if (newLine != this.currentLine) {
                    int oldLine = this.currentLine;
                    this.currentLine = newLine;
                    if (this.highlightEnabled) {
                        paintLineBackground(oldLine, false);
                        refreshHighlight();
                    }
                    if (this.lineChangeListener != null) {
                        this.lineChangeListener.accept(newLine);
                    }
                    // Caret visibility is updated later through Cleanup.asyncExec, not inside the
                    // caret event.
                    Cleanup.asyncExec(() -> {
                        updateCaretVisibility();
                    }, this.textWidget);
                }
                // Reported only while the pane has focus and the line has a diff index of 0 or
                // more. The column is the offset within the line: a line starting at 120 with the
                // caret at 127 gives column 7.
                if (this.caretListener != null && this.textWidget.isFocusControl()) {
                    int column = newCaret - this.textWidget.getOffsetAtLine(newLine);
                    int diffIndex = getDiffIndex(newLine);
                    if (diffIndex >= 0) {
                        this.caretListener.caretMoved(diffIndex, column, newCaret);
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    private void updateCaretVisibility() {
        // With no selection and no change on the line, the caret is detached by passing null.
        boolean visible = this.textWidget.isTextSelected() || hasChange(this.currentLine);
        this.textWidget.setCaret(visible ? this.caret : null);
    }

    private void refreshHighlight() {
        setHighlightedLine(this.highlightEnabled ? this.currentLine : -1);
        paintLineBackground(this.currentLine, this.highlightEnabled);
    }

    private void paintLineBackground(int line, boolean highlighted) {
        int lineCount = this.textWidget.getLineCount();
        // Lines outside the text, such as -1 or a line past the end after the text shrinks, are
        // ignored.
        if (line >= 0 && line < lineCount) {
            Color color = null;
            if (highlighted) {
                // When the scheme disables line highlighting, the line keeps its existing
                // background.
                if (!this.colors.isLineHighlightEnabled()) {
                    return;
                } else {
                    color = this.colors.lineHighlightColor();
                }
            } else {
                color = getLineColor(line);
            }
            this.textWidget.setLineBackground(line, 1, color);
        }
    }

    @NotNull
    private static DecorationSpec createStyle(@NotNull ColorScheme2 scheme, @NotNull Direction direction, @Nullable Runnable onAccept, @Nullable Runnable onDefault, boolean accepted, int startPos, int endPos) {
        if (scheme == null) {
            throwNullError(22);
        }
        if (direction == null) {
            throwNullError(23);
        }
        Color arrowBg = null;
        if (accepted) {
            arrowBg = scheme.highlightColor();
        }
        Color lineColor = scheme.highlightColor();
        Color placeholderBg = accepted ? scheme.highlightBackground() : scheme.normalColor();
        return new DecorationSpec(new ArrowLocator(direction, placeholderBg), arrowBg, lineColor, scheme.normalColor(), onAccept, onDefault, startPos, endPos);
    }

    /**
     * Builds the message and exception from the check index. Indexes 7, 8, 13, 19, 20 and 21 are
     * return-value checks and throw IllegalStateException with no argument. Every other index
     * throws IllegalArgumentException naming parameter position 0, 1 or 2.
     */
    private static void throwNullError(int i) {
        String str;
        int argCount;
        switch (i) {
            case 7:
            case 8:
            case 13:
            case 19:
            case 20:
            case 21:
                str = "@NotNull method must not return null";
                break;
            default:
                str = "Argument %s for @NotNull parameter must not be null";
                break;
        }
        switch (i) {
            case 7:
            case 8:
            case 13:
            case 19:
            case 20:
            case 21:
                argCount = 0;
                break;
            default:
                argCount = 1;
                break;
        }
        Object[] args = new Object[argCount];
        switch (i) {
            case 1:
            case 17:
                args[0] = "2";
                break;
            case 6:
            case 10:
            case 12:
            case 16:
            case 23:
                args[0] = "1";
                break;
            case 7:
            case 8:
            case 13:
            case 19:
            case 20:
            case 21:
                break;
            default:
                args[0] = "0";
                break;
        }
        String format = String.format(str, args);
        switch (i) {
            case 7:
            case 8:
            case 13:
            case 19:
            case 20:
            case 21:
                throw new IllegalStateException(format);
            default:
                throw new IllegalArgumentException(format);
        }
    }
}
