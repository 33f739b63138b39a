package norterex;

import org.jetbrains.annotations.NotNull;

/** A column that the log's Columns menu shows or hides, with the setting that keeps its state. */
final class ColumnEntry {
    @NotNull final LogColumn column;
    @NotNull final String key;
    final boolean defaultVisible;
    @NotNull final ColumnMenuItem menuItem;

    ColumnEntry(@NotNull LogColumn column, @NotNull String key, boolean defaultVisible, @NotNull ColumnMenuItem menuItem) {
        this.column = column;
        this.key = key;
        this.defaultVisible = defaultVisible;
        this.menuItem = menuItem;
    }
}
