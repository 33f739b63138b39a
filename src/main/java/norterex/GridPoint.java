package norterex;

/**
 * Helper class of {@link GraphRenderer}.
 */
class GridPoint {
    protected final int column, row;

    protected GridPoint(int column, int row) {
        this.column = column;
        this.row = row;
    }
}
