package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** The columns of a Context's graph table (as LogColumnConfig builds them) and the hover layer over its commit column. */
final class GraphColumns {
    @NotNull
    private final List columns;
    @NotNull
    private final HoverFilter hoverFilter;

    GraphColumns(@NotNull List columns, @NotNull HoverFilter hoverFilter) {
        this.columns = columns;
        this.hoverFilter = hoverFilter;
    }

    /** Gives the table its columns and puts the hover layer and the extra columns' own handling on it. */
    void install(@NotNull RepositoryContext table) {
        table.setColumns(columns);
        hoverFilter.install(table);
        for (Object column : columns) {
            if (column instanceof ExtraRowProvider extra) {
                extra.install(table);
            }
        }
    }
}
