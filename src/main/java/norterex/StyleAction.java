package norterex;

import org.jetbrains.annotations.NotNull;

/** One colouring of the log graph's commits, a radio item of the log window's options: chosen, the graph is painted with its style. */
final class StyleAction extends Action2 {
    @NotNull
    private final LogPanel model;
    @NotNull
    private final StyleFactory factory;

    StyleAction(@NotNull LogPanel model, @NotNull StyleFactory factory) {
        this.model = model;
        this.factory = factory;
        setRadio(true);
    }

    @Override
    public boolean isChecked() {
        return model.getStyle() == factory;
    }

    @Override
    protected void execute() {
        model.setStyle(factory);
    }
}
