package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** One colouring of the log graph's commits, a radio item of the log window's options: chosen, the graph is painted with its style. */
final class StyleAction extends Action2 {
    @NotNull
    private final LogPanel model;
    @NotNull
    private final StyleFactory factory;
    private static final String COLORING_KEY = "log.graph.coloring";
    @Nullable
    private ConfigStore config;
    @Nullable
    private String key;

    StyleAction(@NotNull LogPanel model, @NotNull StyleFactory factory) {
        this.model = model;
        this.factory = factory;
        setRadio(true);
    }

    /**
     * The log view's item (LogGraphView): a colouring with a {@code key} is remembered in the config store when chosen, so that
     * the next view starts with it ({@link #select}); the colourings by branch or merge (no key) are not.
     */
    StyleAction(@NotNull LogPanel model, @NotNull StyleFactory factory, @NotNull ConfigStore config, @Nullable String key) {
        this(model, factory);
        this.config = config;
        this.key = key;
    }

    /** The colouring a log view starts with: the varying one if it was chosen last, else the default one. */
    @NotNull
    static StyleFactory select(@NotNull StyleFactory defaultStyle, @NotNull StyleFactory varyingStyle, @NotNull ConfigStore config) {
        return "varying".equals(config.getString(COLORING_KEY, "default")) ? varyingStyle : defaultStyle;
    }

    @Override
    public boolean isChecked() {
        return model.getStyle() == factory;
    }

    @Override
    protected void execute() {
        model.setStyle(factory);
        if (config != null && key != null) {
            config.setString(COLORING_KEY, key);
        }
    }
}
