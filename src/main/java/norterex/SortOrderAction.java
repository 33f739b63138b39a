package norterex;

import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/** One commit order of the log graph, a radio item of the log window's Sort menu: chosen, the graph is loaded again in it. */
final class SortOrderAction extends Action2 {
    @NotNull
    private final SortMode mode;
    @NotNull
    private final Supplier<SortMode> current;
    @NotNull
    private final Consumer<SortMode> select;

    SortOrderAction(@NotNull SortMode mode, @NotNull Supplier<SortMode> current, @NotNull Consumer<SortMode> select) {
        this.mode = mode;
        this.current = current;
        this.select = select;
        setRadio(true);
    }

    @Override
    public boolean isChecked() {
        return current.get() == mode;
    }

    @Override
    protected void execute() {
        if (current.get() != mode) {
            select.accept(mode);
        }
    }
}
