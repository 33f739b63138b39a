package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * Tells the graph layout which rows to leave out and which lane priority a row's branch has;
 * a lower priority places a new lane further left.
 */
public interface RowSizes {
    static RowSizes create() {
        return new RowSizes() {
            @Override
            public boolean isSkipped(Object row) {
                return false;
            }

            @Nullable
            @Override
            public Integer getFirstSize(Object row) {
                return null;
            }

            @Nullable
            @Override
            public Integer getSecondSize(Object row) {
                return null;
            }
        };
    }

    boolean isSkipped(Object row);

    /**
     * The lane priority of the row's branch, or null.
     */
    @Nullable
    Integer getFirstSize(Object row);

    /**
     * The lane priority used when the branch has none, or null.
     */
    @Nullable
    Integer getSecondSize(Object row);
}
