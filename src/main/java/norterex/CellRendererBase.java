package norterex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The paint pipeline of a graph table's commit cell, run after the table has painted the row's lanes, labels and
 * subject: startPaint begins the row at its subject, paintCell measures the subject (and paints the drag hint), then
 * the icon phases are painted forward after the subject (beforeMessage, afterMessage) and backward from the cell's
 * right end, next to the author column (inFrontOfAuthor). Every item painted keeps its tooltip; the row's tooltip is
 * written by drawCell. Subclasses add their icons per phase and say which changes a row stands for.
 */
abstract class CellRendererBase {
    private static final int PAD = 4;

    @NotNull
    protected final GraphRefColors settings;
    @NotNull
    protected final RefDrawerFactory model;
    @Nullable
    private RepositoryContext table;
    @Nullable
    private DragHint dragHint;
    @Nullable
    private PaintContext paintContext;
    /** The painted items of each row (their bounds and tooltips), replaced whenever the row is painted again. */
    private final Map<CommitEntry, List<Item>> items = new HashMap<>();
    /** How wide each row's forward painting was, and how much room it had before the backward painting. */
    private final Map<CommitEntry, Point> extents = new HashMap<>();
    private int backwardX;
    @Nullable
    private String toolTip;

    private record Item(@NotNull Rectangle bounds, @NotNull Consumer<RichTextSink> text) {
    }

    protected CellRendererBase(@NotNull GraphRefColors settings, @NotNull RefDrawerFactory model) {
        this.settings = settings;
        this.model = model;
    }

    /** Paints on the table's commit cells from now on and gives the table its tooltips. */
    void install(@NotNull RepositoryContext table, @Nullable DragHint dragHint, @NotNull PaintContext paintContext) {
        this.table = table;
        this.dragHint = dragHint;
        this.paintContext = paintContext;
        table.addListener(SWT.PaintItem, this::paintRow);
        table.addListener(SWT.MouseMove, e -> setToolTip(toolTipAt(e.x, e.y)));
        table.addListener(SWT.MouseExit, e -> setToolTip(null));
        table.addTreeChangeListener(() -> {
            items.clear();
            extents.clear();
        });
    }

    private void paintRow(@NotNull Event event) {
        final RepositoryContext table = this.table;
        if (table == null) {
            return;
        }
        final Table control = (Table) table.getControl();
        final int index = control.indexOf((TableItem) event.item);
        final int subjectX = table.getSubjectX(index, event.index);
        if (subjectX < 0 || !(event.item.getData() instanceof CommitEntry entry)) {
            return;
        }
        final Rectangle cell = ((TableItem) event.item).getBounds(event.index);
        final boolean selected = control.isSelected(index);
        final GC gc = event.gc;
        final Display display = control.getDisplay();
        final Color foreground = gc.getForeground();
        final Color background = gc.getBackground();
        final GraphColors colors = getDataSource();
        final int scale = ColorKeys.getScale(display);
        final SizedCellStyle style = new SizedCellStyle(subjectX, cell.y, selected, background, colors, null, null, null, 0, null);
        style.dragHint = dragHint;
        style.signatureIcon = new ColorBrush(colors.getSignedColor(), cell.height, scale);
        style.defaultIcon = new ColorBrush(colors.getNotesColor(), cell.height, scale);
        final LabelFactoryApi labels = new Labels(entry);
        final int right = cell.x + cell.width - PAD;
        final Rectangle clipping = gc.getClipping();
        gc.setClipping(cell);
        try {
            int x = startPaint(new PaintRow(entry, index, cell, subjectX, selected), right - subjectX, false, gc, display, event);
            x = paintCell(entry, x, cell.y, right - x, cell.height, gc, foreground, background, display, style, null, event, this::paintDragHint);
            x += PAD;
            for (PaintPhase phase : List.of(PaintPhase.BEFORE_MESSAGE, PaintPhase.AFTER_MESSAGE)) {
                x = paintForward(entry, right, cell.y, cell.height, x, gc, foreground, background, display, style, null, event, labels, phase);
            }
            backwardX = paintBackward(entry, right, cell.y, cell.height, gc, foreground, background, display, style, null, event, labels, PaintPhase.IN_FRONT_OF_AUTHOR);
            extents.put(entry, new Point(x - subjectX, backwardX - subjectX));
        } finally {
            gc.setClipping(clipping);
            gc.setForeground(foreground);
            gc.setBackground(background);
        }
    }

    /** Begins painting a row: forgets its items; the row's painting starts at its subject. */
    protected int startPaint(@NotNull PaintRow row, int effectiveILeadHts, boolean reversed, GC gc, Display display, Event event) {
        items.put(row.entry(), new ArrayList<>());
        backwardX = row.cell().x + row.cell().width - PAD;
        return row.subjectX();
    }

    /**
     * Paints the row's items of a phase forward from x and returns the x after them: the base paints, after the
     * message, what the changes the row stands for are (renamed or copied files) with the changes as tooltip.
     */
    protected int paintForward(CommitEntry entry, int h, int iStatusHts, int rowHeight, int x, GC gc, Color foregroundColor, Color backgroundColor,
                               Display display, SizedCellStyle cellStyle, GraphLayout layout, Event event, @NotNull LabelFactoryApi labelFactory, PaintPhase paintPhase) {
        if (paintPhase != PaintPhase.AFTER_MESSAGE) {
            return x;
        }
        final ChangeType changeType = getChangeType(entry);
        if (changeType != ChangeType.RENAME && changeType != ChangeType.COPY) {
            return x;
        }
        final List<RowChange> changes = getChanges(entry, false);
        final String label = changeType == ChangeType.RENAME ? "renamed" : "copied";
        return labelFactory.addRefItem(label, backgroundColor, changeType, (Consumer<RichTextSink>) sink -> {
            sink.appendText(changes == null ? "" : changes.size() + (changes.size() == 1 ? " change" : " changes"));
            final List<RowChange> tracked = getChanges(entry, true);
            if (tracked != null && !tracked.isEmpty()) {
                sink.ensureNewlines(1);
                sink.appendText(tracked.size() + " marked as tracked");
            }
        }, x, iStatusHts, rowHeight, cellStyle, gc);
    }

    /** Paints the row's items of a phase backward, ending at the x where the row's backward painting stands, and returns the x before them. */
    protected int paintBackward(CommitEntry entry, int h, int iStatusHts, int rowHeight, GC gc, Color foregroundColor, Color backgroundColor,
                                Display display, SizedCellStyle cellStyle, GraphLayout layout, Event event, @NotNull LabelFactoryApi labelFactory, PaintPhase paintPhase) {
        return Math.min(backwardX, h);
    }

    /** Paints the row's cell from startX within width iStatusHts and returns the x after its text. */
    protected abstract int paintCell(CommitEntry node, int startX, int lineId, int iStatusHts, int rowHeight, GC gc, Color fg, Color oddBkGround,
                                     Display display, SizedCellStyle cellStyle, GraphLayout layout, Event event, DragHintPainter dragHintPainter);

    @NotNull
    protected abstract ChangeType getChangeType(CommitEntry entry);

    @Nullable
    protected abstract List<RowChange> getChanges(CommitEntry entry, boolean onlyMarkedAsTracked);

    /** The colours rows are painted in. */
    @NotNull
    public abstract GraphColors getDataSource();

    /** The row's text as plain text: the commit's title. */
    public void appendText(CommitEntry entry, StringBuilder builder) {
        final Commit2 commit = entry.getCommit2();
        if (commit != null) {
            builder.append(commit.getSummary());
        }
    }

    /** Writes the row's tooltip: what drawBase writes; when that is nothing and the row had no room, the markers and extras. */
    protected void drawCell(@NotNull CommitEntry entry, int relProgress, @NotNull RichTextSink textSink, PaintContext paintContext) {
        drawBase(entry, relProgress, textSink, paintContext);
        if (textSink.getLength() == 0 && !hasRoom(entry, relProgress)) {
            drawExtras(entry, textSink);
        }
    }

    /** Writes the commit's message beyond its title. */
    protected void drawBase(@NotNull CommitEntry entry, int relProgress, @NotNull RichTextSink textSink, PaintContext paintContext) {
        if (entry.getCommit2() == null) {
            return;
        }
        final StringBuilder message = new StringBuilder();
        paintContext.message().accept(entry, DataWriter.plain(message));
        if (!message.isEmpty()) {
            textSink.appendText(message.toString());
        }
    }

    /** True when what was painted forward in the row fitted into relProgress pixels. */
    protected boolean hasRoom(@NotNull CommitEntry entry, int relProgress) {
        final Point extent = extents.get(entry);
        return extent == null || extent.x <= relProgress;
    }

    /** Writes the row's whole text (it was cut) and the changes it stands for. */
    protected void drawExtras(@NotNull CommitEntry entry, @NotNull RichTextSink textSink) {
        final StringBuilder text = new StringBuilder();
        appendText(entry, text);
        if (!text.isEmpty()) {
            textSink.ensureNewlines(textSink.getLength() > 0 ? 2 : 0);
            textSink.appendText(text.toString());
        }
        final List<RowChange> changes = getChanges(entry, false);
        if (changes != null && !changes.isEmpty()) {
            textSink.ensureNewlines(1);
            textSink.appendText(changes.size() + (changes.size() == 1 ? " change" : " changes"));
        }
    }

    /** The tooltip at a point of the table: an extra column's cell's, the painted item's there, else its row's; null for none. */
    @Nullable
    private String toolTipAt(int x, int y) {
        final RepositoryContext table = this.table;
        if (table == null || paintContext == null || !(table.getHit(x, y).row instanceof CommitEntry entry)) {
            return null;
        }
        if (table.getColumnAt(table.getHit(x, y).column) instanceof ExtraRowProvider extra) {
            return extra.getToolTip(entry);
        }
        final StyledTextBuilder text = new StyledTextBuilder();
        for (Item item : items.getOrDefault(entry, List.of())) {
            if (x >= item.bounds.x && x < item.bounds.x + item.bounds.width) {
                item.text.accept(text);
                return text.getLength() > 0 ? text.getText() : null;
            }
        }
        final Point extent = extents.get(entry);
        drawCell(entry, extent != null ? extent.y : Integer.MAX_VALUE, text, paintContext);
        return text.getLength() > 0 ? text.getText() : null;
    }

    private void setToolTip(@Nullable String text) {
        final RepositoryContext table = this.table;
        if (table == null || table.isDisposed() || java.util.Objects.equals(text, toolTip)) {
            return;
        }
        toolTip = text;
        table.getControl().setToolTipText(text);
    }

    /** A dashed frame around the row's subject: the commit the drag started on. */
    private int paintDragHint(int x, int y, int level, CellStyle styles, GC gc, Color color) {
        final int lineStyle = gc.getLineStyle();
        gc.setForeground(color);
        gc.setLineStyle(SWT.LINE_DASH);
        final Rectangle clipping = gc.getClipping();
        gc.drawRectangle(x - 2, y + 1, clipping.x + clipping.width - x - PAD, level - 3);
        gc.setLineStyle(lineStyle);
        return x;
    }

    /** Paints a row's icons and labels and keeps their bounds and tooltips. */
    private final class Labels implements LabelFactoryApi {
        @NotNull
        private final CommitEntry entry;

        Labels(@NotNull CommitEntry entry) {
            this.entry = entry;
        }

        @Override
        public int addItem(Brush content, Object key, Consumer action, int x, int y, int level, CellStyle style, GC gc) {
            content.paint(x, y, level, gc);
            return add(new Rectangle(x, y, content.getWidth(), level), action) + PAD;
        }

        @Override
        public int addRefItem(String text, Color bg, Object key, Consumer action, int x, int y, int level, CellStyle style, GC gc) {
            final Point extent = gc.stringExtent(text);
            final Color background = gc.getBackground();
            gc.setBackground(bg);
            gc.fillRoundRectangle(x, y + 1, extent.x, level - 2, 4, 4);
            gc.drawText(text, x, y + (level - extent.y) / 2, true);
            gc.setBackground(background);
            return add(new Rectangle(x, y, extent.x, level), action) + PAD;
        }

        @SuppressWarnings("unchecked")
        private int add(@NotNull Rectangle bounds, @NotNull Consumer action) {
            items.computeIfAbsent(entry, e -> new ArrayList<>()).add(new Item(bounds, action));
            return bounds.x + bounds.width;
        }
    }
}
