package norterex;

import org.jetbrains.annotations.NotNull;

/** The two texts of a line comparison. */
public interface ComparisonFactory {
    @NotNull
    Comparison createComparison(@NotNull ComparisonSettings settings);

    @NotNull
    ItemList getLeft();

    @NotNull
    ItemList getRight();
}
