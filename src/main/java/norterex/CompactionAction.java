package norterex;

import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/** How much of the log graph shows (full graph, first parents compacted, only first parents), a radio item of the log window's options. */
final class CompactionAction extends Action2 {
    @NotNull
    private final CompactionMode mode;
    @NotNull
    private final Supplier<CompactionMode> current;
    @NotNull
    private final Consumer<CompactionMode> select;

    CompactionAction(@NotNull CompactionMode mode, @NotNull Supplier<CompactionMode> current, @NotNull Consumer<CompactionMode> select) {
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
