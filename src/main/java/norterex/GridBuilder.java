package norterex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;

/**
 * Places controls in a composite by (column, row) cell over SWT's GridLayout, with its default margins and
 * spacing unless removed. Columns and rows are declared first (fill, packed, gap or fixed size); empty cells
 * get invisible fillers so GridLayout's in-order placement puts each control in its cell.
 */
public final class GridBuilder {

    private static final int GAP = 8;
    private static final int INDENT = 16;
    private static final int PACKED = -1;
    private static final int FILL = -2;

    private final Composite composite;
    private final List<Integer> columns = new ArrayList<>();
    private final List<Integer> rows = new ArrayList<>();
    private final Map<Control, Cell> cells = new LinkedHashMap<>();
    private final List<Label> fillers = new ArrayList<>();
    private int currentRow;

    private record Cell(int column, int row, int columnSpan, int rowSpan,
                        Alignment horizontal, Alignment vertical) {
        boolean covers(int c, int r) {
            return c >= column && c < column + columnSpan && r >= row && r < row + rowSpan;
        }
    }

    private GridBuilder(@NotNull Composite composite) {
        this.composite = composite;
        composite.setLayout(new GridLayout());
    }

    @NotNull
    public static GridBuilder create(@NotNull Composite composite) {
        return new GridBuilder(composite);
    }

    public void noMargins() {
        GridLayout layout = (GridLayout) composite.getLayout();
        layout.marginWidth = 0;
        layout.marginHeight = 0;
    }

    public void noSpacing() {
        GridLayout layout = (GridLayout) composite.getLayout();
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 0;
    }

    /** The margins of a form: a gap around its cells. */
    public void initMargins() {
        GridLayout layout = (GridLayout) composite.getLayout();
        layout.marginWidth = GAP;
        layout.marginHeight = GAP;
    }

    /** The spacing of a form: a gap between its columns, half a gap between its rows. */
    public void initSpacing() {
        GridLayout layout = (GridLayout) composite.getLayout();
        layout.horizontalSpacing = GAP;
        layout.verticalSpacing = GAP / 2;
    }

    /** The column of a form whose rows each hold one labelled field: it fills the width. */
    public void initColumns() {
        addFillColumn();
    }

    /** Ends the layout: the composite lays out the cells as placed. */
    public void done() {
        update();
    }

    /** Adds a column as wide as its widest control and returns its index. */
    public int addColumn() {
        return addColumn(PACKED);
    }

    /** Adds a column that indents the rows below a heading and returns its index. */
    public int addIndentColumn() {
        return addColumn(INDENT);
    }

    public int addContentColumn() {
        return addColumn(PACKED);
    }

    public int addButtonColumn() {
        return addColumn(PACKED);
    }

    public int addFillColumn() {
        return addColumn(FILL);
    }

    public int addGrowColumn() {
        return addColumn(FILL);
    }

    public int addPackedColumn() {
        return addColumn(PACKED);
    }

    public int addGapColumn() {
        return addColumn(GAP);
    }

    public int addFillRow() {
        return addRow(FILL);
    }

    public int addGapRow() {
        return addRow(GAP);
    }

    /** Adds a row as high as its highest control and returns its index. */
    public int addRow() {
        return addRow(PACKED);
    }

    public int lastRow() {
        return rows.size() - 1;
    }

    /** Adds a row of the given height in pixels and returns its index. */
    public int addRow(int height) {
        rows.add(height);
        update();
        return rows.size() - 1;
    }

    /**
     * Declares the frame layout whose rows {@link #topRow}, {@link #middleRow} and {@link #bottomRow} name:
     * one filling column, a top and a bottom row as high as their controls and a filling middle row.
     */
    public void finish() {
        addFillColumn();
        addRow(PACKED);
        addRow(FILL);
        addRow(PACKED);
    }

    public int topRow() {
        return 0;
    }

    public int middleRow() {
        return 1;
    }

    public int bottomRow() {
        return 2;
    }

    /** Goes past the current row and a gap row after it. */
    public void addGap() {
        while (rows.size() <= currentRow + 1) rows.add(PACKED);
        rows.set(currentRow + 1, GAP);
        currentRow += 2;
        update();
    }

    @NotNull
    public Alignment fillHorizontal() {
        return Alignment.FILL;
    }

    @NotNull
    public Alignment alignEnd() {
        return Alignment.END;
    }

    public int currentRow() {
        return currentRow;
    }

    public void nextRow() {
        currentRow++;
    }

    private int rowColumn;

    /** Starts a layout made row by row (beginRow, column, endRow), at the top row. */
    public void beginLayout() {
        currentRow = 0;
        rowColumn = 0;
    }

    public void beginRow() {
        rowColumn = 0;
    }

    /** The next column of the current row. */
    public int column() {
        return rowColumn++;
    }

    public void endRow() {
        currentRow++;
    }

    public void applySpec(int column, @NotNull ColumnSpec spec) {
        while (columns.size() <= column) columns.add(PACKED);
        columns.set(column, spec.grow ? FILL : PACKED);
        update();
    }

    /** Places the control in the current row (or the given number of rows below it). */
    public void addAligned(@NotNull Control control, int column, int rowOffset, @NotNull Alignment horizontal, @NotNull Alignment vertical) {
        add(control, column, currentRow + rowOffset, horizontal, vertical);
    }

    /** Places the control in the current row, horizontally aligned as given. */
    public void add(@NotNull Control control, @NotNull Alignment horizontal, int column) {
        add(control, horizontal, column, 1, 1);
    }

    public void add(@NotNull Control control, @NotNull Alignment horizontal, int column, int columnSpan, int rowSpan) {
        add(control, column, currentRow, columnSpan, rowSpan, horizontal, Alignment.CENTER);
    }

    /** Places a label of the text in the font in the current row. */
    public void addLabel(@NotNull String text, @NotNull Alignment horizontal, int column, int columnSpan, int rowSpan,
                         @NotNull Font font) {
        Label label = new Label(composite, SWT.NONE);
        label.setText(text);
        label.setFont(font);
        add(label, horizontal, column, columnSpan, rowSpan);
    }

    public void add(@NotNull Control control, int column, int row) {
        add(control, column, row, 1, 1, Alignment.FILL, Alignment.FILL);
    }

    public void add(@NotNull CheckBoxField field, int column, int row) {
        add(field.getControl(), column, row);
    }

    public void add(@NotNull Control control, int column, int row,
                    @NotNull Alignment horizontal, @NotNull Alignment vertical) {
        add(control, column, row, 1, 1, horizontal, vertical);
    }

    public void add(@NotNull Control control, int column, int row, int columnSpan, int rowSpan) {
        add(control, column, row, columnSpan, rowSpan, Alignment.FILL, Alignment.FILL);
    }

    public void add(@NotNull Control control, int column, int row, int columnSpan, int rowSpan,
                    @NotNull Alignment horizontal, @NotNull Alignment vertical) {
        cells.put(control, new Cell(column, row, columnSpan, rowSpan, horizontal, vertical));
        while (columns.size() < column + columnSpan) columns.add(PACKED);
        while (rows.size() < row + rowSpan) rows.add(PACKED);
        update();
    }

    /** A row for placing by (row, column), as the Ask AI dialog places its fields; a growing row takes the spare height. */
    public record Row(int index, boolean grow) {
    }

    private int lastPlacedRow;
    private int columnAfterLast;

    @NotNull
    public Row row() {
        return new Row(currentRow, false);
    }

    @NotNull
    public Row growingRow() {
        return new Row(currentRow, true);
    }

    /** The row the last control placed by row went into. */
    @NotNull
    public Row previousRow() {
        return new Row(lastPlacedRow, false);
    }

    /** The first column after the last control placed by row, past gap columns. */
    public int nextColumn() {
        int column = columnAfterLast;
        while (column < columns.size() && columns.get(column) == GAP) column++;
        return column;
    }

    public void add(@NotNull Control control, @NotNull Row row, int column) {
        add(control, row, column, 1, 1);
    }

    public void add(@NotNull Control control, @NotNull Row row, int column, int rowSpan, int columnSpan) {
        place(control, row, column, rowSpan, columnSpan, Alignment.FILL, Alignment.FILL);
    }

    public void add(@NotNull Control control, @NotNull Row row, int column, @NotNull Alignment horizontal, @NotNull Alignment vertical) {
        place(control, row, column, 1, 1, horizontal, vertical);
    }

    /** Places a labelled field (label and input in one control) from the column through the next column that is no gap. */
    public void addEditor(@NotNull Control editor, @NotNull Row row, int column) {
        int last = column + 1;
        while (last < columns.size() && columns.get(last) == GAP) last++;
        place(editor, row, column, 1, Math.max(1, Math.min(last, columns.size() - 1) - column + 1), Alignment.FILL, Alignment.CENTER);
    }

    private void place(@NotNull Control control, @NotNull Row row, int column, int rowSpan, int columnSpan,
                       @NotNull Alignment horizontal, @NotNull Alignment vertical) {
        if (row.grow()) {
            while (rows.size() <= row.index()) rows.add(PACKED);
            rows.set(row.index(), FILL);
        }
        add(control, column, row.index(), columnSpan, rowSpan, horizontal, vertical);
        lastPlacedRow = row.index();
        columnAfterLast = column + columnSpan;
    }

    private int addColumn(int width) {
        columns.add(width);
        update();
        return columns.size() - 1;
    }

    // Re-orders the children row by row and fills the empty cells, as GridLayout places in child order.
    private void update() {
        for (Label filler : fillers) filler.dispose();
        fillers.clear();
        ((GridLayout) composite.getLayout()).numColumns = Math.max(1, columns.size());
        Control previous = null;
        for (int r = 0; r < rows.size(); r++) {
            for (int c = 0; c < columns.size(); c++) {
                Control control = null;
                boolean covered = false;
                for (Map.Entry<Control, Cell> entry : cells.entrySet()) {
                    Cell cell = entry.getValue();
                    if (cell.column() == c && cell.row() == r) control = entry.getKey();
                    else if (cell.covers(c, r)) covered = true;
                }
                if (control == null && covered) continue;
                if (control == null || control.isDisposed()) {
                    Label filler = new Label(composite, SWT.NONE);
                    fillers.add(filler);
                    filler.setLayoutData(data(c, r, 1, 1, Alignment.FILL, Alignment.FILL, true));
                    control = filler;
                }
                else {
                    Cell cell = cells.get(control);
                    control.setLayoutData(data(c, r, cell.columnSpan(), cell.rowSpan(),
                                               cell.horizontal(), cell.vertical(), false));
                }
                if (previous == null) control.moveAbove(null);
                else control.moveBelow(previous);
                previous = control;
            }
        }
        composite.layout(true);
    }

    @NotNull
    private GridData data(int column, int row, int columnSpan, int rowSpan,
                          @NotNull Alignment horizontal, @NotNull Alignment vertical, boolean filler) {
        GridData data = new GridData(horizontal.swtValue, vertical.swtValue, false, false, columnSpan, rowSpan);
        for (int c = column; c < column + columnSpan; c++) {
            if (columns.get(c) == FILL) data.grabExcessHorizontalSpace = true;
        }
        for (int r = row; r < row + rowSpan; r++) {
            if (rows.get(r) == FILL) data.grabExcessVerticalSpace = true;
        }
        if (filler && columns.get(column) >= 0) data.widthHint = columns.get(column);
        else if (filler) data.widthHint = 0;
        if (rowSpan == 1 && rows.get(row) >= 0 && (filler || vertical == Alignment.FILL)) {
            data.heightHint = rows.get(row);
        }
        else if (filler) data.heightHint = 0;
        return data;
    }
}
