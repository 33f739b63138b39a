package norterex;

import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The hover layer over a graph table's commit column: follows the row part under the mouse and paints with the ref
 * label and row background painters Context.update gives it.
 */
interface HoverFilter extends GraphRowItem {
    /** Puts the layer on the table: its row backgrounds, and the ref labels once painters are set. */
    void install(@NotNull RepositoryContext table);

    /** The row part under the mouse (null: none); true when it changed and the table must be painted again. */
    boolean setHover(@Nullable RowInfo target);

    @Nullable
    RowInfo getHover();

    /** Forgets the hovered row (the table was cleared). */
    void clear();

    void setPainters(@NotNull RefLabelPainter refLabelPainter, @NotNull RowBackgroundPainter rowBackgroundPainter, @NotNull Display display);

    /** The ref labels the commit column is painted with, null until setPainters. */
    @Nullable
    RefLabelPainter getRefLabelPainter();
}
