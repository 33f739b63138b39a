package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.Bullet;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GlyphMetrics;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import norterex.merge.ChangeBlock;
import norterex.merge.ChangePair;
import norterex.merge.HighlightMode;
import norterex.merge.LineMapping;

/**
 * One pane of the three-way merge editor: an optional header control the panel makes ({@link #createControl}) above a
 * text widget whose lines show the change blocks, with where each block lies ({@link #getMapping}), the current block
 * and the pane's undo history. Edits move the blocks below them.
 */
public abstract class TextPane implements DiffDocument, DocumentSource, BlockEditor {
    @NotNull
    private final Composite root;
    @NotNull
    private final StyledText text;
    @NotNull
    private final Canvas overview;
    @NotNull
    private final PaneOptions options;
    @NotNull
    private final PaneCallbacks callbacks;
    @NotNull
    private final LineMapping mapping = new LineMapping();
    @NotNull
    private List<ChangeBlock> changes = List.of();
    @Nullable
    private ScrollSync scroller;
    @Nullable
    private ChangeBlock currentBlock;
    @NotNull
    private Language language = Language.None;
    @Nullable
    private UndoContext undoContext;
    private boolean currentLineShown;
    private int shownCaretLine = -1;
    @Nullable
    private CompletionCallback blockListener;
    private boolean linesVisible = true;
    private boolean blocksMoved;
    // the width of a digit in the text's font, 0 until measured
    private int digitWidth;
    @NotNull
    private String name;

    /** Makes the control shown above the pane's text (e.g. its title), or null for none. */
    @Nullable
    protected abstract Control createControl(@NotNull Composite parent);

    protected TextPane(@NotNull String side, @NotNull Composite parent, @NotNull PaneOptions options, @NotNull Settings2 settings,
                       @NotNull PaneCallbacks callbacks, @NotNull LineDocument doc) {
        this.name = side;
        this.options = options;
        this.callbacks = callbacks;
        root = new Composite(parent, SWT.NONE);
        final GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = layout.marginHeight = 0;
        layout.horizontalSpacing = layout.verticalSpacing = 2;
        root.setLayout(layout);
        final Control header = createControl(root);
        if (header != null) {
            header.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        }
        text = new StyledText(root, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        text.setData("norterex.mergePane", side);
        overview = new Canvas(root, SWT.NONE);
        final GridData overviewData = new GridData(SWT.FILL, SWT.FILL, false, true);
        overviewData.widthHint = 8;
        overview.setLayoutData(overviewData);
        overview.addListener(SWT.Paint, e -> paintOverview(e.gc));
        text.addLineBackgroundListener(e -> e.lineBackground = getLineBackground(text.getLineAtOffset(e.lineOffset)));
        text.addLineStyleListener(e -> {
            if (linesVisible) {
                final StyleRange style = new StyleRange();
                style.metrics = new GlyphMetrics(0, 0, (String.valueOf(text.getLineCount()).length() + 2) * numberWidth());
                style.foreground = text.getDisplay().getSystemColor(SWT.COLOR_WIDGET_DARK_SHADOW);
                e.bullet = new Bullet(ST.BULLET_NUMBER, style);
                e.bulletIndex = text.getLineAtOffset(e.lineOffset);
            }
        });
        text.addCaretListener(e -> {
            final int line = text.getLineAtOffset(e.caretOffset);
            if (currentLineShown && line != shownCaretLine) {
                shownCaretLine = line;
                text.redraw();
            }
            currentBlock = mapping.getBlockAt(line);
            callbacks.caretMoved(line, e.caretOffset - text.getOffsetAtLine(line), e.caretOffset);
        });
        // an edit moves the blocks below it by the lines it added or removed
        text.addListener(SWT.Verify, e -> {
            final int line = text.getLineAtOffset(e.start);
            final int removed = text.getLineAtOffset(e.end) - line;
            final int added = e.text.split("\r\n|\r|\n", -1).length - 1;
            if (added != removed && !blocksMoved) {
                mapping.shift(line, added - removed);
            }
        });
        text.addListener(SWT.Modify, e -> {
            // line numbers and block backgrounds of every line below may have changed
            text.redraw();
            overview.redraw();
            if (blockListener != null) {
                blockListener.blockChanged();
            }
        });
        callbacks.setOnChange(this::refresh);
    }

    @NotNull
    public Control getControl() {
        return root;
    }

    @Override
    @NotNull
    public StyledText getTextWidget() {
        return text;
    }

    @Override
    @NotNull
    public PaneOptions getOptions() {
        return options;
    }

    @Override
    @NotNull
    public LineMapping getMapping() {
        return mapping;
    }

    @Override
    @NotNull
    public String getText() {
        return text.getText();
    }

    @Override
    public void setText(@NotNull String content) {
        text.setText(content);
        if (undoContext != null) {
            undoContext.clear();
        }
    }

    /** Replaces text whose change blocks the caller has already resized (a change taken from another pane). */
    void replaceResized(int start, int length, @NotNull String replacement) {
        blocksMoved = true;
        try {
            text.replaceTextRange(start, length, replacement);
        } finally {
            blocksMoved = false;
        }
    }

    void setUndoContext(@NotNull UndoContext undoContext) {
        this.undoContext = undoContext;
    }

    public void setReadOnly(boolean readOnly) {
        text.setEditable(!readOnly);
    }

    @Override
    public boolean isEditable() {
        return text.getEditable();
    }

    @Override
    public boolean isEnabled() {
        return text.isEnabled();
    }

    public void setName(@NotNull String name) {
        this.name = name;
        text.setData("norterex.mergePane", name);
    }

    public void relayout() {
        root.layout(true);
        refresh();
    }

    public void refresh() {
        text.redraw();
        overview.redraw();
    }

    public void setFont(@NotNull Font font) {
        text.setFont(font);
        digitWidth = 0;
    }

    public void setLineSpacing(int spacing) {
        text.setLineSpacing(spacing);
    }

    public void setScrollPosition(int position) {
        text.setTopPixel(position);
    }

    public void setWordWrap(boolean enabled) {
        text.setWordWrap(enabled);
    }

    public void setLinesVisible(boolean visible) {
        if (linesVisible != visible) {
            linesVisible = visible;
            text.setStyleRange(null);
            text.redraw();
        }
    }

    public void setOverviewVisible(boolean visible) {
        overview.setVisible(visible);
        ((GridData) overview.getLayoutData()).exclude = !visible;
        root.layout(true);
    }

    public void setInitialSize(@NotNull Point size) {
        final GridData data = (GridData) text.getLayoutData();
        data.widthHint = size.x;
        data.heightHint = size.y;
    }

    public boolean canUndo() {
        return undoContext != null && undoContext.canUndo();
    }

    public boolean canRedo() {
        return undoContext != null && undoContext.canRedo();
    }

    public void undo() {
        if (undoContext != null) {
            undoContext.undo();
        }
    }

    public void redo() {
        if (undoContext != null) {
            undoContext.redo();
        }
    }

    /** Whether the caret's line has a background of its own (where no change block colours it). */
    public void setCurrentLineShown(boolean shown) {
        if (currentLineShown != shown) {
            currentLineShown = shown;
            text.redraw();
        }
    }

    @NotNull
    public Language getLanguage() {
        return language;
    }

    public void setLanguage(@NotNull Language language) {
        this.language = language;
    }

    @NotNull
    public PaneContent getContent() {
        return new PaneContent(getLines(0, getLineCount()), options.getHighlightMode());
    }

    public void setHighlightMode(@NotNull HighlightMode mode) {
        options.setHighlightMode(mode);
    }

    public void revealCaret() {
        text.showSelection();
    }

    /** Told after each edit of the pane's text and each change of a block's state. */
    public void setBlockListener(@NotNull CompletionCallback listener) {
        this.blockListener = listener;
    }

    /** Tells the block listener that a block's state changed, and shows it. */
    void blocksChanged() {
        refresh();
        if (blockListener != null) {
            blockListener.blockChanged();
        }
    }

    /** Runs the listener on a double click into the text (the block there becomes the current one first). */
    public void setHandler(@NotNull Listener listener) {
        text.addListener(SWT.MouseDoubleClick, listener);
    }

    public void addCaretListener(@NotNull CaretMoveListener listener) {
        callbacks.addCaretListener(listener);
    }

    /** The pane's context menu: the contributor adds its items each time it opens, given the caret's line. */
    public void setContextMenu(@NotNull MenuItemContributor contributor) {
        final Menu menu = new Menu(text);
        menu.addListener(SWT.Show, e -> {
            for (org.eclipse.swt.widgets.MenuItem item : menu.getItems()) {
                item.dispose();
            }
            contributor.createMenuItems(text.getLineAtOffset(text.getCaretOffset()), null, new ActionSink(false, menu));
        });
        text.setMenu(menu);
    }

    @Nullable
    public ChangeBlock getCurrentBlock() {
        return currentBlock;
    }

    /** Makes the block the current one and puts the caret on its first line; null only clears the current block. */
    @Override
    public void setCurrentBlock(@Nullable ChangeBlock block) {
        currentBlock = block;
        final Integer start = block == null ? null : mapping.getStart(block);
        if (start != null) {
            final int line = Math.min(start, getLineCount() - 1);
            text.setCaretOffset(text.getOffsetAtLine(line));
            currentBlock = block;
        }
        refresh();
    }

    public boolean isSelectionActive() {
        return text.getSelectionCount() > 0;
    }

    /** The next change block below the caret's line (or the current block), else null. */
    @Nullable
    public ChangeBlock getNextBlock() {
        final int line = currentLine();
        for (ChangeBlock block : changes) {
            final Integer start = mapping.getStart(block);
            if (start != null && start > line && block != currentBlock) {
                return block;
            }
        }
        return null;
    }

    /** The change block above the caret's line (or the current block), else null. */
    @Nullable
    public ChangeBlock getPreviousBlock() {
        final int line = currentLine();
        ChangeBlock result = null;
        for (ChangeBlock block : changes) {
            final Integer start = mapping.getStart(block);
            if (start != null && start < line && block != currentBlock) {
                result = block;
            }
        }
        return result;
    }

    @Override
    @Nullable
    public ChangeBlock getNextChange(@NotNull ChangeBlock block) {
        final int index = changes.indexOf(block);
        return index >= 0 && index + 1 < changes.size() ? changes.get(index + 1) : null;
    }

    @Override
    public void requestFocus() {
        text.setFocus();
    }

    @Override
    @NotNull
    public String[] getLines(int start, int end) {
        final List<String> lines = new ArrayList<>();
        for (int line = Math.max(0, start); line < Math.min(end, getLineCount()); line++) {
            lines.add(text.getLine(line));
        }
        return lines.toArray(new String[0]);
    }

    @Override
    public int getLineCount() {
        return text.getLineCount();
    }

    @Override
    @NotNull
    public String getLine(int line) {
        return text.getLine(line < 0 ? getLineCount() + line : line);
    }

    /** The line's text split into words and the runs between them; empty for an empty line. */
    @NotNull
    public List<String> getLineSegments(int line) {
        final List<String> segments = new ArrayList<>();
        for (String segment : getLine(line).split("(?<=\\w)(?=\\W)|(?<=\\W)(?=\\w)")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return segments;
    }

    @Nullable
    public LineMarker getLineMarker(int line) {
        final ChangeBlock block = mapping.getBlockAt(line);
        return block == null ? null : new LineMarker(block);
    }

    /** Shows the lines [start, end) in the middle of the pane. */
    public void scrollTo(int start, int end) {
        final int visible = getHeight();
        text.setTopIndex(Math.max(0, (start + end) / 2 - visible / 2));
    }

    /** The change blocks of the pane, in document order, and what colours them. */
    public void setChanges(@NotNull List changes, @NotNull ScrollSync scroller) {
        this.changes = List.copyOf((List<ChangeBlock>) changes);
        this.scroller = scroller;
        refresh();
    }

    @NotNull
    List<ChangeBlock> getChanges() {
        return changes;
    }

    /** Where this pane's lines are on the screen, for the gutters between the panes. */
    @NotNull
    public GutterBounds getGutterBounds() {
        return new GutterBounds(this);
    }

    /** The line range of a block of this pane, or of a pair's side in a side pane; null if the pane has no such block. */
    @Nullable
    int[] rangeOf(@NotNull Object key) {
        if (key instanceof ChangeBlock block) {
            final ChangePair pair = block instanceof ChangePair p ? p : block instanceof ChangeSide side ? side.getPair() : null;
            for (ChangeBlock candidate : pair == null ? new ChangeBlock[]{block} : new ChangeBlock[]{block, pair, pair.getLeftSide(), pair.getRightSide()}) {
                final Integer start = mapping.getStart(candidate);
                final Integer end = mapping.getEnd(candidate);
                if (start != null && end != null) {
                    return new int[]{start, end};
                }
            }
            return null;
        }
        if (key instanceof BlockIterator.Gap gap) {
            final int[] before = gap.before == null ? null : rangeOf(gap.before);
            final int[] after = gap.after == null ? null : rangeOf(gap.after);
            return new int[]{before == null ? 0 : before[1], after == null ? getLineCount() : after[0]};
        }
        return null;
    }

    @Nullable
    private Color getLineBackground(int line) {
        if (options.getHighlightMode() == HighlightMode.NONE) {
            return null;
        }
        final ChangeBlock block = mapping.getBlockAt(line);
        if (block == null || !changes.contains(block)) {
            return currentLineShown && line == currentLine() ? text.getDisplay().getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW) : null;
        }
        final Integer start = mapping.getStart(block);
        final Integer end = mapping.getEnd(block);
        // the side not taken of a solved conflict is shown plain
        final boolean notTaken = block instanceof ChangeSide side && side.getStatus() == BlockStatus.CONFLICT && side.getPair().getStatus().isResolved();
        return start != null && end != null && line < end && !notTaken ? options.getRenderer().getBlockBackground(block.getStatus()) : null;
    }

    private void paintOverview(@NotNull org.eclipse.swt.graphics.GC gc) {
        if (scroller != null) {
            scroller.paint(gc, changes, getLineCount(), overview.getClientArea().width, overview.getClientArea().height);
        }
    }

    private int numberWidth() {
        if (digitWidth == 0) {
            final org.eclipse.swt.graphics.GC gc = new org.eclipse.swt.graphics.GC(text);
            try {
                gc.setFont(text.getFont());
                digitWidth = gc.stringExtent("0").x;
            } finally {
                gc.dispose();
            }
        }
        return digitWidth;
    }

    private int currentLine() {
        return text.getLineAtOffset(text.getCaretOffset());
    }

    // BlockEditor: the pane's place in the merge editor's common scrolling

    @Override
    public int getHeight() {
        return Math.max(1, text.getClientArea().height / Math.max(1, text.getLineHeight()));
    }

    @Override
    public int getTopLine() {
        return text.getTopIndex();
    }

    @Override
    public boolean hasFocus() {
        return text.isFocusControl();
    }

    @Override
    public int getScrollOffset() {
        return text.getTopIndex();
    }

    @Override
    public void setScrollOffset(int offset) {
        text.setTopIndex(Math.max(0, offset));
    }

    @Override
    public int getMaxScroll() {
        return Math.max(0, getLineCount() - getHeight());
    }

    @Override
    public int getVisualLineOf(int realLine) {
        return realLine;
    }

    /** The line shown {@code offset} lines below the pane's top line, else -1. */
    @Override
    public int getLineAtOffset(int offset) {
        final int line = text.getTopIndex() + offset;
        return line >= 0 && line < getLineCount() ? line : -1;
    }

    @Override
    public int getStartLine(Object blockKey) {
        final int[] range = rangeOf(blockKey);
        return range == null ? -1 : range[0];
    }

    @Override
    public int getEndLine(Object blockKey) {
        final int[] range = rangeOf(blockKey);
        return range == null ? -1 : range[1];
    }

    @Override
    public boolean isReady() {
        return !text.isDisposed() && text.getClientArea().height > 0;
    }

    /** The block holding the line, else the lines between the change pairs above and below it. */
    @Override
    public Object getLineKey(int lineIndex) {
        ChangePair before = null;
        ChangePair after = null;
        for (ChangeBlock block : mapping.getBlocks()) {
            final int start = mapping.getStart(block);
            final int end = mapping.getEnd(block);
            if (start <= lineIndex && lineIndex < end) {
                return block;
            }
            final ChangePair pair = block instanceof ChangeSide side ? side.getPair() : (ChangePair) block;
            if (end <= lineIndex) {
                before = pair;
            } else if (after == null) {
                after = pair;
            }
        }
        return BlockIterator.gap(before, after);
    }

    @Override
    public String toString() {
        return name;
    }
}
