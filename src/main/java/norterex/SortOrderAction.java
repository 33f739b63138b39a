package norterex;

import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/** One commit order of the log graph, a radio item of the log window's Sort menu: chosen, the graph is loaded again in it. */
final class SortOrderAction extends RadioModeAction<SortMode> {
    SortOrderAction(@NotNull SortMode mode, @NotNull Supplier<SortMode> current, @NotNull Consumer<SortMode> select) {
        super(mode, current, select);
    }

    /** The log view's item (LogGraphView): the order is the controller's; the group's items show the choice. */
    SortOrderAction(@NotNull SortMode mode, @NotNull CommitGraphController controller, @NotNull ToggleGroup group) {
        this(mode, controller::getSortMode, chosen -> {
            controller.setSortMode(chosen);
            group.changed();
        });
        group.add(this);
    }
}
