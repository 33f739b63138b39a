package norterex;

import org.jetbrains.annotations.NotNull;

/** Which merges the log of a subtree follows, a radio item of the log view's Include Merge submenu: chosen, the graph is loaded again with it. */
final class SubtreeMergeAction extends RadioModeAction<SubtreeMode> {
    SubtreeMergeAction(@NotNull SubtreeMode mode, @NotNull CommitGraphController controller, @NotNull ToggleGroup group) {
        super(mode, controller::getDisplayMode, chosen -> {
            controller.setDisplayMode(chosen);
            controller.refreshAsync(UpdateMode.RESET, true, null, java.util.Collections.emptySet());
            group.changed();
        });
        group.add(this);
    }
}
