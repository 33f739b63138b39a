package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** An extra column of the graph table that also follows the row part under the mouse. */
public abstract class ExtraRowProvider extends LogColumn implements GraphRowItem {
    protected ExtraRowProvider(@NotNull String title, int defaultWidth) {
        super(title, defaultWidth);
    }

    /** Told the row part under the mouse (null when none); true when the column must be painted again. */
    public abstract boolean onHover(@Nullable RowInfo target);

    /** Puts the column's own painting and mouse handling on the table; a column of text has none. */
    public void install(@NotNull RepositoryContext table) {
    }

    /** The tooltip of the row's cell in this column; null for none. */
    @Nullable
    public String getToolTip(@NotNull CommitEntry row) {
        return null;
    }
}
