package norterex;

import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/** A radio item for one of several modes (the log window's sort order, its compaction): checked while its mode is the current one; chosen, it hands its mode on. */
abstract class RadioModeAction<M> extends Action2 {
    @NotNull
    private final M mode;
    @NotNull
    private final Supplier<M> current;
    @NotNull
    private final Consumer<M> select;

    RadioModeAction(@NotNull M mode, @NotNull Supplier<M> current, @NotNull Consumer<M> select) {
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
