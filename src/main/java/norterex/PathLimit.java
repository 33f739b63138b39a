package norterex;

/**
 * The most rows a connector path is traced over.
 */
public final class PathLimit {
    private final int rows;

    public static PathLimit of(int rows) {
        return new PathLimit(rows);
    }

    private PathLimit(int rows) {
        this.rows = rows;
    }
}
