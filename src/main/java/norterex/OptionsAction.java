package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The history graph's Options menu item "Show Tags": whether the graph's rows show tag labels in the history views
 * (config key std.graph.history.showTags, on by default); choosing it turns the option over and shows the graph again.
 */
final class OptionsAction extends Action2 {
    static final String SHOW_TAGS_KEY = "std.graph.history.showTags";

    @NotNull
    private final HistoryPanel panel;
    @NotNull
    private final ConfigStore config;

    OptionsAction(@NotNull HistoryPanel panel, @NotNull ConfigStore config) {
        this.panel = panel;
        this.config = config;
        setText("Show Tags");
        setCheckable(true);
        setChecked(config.getBoolean(SHOW_TAGS_KEY, true));
    }

    @Override
    protected void execute() {
        final boolean newValue = !isChecked();
        config.setBoolean(SHOW_TAGS_KEY, newValue);
        setChecked(newValue);
        panel.reloadOptions();
    }
}
