package norterex;

import org.jetbrains.annotations.Nullable;

/** What lies under a point of the graph table: the row's commit (null below the rows) and the index of the shown column (-1 if none). */
public final class GraphHit {
    @Nullable public final Object row;
    public final int column;

    GraphHit(@Nullable Object row, int column) {
        this.row = row;
        this.column = column;
    }
}
