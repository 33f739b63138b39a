package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.ACC;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The commit graph table. */
public final class RepositoryContext {
    /** The lane colours of the graph's connectors, in order. */
    private static final int[] CONNECTORS = {
            0x2060c0, 0xc03030, 0x30a030, 0xa030a0, 0xc08000, 0x008080, 0x6040c0, 0xc06020,
            0x208040, 0xa02060, 0x607020, 0x2080c0, 0x804000, 0x4060a0, 0xa06080, 0x408060,
    };

    /** Puts the graph's connector colours into the theme, each with a paler one for hovering. */
    public static void apply(@NotNull ThemeColors theme, @NotNull Display display) {
        for (int i = 0; i < CONNECTORS.length; i++) {
            final Color color = ColorUtil.rgb(CONNECTORS[i]);
            theme.put("graph.connector." + (i + 1), color);
            theme.put("graph.connector.hover." + (i + 1), ColorUtil.derive(color, 1.0f, 0.6f));
        }
    }

    private static final int PAD = 4;

    private final Table table;
    private final List<Runnable> selectionListeners = new ArrayList<>();
    private List<CommitEntry> rows = List.of();
    /** The edges that cross each row, drawn by the row's graph cell. */
    private List<List<GraphEdge>> edgesByRow = List.of();
    @Nullable private GraphColors colors;
    @Nullable private GraphLayout layout;
    @Nullable private Supplier<String> emptyText;
    /** Writes a row's text (its title) as the commit column shows it after the labels; the plain subject without it. */
    @Nullable private BiConsumer<CommitEntry, RichTextSink> rowText;
    /** All columns in their order, and the shown ones, one per table column. */
    private List<LogColumn> columns = List.of(new CommitColumnModel());
    private List<LogColumn> shownColumns = List.of();
    private final List<Runnable> rowsListeners = new ArrayList<>();
    private final List<Action2> actions = new ArrayList<>();
    @Nullable private Action2 defaultAction;
    @Nullable private DoubleClickCallback doubleClickCallback;
    @Nullable private Object anchorRow;
    private boolean showRowNumbers;
    private int rowHeight;

    /** Told of a double click on the table: the row's commit (null below the rows) and the point. */
    public interface DoubleClickCallback {
        void doubleClicked(@Nullable Object row, int x, int y);
    }

    /** Creates the table in the parent with the commit column only: the graph with each commit's refs and subject. */
    public RepositoryContext(@NotNull Composite parent) {
        table = new Table(parent, SWT.MULTI | SWT.FULL_SELECTION | SWT.VIRTUAL);
        table.setHeaderVisible(true);
        createColumns();
        measureRows();
        table.addListener(SWT.SetData, e -> fill((TableItem) e.item, table.indexOf((TableItem) e.item)));
        table.addListener(SWT.MeasureItem, e -> e.height = rowHeight);
        table.addListener(SWT.EraseItem, e -> {
            if (e.index == graphColumn()) {
                e.detail &= ~SWT.FOREGROUND;
            }
        });
        table.addListener(SWT.PaintItem, e -> {
            if (e.index == graphColumn()) {
                paintGraphCell((TableItem) e.item, e.index, e.gc);
            }
        });
        table.addListener(SWT.Selection, e -> {
            if ((e.stateMask & SWT.SHIFT) == 0 || anchorRow == null) {
                anchorRow = e.item != null ? e.item.getData() : null;
            }
            fireSelection();
        });
        table.addListener(SWT.MouseDoubleClick, e -> {
            if (doubleClickCallback != null && e.button == 1) {
                doubleClickCallback.doubleClicked(getHit(e.x, e.y).row, e.x, e.y);
            }
        });
        table.addListener(SWT.KeyDown, e -> {
            if ((e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) && e.stateMask == 0 && defaultAction != null) {
                defaultAction.run();
                e.doit = false;
                return;
            }
            for (Action2 action : List.copyOf(actions)) {
                final KeyStroke keyStroke = action.getKeyStroke();
                if (keyStroke != null && keyStroke.matches(e)) {
                    action.run();
                    e.doit = false;
                    return;
                }
            }
        });
        table.addListener(SWT.Paint, e -> {
            if (rows.isEmpty() && emptyText != null) {
                final String text = emptyText.get();
                if (text != null && !text.isEmpty()) {
                    final Rectangle area = table.getClientArea();
                    final Point size = e.gc.textExtent(text);
                    e.gc.drawText(text, area.x + (area.width - size.x) / 2, area.y + table.getHeaderHeight() + rowHeight, true);
                }
            }
        });
    }

    @NotNull
    public Control getControl() {
        return table;
    }

    /** Tells the listener the rows shown (first, last) whenever the table scrolls, is resized or gets other rows. */
    public void setListener(@NotNull RowListener listener) {
        final Runnable tell = () -> {
            if (!table.isDisposed()) {
                final int first = table.getTopIndex();
                final int shown = rowHeight > 0 ? (table.getClientArea().height - table.getHeaderHeight() + rowHeight - 1) / rowHeight : 0;
                listener.rowsShown(first, Math.min(rows.size(), first + shown) - 1);
            }
        };
        if (table.getVerticalBar() != null) {
            table.getVerticalBar().addListener(SWT.Selection, e -> tell.run());
        }
        table.addListener(SWT.Resize, e -> tell.run());
        rowsListeners.add(tell);
    }

    /** The index of the first row shown at the top of the table. */
    public int getOffset() {
        return table.getTopIndex();
    }

    @NotNull
    public Display getDisplay() {
        return table.getDisplay();
    }

    public boolean isDisposed() {
        return table.isDisposed();
    }

    public boolean hasFocus() {
        return !table.isDisposed() && table.isFocusControl();
    }

    public void addListener(int eventType, @NotNull Listener listener) {
        table.addListener(eventType, listener);
    }

    /** Runs whenever the rows change. */
    public void addTreeChangeListener(@NotNull Runnable listener) {
        rowsListeners.add(listener);
    }

    public int getRowCount() {
        return rows.size();
    }

    /** The commit of the row, or null. */
    @Nullable
    public Object getCommitAt(int row) {
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    /** The row at the y position of the table's client area, or -1. */
    public int findRowAt(int y) {
        final int top = table.getTopIndex();
        final int height = table.getItemHeight();
        if (rows.isEmpty() || height <= 0) {
            return -1;
        }
        final int first = table.getItem(top).getBounds().y;
        if (y < first) {
            return -1;
        }
        final int row = top + (y - first) / height;
        return row < rows.size() ? row : -1;
    }

    /** The y position of the row's top in the table's client area. */
    public int getRowY(int row) {
        return table.getItem(row).getBounds().y;
    }

    public int getRowHeight() {
        return table.getItemHeight();
    }

    /** The row a range selection with Shift extends from: the row last selected without Shift. */
    @Nullable
    public Object getAnchorRow() {
        return anchorRow != null && rows.contains(anchorRow) ? anchorRow : getSelectedNode();
    }

    /** The row and shown column at the point of the table's client area. */
    @NotNull
    public GraphHit getHit(int x, int y) {
        final int row = findRowAt(y);
        if (row < 0) {
            return new GraphHit(null, -1);
        }
        final TableItem item = table.getItem(row);
        for (int column = 0; column < table.getColumnCount(); column++) {
            if (item.getBounds(column).contains(x, y)) {
                return new GraphHit(rows.get(row), column);
            }
        }
        return new GraphHit(rows.get(row), -1);
    }

    /** The column shown at the table's column index; null for the row numbers' column or none. */
    @Nullable
    public LogColumn getColumnAt(int index) {
        final int column = index - (showRowNumbers ? 1 : 0);
        return column >= 0 && column < shownColumns.size() ? shownColumns.get(column) : null;
    }

    /** Shows each row's number in a first column. */
    public void setShowRowNumbers(boolean showRowNumbers) {
        if (this.showRowNumbers != showRowNumbers) {
            this.showRowNumbers = showRowNumbers;
            createColumns();
            refresh();
        }
    }

    /** The name screen readers give the table, and the description they give a row. */
    public void setAccessibleInfo(@NotNull String name, @NotNull Function describe) {
        table.getAccessible().addAccessibleListener(new AccessibleAdapter() {
            @Override
            public void getName(AccessibleEvent e) {
                if (e.childID == ACC.CHILDID_SELF) {
                    e.result = name;
                } else if (e.childID >= 0 && e.childID < rows.size()) {
                    e.result = (String) describe.apply(rows.get(e.childID));
                }
            }
        });
    }

    /** Measures the rows again (the font may have changed) and paints them again. */
    public void refreshLayout() {
        if (!table.isDisposed()) {
            measureRows();
            redraw();
        }
    }

    public void setDoubleClickCallback(@Nullable DoubleClickCallback callback) {
        this.doubleClickCallback = callback;
    }

    /** The action Enter runs. */
    public void setDefaultAction(@Nullable Action2 action) {
        this.defaultAction = action;
    }

    /** An action its key stroke runs while the table has the focus. */
    public void addAction(@NotNull Action2 action) {
        actions.add(action);
    }

    /** Runs whenever the selected rows change. */
    public void addSelectionListener(@NotNull Runnable listener) {
        selectionListeners.add(listener);
    }

    /** The styles the graph is painted with: the colours of nodes and edges, and the layout of the ref labels. */
    public void setStyle(@NotNull GraphColors colors, @Nullable GraphLayout layout) {
        this.colors = colors;
        this.layout = layout;
        redraw();
    }

    /**
     * The columns in their order (as LogColumnConfig builds them); the graph is painted in the commit column. A column
     * shown or hidden later changes the table's columns.
     */
    public void setColumns(@NotNull List columns) {
        final List<LogColumn> previous = this.columns;
        this.columns = List.copyOf((List<LogColumn>) columns);
        for (LogColumn column : this.columns) {
            if (previous.contains(column)) {
                continue;
            }
            column.addListener(() -> {
                if (!table.isDisposed() && this.columns.contains(column)) {
                    createColumns();
                    refresh();
                }
            });
        }
        createColumns();
        refresh();
    }

    /** What the commit column shows of each row after its labels: the row's styled title. */
    public void setRowText(@Nullable BiConsumer<CommitEntry, RichTextSink> rowText) {
        this.rowText = rowText;
        redraw();
    }

    /** The text shown while the table has no rows. */
    public void setEmptyText(@NotNull Supplier<String> emptyText) {
        this.emptyText = emptyText;
        redraw();
    }

    /**
     * Shows the laid-out commits; unless reset, the rows of the commits selected before stay selected. Returns whether the
     * rows changed.
     */
    public boolean setRows(@NotNull List rows, boolean reset) {
        final List<CommitEntry> newRows = List.copyOf((List<CommitEntry>) rows);
        final boolean changed = !newRows.equals(this.rows);
        final List<CommitId> selected = new ArrayList<>();
        for (Object row : getSelectedRows()) {
            selected.add(CommitEntry.keyOf((CommitEntry) row));
        }
        this.rows = newRows;
        this.edgesByRow = indexEdges(newRows);
        table.clearAll();
        table.setItemCount(newRows.size());
        final List<CommitEntry> kept = new ArrayList<>();
        final List<CommitId> keptIds = new ArrayList<>();
        if (!reset) {
            for (CommitEntry row : newRows) {
                if (selected.contains(CommitEntry.keyOf(row))) {
                    kept.add(row);
                    keptIds.add(CommitEntry.keyOf(row));
                }
            }
        }
        select(kept, false);
        table.redraw();
        if (changed) {
            for (Runnable listener : List.copyOf(rowsListeners)) {
                listener.run();
            }
        }
        if (!new java.util.HashSet<>(selected).equals(new java.util.HashSet<>(keptIds))) {
            fireSelection();
        }
        return changed;
    }

    @NotNull
    public List getRows() {
        return rows;
    }

    @NotNull
    public List getSelectedRows() {
        final List selected = new ArrayList();
        for (int index : table.getSelectionIndices()) {
            if (index >= 0 && index < rows.size()) {
                selected.add(rows.get(index));
            }
        }
        return selected;
    }

    /** The row that has the selection's focus, or null. */
    @Nullable
    public Object getSelectedNode() {
        final int index = table.getSelectionIndex();
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    /** Selects the rows, scrolling the first into view with reveal, and tells the selection listeners. */
    public void setSelection(boolean reveal, @NotNull List selection) {
        select(selection, reveal);
        fireSelection();
    }

    public void clear() {
        setRows(List.of(), true);
    }

    /** Paints the rows again; their texts are asked from the columns again, whose style may have changed. */
    public void redraw() {
        if (!table.isDisposed()) {
            table.clearAll();
            table.redraw();
        }
    }

    /** Fills the rows again from their commits. */
    public void refresh() {
        if (!table.isDisposed()) {
            table.clearAll();
        }
    }

    private void select(@NotNull List selection, boolean reveal) {
        final List<Integer> indices = new ArrayList<>();
        for (Object row : selection) {
            final int index = rows.indexOf(row);
            if (index >= 0) {
                indices.add(index);
            }
        }
        table.deselectAll();
        table.select(indices.stream().mapToInt(Integer::intValue).toArray());
        if (reveal && !indices.isEmpty()) {
            table.showItem(table.getItem(indices.getFirst()));
        }
    }

    private void fireSelection() {
        for (Runnable listener : List.copyOf(selectionListeners)) {
            listener.run();
        }
    }

    private void fill(@NotNull TableItem item, int index) {
        if (index < 0 || index >= rows.size()) {
            return;
        }
        final CommitEntry entry = rows.get(index);
        final CommitEntry previous = index > 0 ? rows.get(index - 1) : null;
        item.setData(entry);
        final int first = showRowNumbers ? 1 : 0;
        if (showRowNumbers) {
            item.setText(0, String.valueOf(index + 1));
        }
        for (int column = 0; column < shownColumns.size(); column++) {
            item.setText(first + column, shownColumns.get(column).getText(entry, previous));
        }
    }

    private void measureRows() {
        final GC measure = new GC(table);
        try {
            rowHeight = measure.getFontMetrics().getHeight() + 6;
        } finally {
            measure.dispose();
        }
    }

    private void createColumns() {
        for (TableColumn column : table.getColumns()) {
            column.dispose();
        }
        final List<LogColumn> shown = new ArrayList<>();
        if (showRowNumbers) {
            final TableColumn numbers = new TableColumn(table, SWT.RIGHT);
            numbers.setText("#");
            numbers.setWidth(50);
        }
        for (LogColumn column : columns) {
            if (column.isShown()) {
                final TableColumn tableColumn = new TableColumn(table, SWT.LEFT);
                tableColumn.setText(column.getTitle());
                tableColumn.setWidth(column.getDefaultWidth());
                shown.add(column);
            }
        }
        shownColumns = shown;
    }

    /** The index of the table column the graph is painted in. */
    private int graphColumn() {
        final int first = showRowNumbers ? 1 : 0;
        for (int i = 0; i < shownColumns.size(); i++) {
            if (shownColumns.get(i) instanceof CommitColumnModel) {
                return first + i;
            }
        }
        return first;
    }

    /** Draws the edges crossing the row, then the commit's node and ref labels, then its subject. */
    private void paintGraphCell(@NotNull TableItem item, int column, @NotNull GC gc) {
        final int index = table.indexOf(item);
        if (index < 0 || index >= rows.size()) {
            return;
        }
        final CommitEntry entry = rows.get(index);
        final Rectangle cell = item.getBounds(column);
        final boolean selected = table.isSelected(index);
        final boolean focus = table.isFocusControl();
        final Rectangle clipping = gc.getClipping();
        final int lineWidth = gc.getLineWidth();
        final int antialias = gc.getAntialias();
        int x = cell.x + PAD;
        gc.setAntialias(SWT.ON);
        try {
            // the rows' pitch (GTK adds spacing to the measured height); the edges also cross the spacing below the cell
            final int pitch = table.getItemHeight();
            // GTK clears the line between two rows when it paints the lower one, so the lower one draws it again
            final int gap = Math.max(0, pitch - item.getBounds().height);
            gc.setClipping(new Rectangle(cell.x, cell.y - gap, cell.width, pitch + gap));
            final int top = cell.y - index * pitch;
            if (colors != null) {
                paintEdges(edgesByRow.get(index), cell.x + PAD, top, pitch, selected, focus, gc);
            }
            final CommitLabelPainter node = entry.getNode();
            if (colors != null && layout != null && node != null && node.isGiven()) {
                final List<GraphElement> painted = entry.getElements(false);
                if (painted != null) {
                    painted.clear();
                }
                final SizedCellStyle style = new SizedCellStyle(cell.x + PAD, cell.y, selected, gc.getBackground(), colors, null, null, null, 0, null);
                x += node.paint(rowHeight, true, gc, layout, style, true, null);
            } else if (node != null && node.isGiven()) {
                x += (node.getTop() + 1) * rowHeight;
                gc.setBackground(gc.getForeground());
                gc.fillOval(cell.x + PAD + node.getRow() * rowHeight + rowHeight / 4, cell.y + rowHeight / 4, rowHeight / 2, rowHeight / 2);
            }
            final Commit2 commit = entry.getCommit2();
            // a row without a commit (the log window's working tree) shows its label
            if (commit != null || entry.getLabel() != null) {
                // the theme's graph text (selection text on a selected row), the system's list colours without a theme
                final Color themed = ControlThemes.findThemeColor(selected ? ColorKeys.selectionForeground(focus) : "graph.text", table.getDisplay());
                gc.setForeground(themed != null ? themed : table.getDisplay().getSystemColor(selected && focus ? SWT.COLOR_LIST_SELECTION_TEXT : SWT.COLOR_LIST_FOREGROUND));
                paintText(entry, commit, x, cell, selected, gc);
            }
        } finally {
            gc.setClipping(clipping);
            gc.setLineWidth(lineWidth);
            gc.setAntialias(antialias);
        }
    }

    /** Draws the row's text as the row text writes it (styled runs), in the selection's text colour on a selected row. */
    private void paintText(@NotNull CommitEntry entry, @Nullable Commit2 commit, int x, @NotNull Rectangle cell, boolean selected, @NotNull GC gc) {
        if (rowText == null) {
            final String text = commit != null ? commit.getSummary() : entry.getLabel();
            final Point extent = gc.textExtent(text);
            gc.drawText(text, x, cell.y + (cell.height - extent.y) / 2, true);
            return;
        }
        final TextLayout layout = layoutText(entry, selected);
        try {
            layout.draw(gc, x, cell.y + (cell.height - layout.getBounds().height) / 2);
        } finally {
            layout.dispose();
        }
    }

    /**
     * The row's text as the row text writes it, laid out as the commit column paints it (the caller disposes it); null
     * without a row text.
     */
    @Nullable
    TextLayout layoutText(@NotNull CommitEntry entry, boolean selected) {
        if (rowText == null) {
            return null;
        }
        final StyledTextBuilder text = new StyledTextBuilder();
        rowText.accept(entry, text);
        final TextLayout layout = new TextLayout(table.getDisplay());
        layout.setFont(table.getFont());
        layout.setText(text.getText());
        for (StyleRange range : text.toStyleRanges(table)) {
            if (range.font == null && range.fontStyle != SWT.NORMAL) {
                range.font = Cleanup.getTheme().getFont(false, range.fontStyle, 0);
            }
            if (selected) {
                range.foreground = null;
            }
            layout.setStyle(range, range.start, range.start + range.length - 1);
        }
        return layout;
    }

    /**
     * Draws the edges through the graph's path builder, in the rows starting at top and the lanes at left: straight
     * lines, rounded curves between lanes and filled arrow heads, each in the style the graph's colours give the edge
     * (hover, emphasis, dimming).
     */
    private void paintEdges(@NotNull List<GraphEdge> edges, int left, int top, int pitch, boolean selected, boolean focus, @NotNull GC gc) {
        final TransformState transform = new TransformState(gc);
        try {
            final GraphPathBuilder paths = new GraphPathBuilder(gc, colors, selected, focus, transform, null);
            final GraphCoordinateMapper mapper = new GraphCoordinateMapper() {
                @NotNull
                @Override
                public Point toPoint(int column, int row, @Nullable Side anchor) {
                    return new Point(laneX(column, left), rowY(row, anchor, top, pitch));
                }

                @Override
                public int getRowHeight() {
                    return rowHeight;
                }
            };
            for (GraphEdge edge : edges) {
                final GraphNode2 from = edge.getFrom();
                paths.start(edge, List.of(from));
                paths.moveTo2(laneX(from.getRow(), left), rowY(from.getBottom(), null, top, pitch));
                for (PathSegment segment : (List<PathSegment>) edge.getSegments()) {
                    paths.draw(segment, mapper);
                }
            }
            for (PathCanvas path : (List<PathCanvas>) paths.collectPaths()) {
                path.paint(false);
                path.dispose();
            }
        } finally {
            transform.dispose();
        }
    }

    /**
     * The y of a row's anchor: the node's centre without one, the top of the node's dot for TOP (where an edge enters
     * the row; below the last row its bottom edge, where the arrows of edges to commits not shown end), the centre for
     * BOTTOM (where an edge leaves the row to curve into the next).
     */
    private int rowY(int row, @Nullable Side anchor, int top, int pitch) {
        final int middle = top + row * pitch + rowHeight / 2;
        if (anchor == Side.TOP) {
            return row < rows.size() ? middle - rowHeight / 4 : top + row * pitch;
        }
        return middle;
    }

    private int laneX(int lane, int left) {
        return left + lane * rowHeight + rowHeight / 2;
    }

    /** For each row, the edges whose path passes it. */
    @NotNull
    private static List<List<GraphEdge>> indexEdges(@NotNull List<CommitEntry> rows) {
        final List<List<GraphEdge>> byRow = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            byRow.add(new ArrayList<>());
        }
        for (CommitEntry entry : rows) {
            final CommitLabelPainter node = entry.getNode();
            if (node == null) {
                continue;
            }
            for (GraphEdge edge : (Iterable<GraphEdge>) node.getOutgoing()) {
                int first = node.getBottom();
                int last = first;
                for (PathSegment segment : (List<PathSegment>) edge.getSegments()) {
                    first = Math.min(first, segment.getRow());
                    last = Math.max(last, segment.getRow());
                }
                for (int row = Math.max(0, first); row <= Math.min(rows.size() - 1, last); row++) {
                    byRow.get(row).add(edge);
                }
            }
        }
        return byRow;
    }

    /** Whether the rows are the whole log (graphtable's Context.update: false while the loaded graph is partial). */
    private boolean complete = true;
    /** The drop marker TreeDropTarget shows: the row and where on it, or -1/null. */
    private int dropIndex = -1;
    @Nullable private DropPosition dropPosition;
    private boolean markersPainted;

    /** While the rows are not the whole log, a row of dots below the last row says that more commits follow. */
    public void setComplete(boolean complete) {
        if (this.complete != complete) {
            this.complete = complete;
            paintMarkers();
            redraw();
        }
    }

    /** Shows the drop marker: a line above (before) or below (after) the row, or a frame around it (at); true when it changed. */
    public boolean applyDrop(int index, @NotNull DropPosition position) {
        final boolean changed = index != dropIndex || position != dropPosition;
        dropIndex = index;
        dropPosition = position;
        paintMarkers();
        return changed;
    }

    /** Removes the drop marker (the point has no drop target); true when one was shown. */
    public boolean isDropAllowed() {
        final boolean shown = dropPosition != null;
        dropIndex = -1;
        dropPosition = null;
        return shown;
    }

    /** Fills the context menu when it opens (unless an earlier listener took the event), for the point in the table (null when opened by keyboard). */
    public void registerMenuHandler(@NotNull MenuFiller filler) {
        table.addListener(SWT.MenuDetect, e -> {
            if (!e.doit) {
                return;
            }
            final Point location = e.detail == SWT.MENU_KEYBOARD ? null : table.toControl(e.x, e.y);
            final org.eclipse.swt.widgets.Menu menu = new org.eclipse.swt.widgets.Menu(table);
            filler.fillMenu(menu, location);
            if (menu.getItemCount() == 0) {
                menu.dispose();
                e.doit = false;
                return;
            }
            menu.addListener(SWT.Hide, hide -> table.getDisplay().asyncExec(menu::dispose));
            menu.setLocation(e.x, e.y);
            menu.setVisible(true);
            e.doit = false;
        });
        table.addListener(SWT.Dispose, e -> filler.dispose());
    }

    private void paintMarkers() {
        if (markersPainted) {
            return;
        }
        markersPainted = true;
        table.addListener(SWT.Paint, e -> {
            final int height = table.getItemHeight();
            if (dropPosition != null && dropIndex >= 0 && dropIndex <= rows.size() && !rows.isEmpty()) {
                final int y = dropIndex < rows.size() ? getRowY(dropIndex) : getRowY(rows.size() - 1) + height;
                final Rectangle area = table.getClientArea();
                e.gc.setForeground(table.getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
                e.gc.setLineWidth(2);
                switch (dropPosition) {
                    case before -> e.gc.drawLine(area.x, y, area.x + area.width, y);
                    case after -> e.gc.drawLine(area.x, y + height, area.x + area.width, y + height);
                    case at -> e.gc.drawRectangle(area.x + 1, y + 1, area.width - 2, height - 2);
                }
                e.gc.setLineWidth(1);
            }
            if (!complete && !rows.isEmpty()) {
                final int y = getRowY(rows.size() - 1) + height;
                e.gc.setForeground(table.getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
                e.gc.drawText("\u22ee", PAD + rowHeight / 2, y, true);
            }
        });
    }

    /**
     * Where the row's subject starts when the column is the graph column (else -1): after the lanes and the ref labels
     * painted last, as paintGraphCell places it.
     */
    public int getSubjectX(int row, int column) {
        if (row < 0 || row >= rows.size() || column != graphColumn()) {
            return -1;
        }
        final CommitEntry entry = rows.get(row);
        final CommitLabelPainter node = entry.getNode();
        int x = table.getItem(row).getBounds(column).x + PAD;
        if (node != null && node.isGiven()) {
            x += (node.getTop() + 1) * rowHeight;
        }
        final List<GraphElement> labels = entry.getElements(false);
        if (labels != null) {
            for (GraphElement label : labels) {
                x = Math.max(x, label.getY() + PAD);
            }
        }
        return x;
    }

    /** The graph lane at x in the row (as paintGraphCell lays the lanes out), or -1 outside the graph column's lanes. */
    public int getLaneAt(int row, int x) {
        if (row < 0 || row >= rows.size() || rowHeight <= 0) {
            return -1;
        }
        final Rectangle cell = table.getItem(row).getBounds(graphColumn());
        final int offset = x - cell.x - PAD;
        return offset < 0 || x >= cell.x + cell.width ? -1 : offset / rowHeight;
    }
}
