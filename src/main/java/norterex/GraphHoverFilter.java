package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The hover layer of a Context's table: gives the table the row text provider's titles, remembers the row part under
 * the mouse, shows the hovered commit's message as the table's tooltip, paints the row backgrounds with the row
 * background painter and keeps the ref label painter the table paints the labels with.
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

    /**
     * Context passes its ref colours, ref drawer model, parent and style cache too; the table paints the labels and lanes
     * in the colours of the layout Context.update gives it, so only the row texts are needed here.
     */
    GraphHoverFilter(@NotNull Context owner, @NotNull GraphRefColors refColors, @NotNull RefDrawerFactory graphModel, @NotNull Composite composite,
                     @NotNull RowTextProvider rowTextProvider, @NotNull StyleCache styleCache) {
        this.rowTextProvider = rowTextProvider;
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
    }

    @Override
    public boolean setHover(@Nullable RowInfo target) {
        if (NodeEventFilter.isSameEntry(hover, target)) {
            return false;
        }
        final Object oldRow = hover != null ? hover.getContext() : null;
        hover = target;
        final Object newRow = target != null ? target.getContext() : null;
        if (table != null && !table.isDisposed() && oldRow != newRow) {
            table.getControl().setToolTipText(newRow instanceof CommitEntry entry ? messageOf(entry) : null);
        }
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

    /** The commit's message beyond its title, or null when the title is all of it. */
    @Nullable
    private String messageOf(@NotNull CommitEntry entry) {
        final StringBuilder text = new StringBuilder();
        rowTextProvider.appendMessage(entry, DataWriter.plain(text));
        return text.isEmpty() ? null : text.toString();
    }
}
