package norterex;

import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/** How much of the log graph shows (full graph, first parents compacted, only first parents), a radio item of the log window's options. */
final class CompactionAction extends RadioModeAction<CompactionMode> {
    CompactionAction(@NotNull CompactionMode mode, @NotNull Supplier<CompactionMode> current, @NotNull Consumer<CompactionMode> select) {
        super(mode, current, select);
    }

    /** The log view's item (LogGraphView): the compaction is the controller's, which loads its graph again; the group's items show the choice. */
    CompactionAction(@NotNull CompactionMode mode, @NotNull CommitGraphController controller, @NotNull ToggleGroup group) {
        this(mode, controller::getMode, chosen -> {
            controller.setMode(chosen);
            // the graph is loaded again with the mode (setMode only keeps it for the next load)
            controller.refreshAsync(UpdateMode.RESET, true, null, java.util.Set.of());
            group.changed();
        });
        group.add(this);
    }
}
