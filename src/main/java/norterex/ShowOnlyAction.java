package norterex;

import org.jetbrains.annotations.NotNull;

/** The log's check item that shows only the selected branches and tags, kept in the settings under the log's key. */
final class ShowOnlyAction extends Action2 {
    @NotNull private final ConfigStore config;
    @NotNull private final String key;
    @NotNull private final LogPanel panel;

    ShowOnlyAction(@NotNull String text, @NotNull ConfigStore config, @NotNull String key, @NotNull LogPanel panel) {
        super(text);
        this.config = config;
        this.key = key;
        this.panel = panel;
        setCheckable(true);
    }

    @Override
    public boolean isChecked() {
        return panel.isOnlySelected();
    }

    @Override
    protected void execute() {
        final boolean onlySelected = !panel.isOnlySelected();
        config.setBoolean(key, onlySelected);
        panel.setOnlySelected(onlySelected);
    }
}
