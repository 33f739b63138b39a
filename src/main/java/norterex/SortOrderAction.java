package norterex;

import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/** One commit order of the log graph, a radio item of the log window's Sort menu: chosen, the graph is loaded again in it. */
final class SortOrderAction extends RadioModeAction<SortMode> {
    SortOrderAction(@NotNull SortMode mode, @NotNull Supplier<SortMode> current, @NotNull Consumer<SortMode> select) {
        super(mode, current, select);
    }
}
