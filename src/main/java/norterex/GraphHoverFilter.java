package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The hover layer of a Context's table: gives the table the row text provider's titles, remembers the row part under
 * the mouse, paints the row backgrounds with the row background painter, keeps the ref label painter the table paints
 * the labels with, and puts Context's commit cell renderer on the table (the rows' icons and tooltips).
 */
final class GraphHoverFilter implements HoverFilter {
    @NotNull
    private final RowTextProvider rowTextProvider;
    @Nullable
    private RowInfo hover;
    @Nullable
    private RefLabelPainter refLabelPainter;
    @Nullable
    private RowBackgroundPainter rowBackgroundPainter;
    @Nullable
    private RepositoryContext table;
    /** Context's own commit cell renderer: the rows' icons (signature, subtree, notes and tasks), the drag hint and the rows' tooltips. */
    @NotNull
    private final CommitCellRenderer cellRenderer;
    @NotNull
    private final DragHint dragHint;

    /**
     * Context passes its ref colours, ref drawer model, parent and style cache too; the table paints the labels and lanes
     * in the colours of the layout Context.update gives it, so only the row texts are needed here.
     */
    GraphHoverFilter(@NotNull Context owner, @NotNull GraphRefColors refColors, @NotNull RefDrawerFactory graphModel, @NotNull Composite composite,
                     @NotNull RowTextProvider rowTextProvider, @NotNull StyleCache styleCache) {
        this.rowTextProvider = rowTextProvider;
        this.cellRenderer = new CommitCellRenderer(owner, refColors, graphModel, composite, rowTextProvider, owner.preparedState);
        this.dragHint = owner.dragHint;
    }

    @Override
    public void install(@NotNull RepositoryContext table) {
        this.table = table;
        table.setRowText(rowTextProvider::appendTitle);
        table.addListener(SWT.EraseItem, event -> {
            if (rowBackgroundPainter != null) {
                rowBackgroundPainter.paint(event);
            }
        });
        cellRenderer.install(table, dragHint, new PaintContext(rowTextProvider::appendMessage));
    }

    @Override
    public boolean setHover(@Nullable RowInfo target) {
        if (NodeEventFilter.isSameEntry(hover, target)) {
            return false;
        }
        hover = target;
        return true;
    }

    @Nullable
    @Override
    public RowInfo getHover() {
        return hover;
    }

    @Override
    public void clear() {
        hover = null;
    }

    @Override
    public void setPainters(@NotNull RefLabelPainter refLabelPainter, @NotNull RowBackgroundPainter rowBackgroundPainter, @NotNull Display display) {
        // Context.update hands the ref label painter to the table with its colours right after.
        this.refLabelPainter = refLabelPainter;
        this.rowBackgroundPainter = rowBackgroundPainter;
    }

    @Nullable
    @Override
    public RefLabelPainter getRefLabelPainter() {
        return refLabelPainter;
    }
}
