/*
 * Provides a checkable menu action for one log column. A click writes the opposite of the column's
 * current visibility under the column's settings key, and then asks the column config to update
 * the columns.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/** The Columns menu's check item of a column: shows or hides it and keeps that in the settings. */
final class ColumnMenuItem extends Action2 {
    @NotNull private final LogColumn column;
    @NotNull private final ConfigStore settings;
    @NotNull private final String key;
    @NotNull private final LogColumnConfig config;

    ColumnMenuItem(@NotNull String text, @NotNull LogColumn column, @NotNull ConfigStore settings, @NotNull String key,
                   @NotNull LogColumnConfig config) {
        super(text);
        this.column = column;
        this.settings = settings;
        this.key = key;
        this.config = config;
        setCheckable(true);
        setChecked(column.isShown());
    }

    @Override
    protected void execute() {
        settings.setBoolean(key, !column.isShown());
        config.updateColumns();
    }

    @Override
    public boolean isChecked() {
        // Reads the state from the column on every call instead of a stored check flag, so the
        // item follows the column however it was changed.
        return column.isShown();
    }
}
