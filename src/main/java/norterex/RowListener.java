package norterex;

/** Told the rows the graph table shows after it scrolled, was resized or got new rows. */
@FunctionalInterface
public interface RowListener {
    void rowsShown(int firstRow, int lastRow);
}
